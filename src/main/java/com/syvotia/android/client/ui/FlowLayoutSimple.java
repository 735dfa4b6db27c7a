/*
 * A FlowLayout preset with 4 dp gaps between children and no icon size.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.util.AttributeSet;

public class FlowLayoutSimple extends FlowLayout {
    public FlowLayoutSimple(Context context) {
        super(context);
    }

    public FlowLayoutSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        horizontalSpacing = (int) ImageUtils.pxFromDp(4);
        verticalSpacing = (int)ImageUtils.pxFromDp(4);
        iconsWidth = (int) ImageUtils.pxFromDp(0);
        iconsHeight = (int) ImageUtils.pxFromDp(0);
    }
}
