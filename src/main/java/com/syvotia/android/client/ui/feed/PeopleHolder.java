/*
 * Feed row showing the people results held by the adapter's FeedCache. On bind it registers as a
 * cache listener and binds the current people deets. It rebinds on every GOT_PEOPLE event and
 * unregisters when recycled.
 */
package com.syvotia.android.client.ui.feed;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.syvotia.android.client.R;

public class PeopleHolder extends FeedHolder implements FeedCache.Listener    {
    FeedCache mCache;
    PeopleResultView mResultsView;

    PeopleHolder(ViewGroup view) {
        super(view);
    }

    @Override
    public void onBind(FeedAdapter adapter, int pos) {
        mCache = adapter.getCache();
        // Must stay paired with unregister in onViewRecycled, otherwise the cache keeps notifying
        // a recycled row.
        mCache.register(this);
        mResultsView = (PeopleResultView)itemView.findViewById(R.id.people_result_view);
        mResultsView.bind(mCache.getPeople().mDeets);
    }

    @Override
    public void onViewRecycled() {
        mCache.unregister(this);
    }

    @Override
    public void onCacheUpdated(FeedCache cache, FeedCache.Event event)
    {
        switch(event) {
            // Other events are ignored, since this row only depends on the people list.
            case GOT_PEOPLE:
                Log.d("GOT_PEOPLE", "GOT_PEOPLE");
                mResultsView.bind(mCache.getPeople().mDeets);
                break;
        }
    }

    @Override
    protected void setSelectionMode(boolean enabled)
    {
        super.setSelectionMode(enabled);
        itemView.findViewById(R.id.select_container).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
}
