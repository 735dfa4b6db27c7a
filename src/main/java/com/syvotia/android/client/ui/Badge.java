/*
 * A LinearLayout that starts hidden; BadgeGroup counts only visible Badge children.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class Badge extends LinearLayout {
    public Badge(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }
}
