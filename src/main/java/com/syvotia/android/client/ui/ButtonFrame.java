package com.syvotia.android.client.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.syvotia.android.client.R;

/**
 * Transparent layer laid over a button. It shows the pressed state by shading the button in the
 * text color, and when it has a click listener of its own it takes the clicks for the whole
 * button. With CustomButtom attributes the text becomes its content description and the text
 * color its shade.
 */
public class ButtonFrame extends View {
    private float mRoundedness = 10.0f;
    private Paint mPaint = new Paint();

    public ButtonFrame(Context context) {
        super(context);
        init(0xFF000000);
    }

    /**
     * attrs are the button's own attributes. Only the CustomButtom ones are read; they are not
     * passed on to View, so the frame does not take over the button's id or background.
     */
    public ButtonFrame(Context context, AttributeSet attrs) {
        super(context);

        int shadeColor = 0xFF000000;
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomButtom, 0, 0);
            // Indexes follow the CustomButtom styleable: 1 text, 2 text color.
            String text = a.getString(1);
            if (text != null) {
                setContentDescription(text);
            }
            shadeColor = a.getColor(2, 0xFF000000);
            a.recycle();
        }
        init(shadeColor);
    }

    private void init(int shadeColor) {
        // The shade is a quarter-opaque version of the color.
        mPaint.setColor((shadeColor & 0x00FFFFFF) | 0x40000000);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pressing the frame, or the button it lies on, redraws the shade.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isPressed()) {
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), ImageUtils.pxFromDp(mRoundedness), ImageUtils.pxFromDp(mRoundedness), mPaint);
        }
    }
}
