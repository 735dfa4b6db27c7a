/*
 * Draws a round play or pause button: a dark grey circle holding either a white triangle, or two
 * white bars when mPause is set.
 */
package com.syvotia.android.client.ui.help;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class PlayIcon extends View {
    Paint mPaint = new Paint();
    /**
     * VideoPlayer sets this and then invalidates the view, so onDraw redraws with the new shape.
     */
    public boolean mPause;

    public PlayIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        mPaint.setAntiAlias(true);
        mPaint.setColor(0xff404040);
        float width = getWidth();
        float height = getHeight();
        canvas.drawCircle(0.5f * width, 0.5f * width, 0.5f * width, mPaint);
        mPaint.setColor(0xffffffff);

        // Coordinates are sevenths of the width. At width 70 the bars span x 20–30 and 40–50 and y
        // 20–50, and the triangle has corners (25,20), (25,50) and (50,35).
        if (mPause) {
            canvas.drawRect(width * 2 / 7.0f, width * 2 / 7.0f, width * 3 / 7.0f, width * 5 / 7.0f, mPaint);
            canvas.drawRect(width * 4 / 7.0f, width * 2 / 7.0f, width * 5 / 7.0f, width * 5 / 7.0f, mPaint);
        } else {
            Path p = new Path();
            p.moveTo(width * 2.5f / 7.0f, width * 2 / 7.0f);
            p.lineTo(width * 2.5f / 7.0f, width * 5 / 7.0f);
            p.lineTo(width * 5 / 7.0f, width * 3.5f / 7.0f);
            p.close();

            canvas.drawPath(p, mPaint);
        }
    }
}
