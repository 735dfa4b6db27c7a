/*
 * Feed entry for tag results whose time and getId are both Integer.MAX_VALUE widened to long, with
 * dent id 0.
 */
package com.syvotia.android.client.ui.feed;

public class TagResultEntry extends DentEntry {
    TagResultEntry() {
        mSeconds = (long) Integer.MAX_VALUE;
    }

    @Override
    public int getViewHolderType() {
        return 16;
    }

    @Override
    public long getDentId() {
        return 0;
    }

    @Override
    long getId() {
        return mSeconds;
    }
}
