/*
 * A rounded, coloured tooltip box holding white text, which attaches itself to the given parent on
 * construction and starts fully transparent. onMeasure sizes the box to 18/30 of the width offered
 * and measures the text to fit inside fixed margins. onLayout then places the text at those margin
 * offsets, and dispatchDraw paints the rounded background before the text. The outline provider
 * gives the elevation shadow the same 10 dp corner radius as the drawn background.
 */
package com.syvotia.android.client.ui.onboarding;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappStyle;

public class ToolTipView extends FrameLayout
{
    TextView        mTextView;
    int             mFramesVisible;
    /**
     * Margins are in dp and are converted to pixels with pxFromDp wherever they are used.
     */
    final int       mHorizontalMargin = 20;
    final int       mVerticalMargin = 20;
    int             mColor;
    Paint           mPaint = new Paint();

    ToolTipView(ViewGroup parentVG, int color, String text, int elevation)
    {
        super(parentVG.getContext());
        mColor = color;
        mTextView = new TextView(parentVG.getContext());
        mTextView.setText(text);
        mTextView.setTypeface(ZynappStyle.FontRegular());
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen._16sdp));
        mTextView.setTextColor(Color.WHITE);
        // The zero width is only a placeholder, because onMeasure always measures the text with an
        // exact width of its own.
        mTextView.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mTextView);
        parentVG.addView(this);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The view is invisible until something raises its alpha.
        setAlpha(0f);
        setElevation(elevation);
        // Rounded outline so the elevation shadow matches the drawn background
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ImageUtils.pxFromDp(10));
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // The paint colour is reapplied on every draw from mColor.
        mPaint.setColor(mColor);
        canvas.drawRoundRect(
                0,
                0,
                getWidth(),
                getHeight(),
                ImageUtils.pxFromDp(10), ImageUtils.pxFromDp(10),
                mPaint);
        // The children are drawn after the background so that the text sits on top of it.
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t,int r, int b)
    {
        // The sizes come from the measure pass in onMeasure, so layout relies on measuring having
        // run first.
        int w = mTextView.getMeasuredWidth();
        int h = mTextView.getMeasuredHeight();
        mTextView.layout((int)ImageUtils.pxFromDp(mHorizontalMargin), (int)ImageUtils.pxFromDp(mVerticalMargin), (int)(ImageUtils.pxFromDp(mHorizontalMargin) + w), (int)(ImageUtils.pxFromDp(mVerticalMargin) + h));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Multiplying before dividing keeps integer precision; for example, with a width of 1080
        // px the box is 648 px, and if pxFromDp(40) gives 120 the text gets 528 px.
        int insetWidth = 18 * width / 30 - (int)ImageUtils.pxFromDp(2 * mHorizontalMargin);
        int wms = MeasureSpec.makeMeasureSpec(insetWidth, MeasureSpec.EXACTLY);
        // The text may grow up to the parent's offered height.
        int hms = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
        mTextView.measure(wms, hms);
        // The height is the text height plus the top and bottom margins.
        setMeasuredDimension(18 * width / 30, (int)ImageUtils.pxFromDp(2 * mVerticalMargin) + mTextView.getMeasuredHeight());
    }
}
