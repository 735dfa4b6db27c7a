package com.syvotia.android.client.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps them into a new row when the next child does not
 * fit. horizontalSpacing separates children in a row and verticalSpacing separates rows. The
 * first row leaves iconsWidth free at its right end and is at least iconsHeight tall, so icons can
 * be placed there. Subclasses change the sizes in init, which the constructors call.
 */
public class FlowLayout extends ViewGroup {
    protected int horizontalSpacing;
    protected int verticalSpacing;
    protected int iconsWidth;
    protected int iconsHeight;

    // Widest row found by the last layoutRows pass, without padding.
    private int mUsedWidth;

    public FlowLayout(Context context) {
        super(context);
        init();
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        horizontalSpacing = (int) ImageUtils.pxFromDp(8);
        verticalSpacing = (int) ImageUtils.pxFromDp(8);
        iconsWidth = 0;
        iconsHeight = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int height = layoutRows(maxWidth, false);

        int width = resolveSize(mUsedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutRows(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /**
     * Places the children into rows no wider than maxWidth and returns the total height of the
     * rows. When measuring, the children are measured and only the sizes are worked out; when
     * laying out, the children are positioned.
     */
    private int layoutRows(int maxWidth, boolean doLayout) {
        int x = 0;
        int y = 0;
        int rowHeight = iconsHeight;
        int rowWidth = maxWidth == Integer.MAX_VALUE ? maxWidth : maxWidth - iconsWidth;
        boolean rowEmpty = true;
        mUsedWidth = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            if (!doLayout) {
                LayoutParams lp = child.getLayoutParams();
                child.measure(
                        getChildMeasureSpec(MeasureSpec.makeMeasureSpec(maxWidth == Integer.MAX_VALUE ? 0 : Math.max(maxWidth, 0),
                                maxWidth == Integer.MAX_VALUE ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST), 0, lp.width),
                        getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.height));
            }

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // Wrap unless this is the first child of the row, which always stays.
            if (!rowEmpty && x + childWidth > rowWidth) {
                x = 0;
                y += rowHeight + verticalSpacing;
                rowHeight = 0;
                rowWidth = maxWidth;
            }

            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            if (doLayout) {
                child.layout(left, top, left + childWidth, top + childHeight);
            }
            // The first row also takes the icon area at its end.
            mUsedWidth = Math.max(mUsedWidth, x + childWidth + (y == 0 ? iconsWidth : 0));

            x += childWidth + horizontalSpacing;
            rowHeight = Math.max(rowHeight, childHeight);
            rowEmpty = false;
        }

        return y + rowHeight;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
}
