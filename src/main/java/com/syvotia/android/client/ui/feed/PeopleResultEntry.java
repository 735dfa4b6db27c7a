/*
 * Entry behind the people results row: view type 17, dent id 0, and an id of Integer.MAX_VALUE -
 * 1, which is 2147483646.
 */
package com.syvotia.android.client.ui.feed;

public class PeopleResultEntry extends DentEntry {
    PeopleResultEntry() {
        mSeconds = Integer.MAX_VALUE - 1L;
    }

    @Override
    public int getViewHolderType() {
        return 17;
    }

    @Override
    public long getDentId()
    {
        return 0;
    }

    @Override
    long getId() {
        return mSeconds;
    }
}
