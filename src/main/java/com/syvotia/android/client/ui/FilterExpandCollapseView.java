/*
 * Draws a strip with a soft shadow along its top edge and, when it applies, a round tab holding a
 * chevron 32 dp from the left that expands or collapses the filters. onLayout inspects views found
 * through the grandparent: it counts visible children of the expanded filter layout and checks
 * whether the collapse row is shown. It stores the results in mCollapse and mDrawButton, which
 * onDraw and onTouchEvent then read. Touches outside the tab's horizontal band are refused so they
 * reach other views.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MotionEventCompat;

import com.syvotia.android.client.R;

public class FilterExpandCollapseView extends View {
    /**
     * True while the collapse row is visible; picks which way the chevron points.
     */
    boolean mCollapse;
    Paint mPaint;
    /**
     * Converted with pxFromDp at every use; at density 2 it is 64 px.
     */
    private final float mButtonX = 32;  // in dp
    /**
     * Decides whether the tab is drawn and whether touches are accepted.
     */
    boolean mDrawButton;

    public FilterExpandCollapseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Needs the grandparent to contain both ids; the state only follows visibility changes
        // once a new layout pass runs.
        ViewGroup filter_linear_layout = (ViewGroup) ((View)getParent().getParent()).findViewById(R.id.expanded_filter_linear_layout);
        View collapse_filter_row = ((View)getParent().getParent()).findViewById(R.id.collapse_filter_row);
        int visibleFilterCount = 0;
        for (int i = 0; i < filter_linear_layout.getChildCount(); ++i) {
            if (filter_linear_layout.getChildAt(i).getVisibility() == View.VISIBLE)
                ++visibleFilterCount;
        }

        mCollapse = collapse_filter_row.getVisibility() == View.VISIBLE;
        // For example, one visible filter with the collapse row hidden gives no tab; two visible
        // filters give a tab if the activity's filter button layout is visible.
        mDrawButton = (visibleFilterCount > 1 || mCollapse) && PQFActivity.getInstance().mFilterButtonLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Fills the view with transparent first, with no shadow.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        mPaint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);

        // The tag, when set, must hold an Integer color.
        if (getTag() != null) {
            mPaint.setColor((int) getTag());
        } else {
            mPaint.setColor(Color.WHITE);
        }
        // The rectangle lies just above the view, from -2 dp to 0, so only its shadow falls
        // inside; the software layer lets the paint shadow render on shapes.
        float shadowX = ImageUtils.pxFromDp(2);
        mPaint.setShadowLayer(shadowX, 0, 0, 0x40404040);
        setLayerType(LAYER_TYPE_SOFTWARE, mPaint);
        canvas.drawRect(0, -shadowX, getWidth(), 0, mPaint);

        if (!mDrawButton)
            return;

        // Centred on the top edge with radius 0.6 × height, so only its lower half shows as a tab.
        canvas.drawCircle(ImageUtils.pxFromDp(mButtonX), 0, getHeight() * 0.6f, mPaint);

        mPaint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(ImageUtils.pxFromDp(2f));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // With height 40 px, the V's tip is at y 16 and its arms reach y 8, 10 px to each side, so
        // it points down; the other branch flips it and lifts it 4 dp.
        if (mCollapse) {
            canvas.drawLine(ImageUtils.pxFromDp(mButtonX), getHeight() * 0.4f,
                    ImageUtils.pxFromDp(mButtonX) - getHeight() * 0.25f, getHeight() * 0.2f, mPaint);
            canvas.drawLine(ImageUtils.pxFromDp(mButtonX), getHeight() * 0.4f,
                    ImageUtils.pxFromDp(mButtonX) + getHeight() * 0.25f, getHeight() * 0.2f, mPaint);
        } else {
            canvas.drawLine(ImageUtils.pxFromDp(mButtonX), getHeight() * 0.2f - ImageUtils.pxFromDp(4f),
                    ImageUtils.pxFromDp(mButtonX) - getHeight() * 0.25f, getHeight() * 0.4f - ImageUtils.pxFromDp(4f), mPaint);
            canvas.drawLine(ImageUtils.pxFromDp(mButtonX), getHeight() * 0.2f - ImageUtils.pxFromDp(4f),
                    ImageUtils.pxFromDp(mButtonX) + getHeight() * 0.25f, getHeight() * 0.4f - ImageUtils.pxFromDp(4f), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // x of the pointer that caused this action.
        float x = MotionEventCompat.getX(ev, MotionEventCompat.getActionIndex(ev));

        // Pass only events we are interested in this part of view (i.e. the button)
        if (mDrawButton && x > ImageUtils.pxFromDp(mButtonX) - getHeight() && x < ImageUtils.pxFromDp(mButtonX) + getHeight())
            return super.onTouchEvent(ev);

        // Returning false here lets views underneath handle the touch; at density 2 and height 40,
        // only x between 24 and 104 px is accepted.
        return false;
    }
}
