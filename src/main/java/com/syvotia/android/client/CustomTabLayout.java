package com.syvotia.android.client;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.syvotia.android.client.ui.ZynappStyle;

/**
 * TabLayout whose tab labels use the app font.
 */
public class CustomTabLayout extends TabLayout {

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the semibold app font on the tab's label. The label view exists once the tab has text,
     * so this is called after setText.
     */
    public void setTextStyle(Tab tab) {
        setTextStyle(tab.view);
    }

    private void setTextStyle(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(ZynappStyle.FontSemiBold());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTextStyle(group.getChildAt(i));
            }
        }
    }
}
