/*
 * ViewGroup whose onLayout is empty, so any child views it holds are never positioned.
 */
package com.syvotia.android.client.ui.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class FeedViewCellSpinner extends ViewGroup {

    public FeedViewCellSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
