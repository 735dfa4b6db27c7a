/*
 * A square checkbox drawn by hand. The visibility of one check-mark image is the whole checked
 * state: a click toggles it between GONE and VISIBLE, and isChecked and setChecked read and write
 * that same flag. dispatchDraw strokes a border before the image draws.
 */
package com.syvotia.android.client.ui.onboarding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvotia.android.client.R;

public class TACCheckBox extends FrameLayout {

    ImageView mCheckMark;

    public TACCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        mCheckMark = new ImageView(context);
        mCheckMark.setImageResource(R.drawable.ob_i_accept_bock);
        addView(mCheckMark);
        mCheckMark.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Shrinks the mark to 80% around its centre, so it sits inside the border.
        mCheckMark.setScaleX(.8f);
        mCheckMark.setScaleY(.8f);
        mCheckMark.setVisibility(View.GONE);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only GONE and VISIBLE are ever set in this class, so these two cases cover every
                // state the mark can reach here.
                switch(mCheckMark.getVisibility())
                {
                    case View.GONE:
                        mCheckMark.setVisibility(View.VISIBLE);
                        break;
                    case View.VISIBLE:
                        mCheckMark.setVisibility(View.GONE);
                        break;
                }

            }
        });
    }

    public boolean isChecked()
    {
        return mCheckMark.getVisibility() == VISIBLE;
    }

    public void setChecked(boolean checked)
    {
        mCheckMark.setVisibility(checked ? VISIBLE : GONE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(0xff36314c);
        // The stroke is a tenth of the width and centred on a rectangle inset by 4 px. For a width
        // of 100, the 10 px stroke spans from -1 to 9 px, so part of it falls outside the view.
        p.setStrokeWidth(getWidth() * 0.1f);
        canvas.drawRect(4, 4, getWidth() - 4, getHeight() - 4, p);
        super.dispatchDraw(canvas);
    }
}
