/*
 * Draws one rounded red label instead of its children. Each layout pass counts the visible Badge
 * children and sets the label text, and each draw pass paints only that label, and only when the
 * count is positive.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.account.RichTextView;

import java.util.Locale;

public class BadgeGroup extends ViewGroup {

    /**
     * Never added as a child, so it is sized and laid out by hand in onLayout.
     */
    private RichTextView mLabel = new RichTextView(getContext());

    private int mCount;

    public BadgeGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLabel.setTextColor(getResources().getColor(R.color.zynapp_white));
        mLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        mLabel.setIncludeFontPadding(false);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(getResources().getColor(R.color.mld_red));
        gd.setCornerRadius(64);

        mLabel.setBackground(gd);
        mLabel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mCount = 0;
        for(int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if(v instanceof Badge && v.getVisibility() == VISIBLE) {
                ++mCount;
            }
        }

        // Text height in pixels equals the group's width. Example: three visible badges give
        // "+3+", one gives "*!*", and none leaves the label undrawn.
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getWidth());
        mLabel.setText( mCount > 1 ?  String.format(Locale.US, "+%d+", mCount) : "*!*");
        mLabel.layout(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if(mCount > 0) {
            mLabel.draw(canvas);
        }
    }
}
