/*
 * A DentHolder built with the flag true; its preview and refresh steps are empty, and binding only
 * casts the item at that position to GridEntry.
 */
package com.syvotia.android.client.ui.feed;

import android.view.ViewGroup;

public class GridHolder extends DentHolder {

    public GridHolder(ViewGroup parent) {
        super(parent, true);
    }

    @Override
    void setDentPreviewData() {

    }

    @Override
    public void onBind(FeedAdapter adapter, int position) {
        GridEntry entry = (GridEntry)adapter.getItem(position);
    }

    @Override
    protected void refresh() {

    }
}
