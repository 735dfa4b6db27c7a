/*
 * DeetCache variant for tags: it queries with "which" and reports results as GOT_TAGS.
 */
package com.syvotia.android.client.ui.feed;

class TagCache extends DeetCache {

    TagCache(FeedCache feedCache) {
        super(feedCache);
    }

    @Override
    String getQueryString() {
        return "which";
    }

    @Override
    FeedCache.Event getEvent() {
        return FeedCache.Event.GOT_TAGS;
    }
}
