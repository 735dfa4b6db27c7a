package com.syvotia.android.client.ui.feed;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView whose height follows its width through an aspect ratio (width over height), so a 1.5
 * ratio at 300 px wide gives 200 px high.
 */
public class AspectImageView extends AppCompatImageView {
    private float mAspectRatio = 1.0f;

    public AspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float aspectRatio) {
        if (aspectRatio != mAspectRatio) {
            mAspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // It takes all the width it may have, not just its picture's: a feed row is inflated
        // without a parent and measured as wide as its content, and its LinearLayouts keep the
        // height of a first, narrower pass when they widen this view in a second one.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, (int) (width / mAspectRatio));
    }
}
