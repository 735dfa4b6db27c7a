/*
 * Hosts a single Spinner built from the same attributes and stretches it over its own bounds;
 * setScale resizes the drawing through view scaling, with no new layout.
 */
package com.syvotia.android.client.ui.loaders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SpinnerFrame extends FrameLayout {

    Spinner mSpinner;

    public SpinnerFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpinner = new Spinner(context, attrs);
        addView(mSpinner);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Skips the usual child layout, so the spinner always fills the whole frame.
        mSpinner.layout(0, 0, getWidth(), getHeight());
    }

    public void setScale(float scale) {
        mSpinner.setScaleX(scale);
        mSpinner.setScaleY(scale);
    }
}
