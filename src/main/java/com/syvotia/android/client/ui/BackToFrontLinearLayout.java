/*
 * A LinearLayout that draws its visible children from last to first, so earlier children paint on
 * top of later ones.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class BackToFrontLinearLayout extends LinearLayout {
    public BackToFrontLinearLayout(Context context) {
        super(context);
    }

    public BackToFrontLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Each child must be a ViewGroup or the cast throws; only the left offset is applied, so
        // every child is drawn at this layout's top.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            ViewGroup child = (ViewGroup) getChildAt(i);
            if(child.getVisibility() == VISIBLE) {
                canvas.save();
                canvas.translate(child.getLeft(), 0);
                child.draw(canvas);
                canvas.restore();
            }
        }
    }
}
