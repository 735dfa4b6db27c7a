/*
 * Draws a horizontal row of PIN indicator dots, one per digit, with thin spacer views between
 * them, and fills the first N dots as digits are entered. init builds both the row and the icon
 * list that setCount indexes, so init must run before setCount.
 */
package com.syvotia.android.client.ui.account;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvotia.android.client.R;

import java.util.ArrayList;
import java.util.List;

public class PinEllipses extends LinearLayout {
    /**
     * Holds only the dot icons in left-to-right order, so index i is the i-th digit even though
     * spacers sit between them in the layout.
     */
    List<ImageView> mIcons = new ArrayList<ImageView>();
    private static final int DEFAULT_LENGTH = 6;
    public int mNumberOfDigits = DEFAULT_LENGTH;

    private int mMargin = 10;

    private int mRadius = (int)getResources().getDimension(R.dimen._15sdp);

    private final Drawable empty = getResources().getDrawable(R.drawable.pin_ellipse_empty);
    private final Drawable full = getResources().getDrawable(R.drawable.pin_ellipse_full);

    private final float sdp_1 = getResources().getDimension(R.dimen._1sdp);

    public PinEllipses(Context context) {
        super(context);
        init(context);
    }

    public PinEllipses(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        init(context, DEFAULT_LENGTH);
    }

    public void init(Context context, int numberOfDigits) {
        setOrientation(HORIZONTAL);

        removeAllViews();
        mIcons.clear();

        mNumberOfDigits = numberOfDigits;

        // Spacer width is the 1sdp size truncated to an int, then multiplied by mMargin; if 1sdp
        // were 2.6px this gives 2 * 10 = 20px wide and 2px high.
        LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(
                (int) sdp_1 * mMargin,
                (int) sdp_1);

        LinearLayout.LayoutParams radius = new LinearLayout.LayoutParams(mRadius, mRadius);

        //First digit always radius
        addView(createDigit(context), radius);

        for (int i = 0; i < mNumberOfDigits - 1; i++) {// -1 because we already added one
            addView(new View(context), margin);
            addView(createDigit(context), radius);
        }
    }

    public ImageView createDigit(Context context) {
        ImageView icon = new ImageView(context);
        icon.setBackground(empty);
        mIcons.add(icon);
        return icon;
    }

    /**
     * Fills dots with index below count and empties the rest. With count 2 of 6, dots 0 and 1 are
     * filled. A count of mNumberOfDigits or more fills all of them.
     */
    public void setCount(int count) {
        for (int i = 0; i < mNumberOfDigits; i++) {
            ImageView icon = mIcons.get(i);
            if (count <= i) {
                icon.setBackground(empty);
            } else {
                icon.setBackground(full);
            }
        }
    }
}
