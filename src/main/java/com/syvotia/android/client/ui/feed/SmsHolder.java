package com.syvotia.android.client.ui.feed;

import android.view.ViewGroup;

/**
 * SMS dent view holder. CallHolder already shows both call and SMS content, so this only gives
 * SMS rows (view type 10) their own holder class.
 */
public class SmsHolder extends CallHolder {

    /**
     * The layout must contain text_content, person_image and text_content_layout.
     */
    public SmsHolder(ViewGroup rootView) {
        super(rootView);
    }
}
