/*
 * Draws a button by hand: dispatchDraw paints a rounded background in one colour, then a centred
 * label in another, or, when an icon was given, the label shifted left with the icon at the right
 * edge. The constructor reads four styled attributes and calls init only when text is set. init
 * configures the shared Paint and the outline and adds a ButtonFrame child, which is drawn last,
 * on top. onLayout keeps a copy of the icon scaled to the current height.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import com.syvotia.android.client.R;

public class ZynappButton extends FrameLayout {
    private float mRoundedness = 10.0f;
    private float mTextSizePixels = ImageUtils.pxFromDp(20.0f);
    /**
     * One Paint serves the background, label and icon; dispatchDraw switches its colour before
     * each step.
     */
    Paint mPaint = new Paint();
    public String mText = "";
    int mForegroundColor;
    int mBackgroundColor;
    Bitmap mIcon;
    Bitmap mScaledIcon;
    ButtonFrame mButtonFrame;
    AttributeSet mAttributeSet;

    public ZynappButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        mAttributeSet = attrs;
        // Without attributes nothing is set up here, so whoever creates the view must call an init
        // overload.
        if (attrs == null) {
            return;
        }
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomButtom, 0, 0);

        int backgroundColor = a.getColor(0, 0xFFFFFFFF);
        int textColor = a.getColor(2, 0xFF000000);
        int icon = a.getResourceId(3, -1);
        String text = a.getString(1);
        a.recycle();
        // When the text attribute is absent, init is skipped, so no ButtonFrame, outline or
        // typeface is set.
        if (text != null) {
            init(backgroundColor, textColor, text, icon);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Makes a square icon of half the height, e.g. 40×40 for height 80; a height of 1 gives 0
        // by integer division and is skipped.
        if (mIcon != null && getHeight() / 2 > 0) {
            mScaledIcon = Bitmap.createScaledBitmap(mIcon, getHeight() / 2, getHeight() / 2, true);
        }
    }

    /**
     * These fields are set first because the four-argument init applies mTextSizePixels to the
     * Paint.
     */
    public void init(int backgroundColor, int textColor, String text, int icon, float roundedness, float textSizePixels) {
        mRoundedness = roundedness;
        mTextSizePixels = textSizePixels;
        init(backgroundColor, textColor, text, icon);
    }

    public void init(int backgroundColor, int textColor, String text, int icon) {
        mIcon = icon != -1 ? ImageUtils.getBitmapFromResource(icon) : null;
        mText = text;
        mBackgroundColor = backgroundColor;
        mForegroundColor = textColor;
        mPaint.setColor(backgroundColor);
        mPaint.setTextSize(mTextSizePixels);
        mPaint.setTypeface(ZynappStyle.FontSemiBold());
        mPaint.setAntiAlias(true);

        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ImageUtils.pxFromDp(mRoundedness));
            }
        });

        mButtonFrame = new ButtonFrame(getContext(), mAttributeSet);
        addView(mButtonFrame);
        mButtonFrame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void getTextBounds(Rect r) {
        mPaint.getTextBounds(mText, 0, mText.length(), r);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        mPaint.setColor(mBackgroundColor);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), ImageUtils.pxFromDp(mRoundedness), ImageUtils.pxFromDp(mRoundedness), mPaint);
        mPaint.setColor(mForegroundColor);
        Rect textBounds = new Rect();
        getTextBounds(textBounds);

        // The baseline sits at the text height plus half the spare height; e.g. width 200, height
        // 60 and bounds 80×20 give x 60 and y 40.
        if (mScaledIcon == null) {
            canvas.drawText(mText, (getWidth() - (textBounds.right - textBounds.left)) / 2, textBounds.bottom - textBounds.top + (getHeight() - (textBounds.bottom - textBounds.top)) / 2, mPaint);
        } else {
            // With an icon the label centres in the width left of the icon: width 200 and height
            // 60 put the icon at 155, so x is (155 − 80) / 2 = 37.
            canvas.drawText(mText, (getWidth() - getHeight() * 3 / 4 - (textBounds.right - textBounds.left)) / 2, textBounds.bottom - textBounds.top + (getHeight() - (textBounds.bottom - textBounds.top)) / 2, mPaint);
            // The icon is height/2 tall and placed at y = height/4, so it is vertically centred
            // and leaves height/4 before the right edge.
            canvas.drawBitmap(mScaledIcon, getWidth() - getHeight() * 3 / 4, getHeight() / 4, mPaint);
        }

        mButtonFrame.draw(canvas);
    }
}
