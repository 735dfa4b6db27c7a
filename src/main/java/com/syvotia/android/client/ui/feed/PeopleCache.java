/*
 * People variant of DeetCache: it queries with "who" and reports results as GOT_PEOPLE.
 */
package com.syvotia.android.client.ui.feed;

class PeopleCache extends DeetCache {

    @Override
    String getQueryString() {
        return "who";
    }

    @Override
    FeedCache.Event getEvent() {
        return FeedCache.Event.GOT_PEOPLE;
    }

    PeopleCache(FeedCache feedCache) {
        super(feedCache);
    }
}
