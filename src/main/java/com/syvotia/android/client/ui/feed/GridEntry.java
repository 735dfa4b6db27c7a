/*
 * A feed entry keyed by a time in seconds: it reports view holder type 18, dent id 0, and its
 * seconds value as its item id.
 */
package com.syvotia.android.client.ui.feed;

public class GridEntry extends DentEntry {

    public GridEntry(long seconds) {
        mSeconds = seconds;
    }

    @Override
    public int getViewHolderType() {
        return 18;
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
