/*
 * Frame container that inflates the merge_contacts layout as a LinearLayout and adds it as its
 * only child, full width and wrapping its height. Both constructors run the same init.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syvotia.android.client.R;

public class MergeContactsView extends FrameLayout {

    LinearLayout mView;

    void init () {
        // With a null parent, the inflater does not apply the root's layout params, so they are
        // set explicitly on the next line.
        mView = (LinearLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.merge_contacts, null);
        mView.setLayoutParams (new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mView);
    }

    public MergeContactsView (android.content.Context context, AttributeSet attributeSet) {
        super (context, attributeSet);
        init();
    }

    public MergeContactsView (android.content.Context context) {
        super (context);
        init();
    }
}
