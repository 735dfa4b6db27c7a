/*
 * Base RecyclerView holder for feed rows, with empty hooks for binding, selection, recycling and
 * refresh that subclasses can fill in, plus the integer view-type ids.
 */
package com.syvotia.android.client.ui.feed;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class FeedHolder extends RecyclerView.ViewHolder {
    FeedHolder(ViewGroup view) {
        super(view);
    }

    public void onBind(FeedAdapter adapter, int i) {
    }

    /**
     * View-type ids; the numbers are not consecutive, so rely on the names rather than on their
     * order.
     */
    static final int HOLDER_PLAIN_TEXT_FULL_CONTENT = 0;
    static final int HOLDER_IMAGE_PREVIEW = 1;
    static final int HOLDER_HTML_FULL_CONTENT = 3;
    public static final int HOLDER_SPOTIFY_PREVIEW = 4;
    static final int HOLDER_GPX_CONTENT = 5;
    static final int HOLDER_SPOTIFY_GROUP = 6;
    static final int HOLDER_DATE_HEADER = 7;
    static final int HOLDER_SYSTEM_DENT = 8;
    static final int HOLDER_CONTACT = 9;
    static final int HOLDER_SMS = 10;
    static final int HOLDER_CALL = 11;
    static final int HOLDER_TAG_RESULTS_VIEW = 16;
    static final int HOLDER_PEOPLE_RESULTS_VIEW = 17;
    static final int HOLDER_GRID_VIEW = 18;

    protected boolean mSelectionMode;
    /**
     * Only stores the flag; showing the selection is left to setSelectedState in subclasses.
     */
    protected void setSelectionMode(boolean selectionMode) {
        mSelectionMode = selectionMode;
    }
    protected void setSelectedState() {
    }

    public void onViewRecycled() {
    }

    protected void refresh() {
    }
}
