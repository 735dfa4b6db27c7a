/*
 * Draws an endlessly scrolling loading placeholder. Six plain views cycle through three drawables
 * and are stacked top to bottom at the loader's width. They move up one dp per frame, and each
 * wraps below the stack once it has fully left the top. The frame callback re-posts itself every
 * frame between attach and detach, and all touches are consumed.
 */
package com.syvotia.android.client.ui.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ImageUtils;

public class FeedViewLoader extends ViewGroup implements Choreographer.FrameCallback {

    private View[] mViews = new View[6];
    private int[] resIds = {
            R.drawable.loading_list_comm, R.drawable.loading_list_photos, R.drawable.loading_list_eventdoc
    };
    private float mAnimHeight;

    public FeedViewLoader(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        for (int i = 0;i < mViews.length;i++) {
            mViews[i] = new View(context);
            // i % 3 assigns drawables 0, 1, 2, 0, 1, 2.
            mViews[i].setBackgroundResource(resIds[i%resIds.length]);
            addView(mViews[i]);
        }
    }

    @Override
    protected void onLayout(boolean b, int left, int top, int right, int bottom) {

        int y = 0;
        for (View v : mViews) {
            v.measure(0, 0);

            // Scales the natural height to the loader's width, keeping the aspect ratio: a 100×50
            // natural size at width 400 gives 200.
            int height = (int)(v.getMeasuredHeight()*getWidth()/(float)v.getMeasuredWidth());
            v.layout(0, 0, getWidth(), height);
            v.setTranslationY(y);

            y += height;
        }

        // Total stack height, used as the distance a view jumps when it wraps.
        mAnimHeight = y;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        Choreographer.getInstance().postFrameCallback(this);
        for (View v : mViews) {
            v.setTranslationY(v.getTranslationY()-ImageUtils.pxFromDp(1));
            // Fires once the view's bottom edge has risen above the top; adding the full stack
            // height puts it after the last view.
            if (v.getTranslationY()+v.getHeight() < 0) {
                v.setTranslationY(v.getTranslationY()+mAnimHeight);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
