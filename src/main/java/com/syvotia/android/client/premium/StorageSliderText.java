/*
 * Text view that slides horizontally so its right edge sits at a given fraction of its parent's
 * width, staying at the left edge when the text would not fit. setFraction applies a new fraction
 * at once, using the parent width measured at the last layout.
 */
package com.syvotia.android.client.premium;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.syvotia.android.client.ui.account.RichTextView;

public class StorageSliderText extends RichTextView {
    float mParentWidth;
    float mFraction;

    public StorageSliderText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Measured on each layout; before the first layout it is 0, so setFraction then gives
        // translation 0.
        mParentWidth = ((ViewGroup) getParent()).getWidth();
        float x = mParentWidth * mFraction;

        // Example: parent 400, fraction 0.5, own width 120 gives x 200, translated to 80, so the
        // right edge sits at 200. With fraction 0.2, x is 80, below 120, so it becomes 0.
        if (x < getWidth())
            x = 0;
        else
            x -= getWidth();

        setTranslationX(x);
    }

    public void setFraction(float fraction) {
        mFraction = fraction;
        float x = mParentWidth * mFraction;

        if (x < getWidth())
            x = 0;
        else
            x -= getWidth();

        setTranslationX(x);
    }
}
