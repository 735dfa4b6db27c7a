/*
 * Feed row that shows tag results from the adapter's FeedCache and rebinds them whenever the cache
 * reports GOT_TAGS.
 */
package com.syvotia.android.client.ui.feed;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.syvotia.android.client.R;

public class TagHolder extends FeedHolder implements FeedCache.Listener {
    FeedCache mCache;
    TagResultView mResultsView;

    TagHolder(ViewGroup itemView) {
        super(itemView);
    }

    @Override
    public void onBind(FeedAdapter feedAdapter, int position) {
        mCache = feedAdapter.getCache();

        // Registered on bind and unregistered in onViewRecycled, so the row listens only while it
        // is in use.
        mCache.register(this);

        mResultsView = (TagResultView) itemView.findViewById(R.id.tag_result_view);

        mResultsView.bind(mCache.getTags().mDeets);
    }

    @Override
    public void onViewRecycled() {
        mCache.unregister(this);
    }

    @Override
    public void onCacheUpdated(FeedCache cache, FeedCache.Event e) {

        // Other cache events leave the shown tags unchanged.
        switch (e) {
            case GOT_TAGS:
                Log.d("GOT_TAGS", "GOT_TAGS");
                mResultsView.bind(mCache.getTags().mDeets);
                break;
            default:
                break;
        }
    }

    @Override
    protected void setSelectionMode(boolean selectionMode) {
        super.setSelectionMode(selectionMode);
        // The select box shows only in selection mode.
        itemView.findViewById(R.id.select_container).setVisibility(selectionMode ? View.VISIBLE : View.GONE);
    }
}
