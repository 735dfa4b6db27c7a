/*
 * Keeps one feed per account and query string, in a static LRU map, and merges JSON pages of
 * entries from the network and from a disk copy into one sorted set that listeners are told about.
 * The constructor loads groups from disk or the network, and gotGroups then starts either
 * refresh() or the first requestMore(). Each page request is counted in mOutstandingRequests. When
 * the last one of a refresh comes back with no error, entries not seen during that refresh are
 * dropped. The first page and the groups are written to disk under keys made from the original
 * filter, so a later instance can start from them.
 */
package com.syvotia.android.client.ui.feed;

import android.util.Log;
import android.util.LruCache;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.data.DiskCache;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.query.QueryGroupsRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;

public class FeedCache {
    /**
     * Sorted set of entries whose order and equality come from DentEntry's comparison, used so an
     * incoming entry can find its stored copy.
     */
    static class DentSet extends TreeSet<DentEntry> {
        public DentSet() {
            super();
        }

        // returns the stored entry equal to the given one, or null if there is none
        DentEntry get(DentEntry localDent) {
            // The ceiling is the least element at or above the key and the floor the greatest at
            // or below it, so they are the same object only when an element compares equal; when
            // the set has neither, both are null and null is returned.
            DentEntry ce = ceiling(localDent);
            DentEntry fl = floor(localDent);
            if (ce == fl) {
                return ce;
            }
            return null;
        }

        @Override
        public boolean remove(Object o)
        {
            boolean ret = super.remove(o);
            return ret;
        }
    }

    /**
     * Passed to every listener so it knows which part changed; REGISTERED_LISTENER goes only to
     * the listener just added.
     */
    public enum Event {REGISTERED_LISTENER, GOT_GROUPS, GOT_DENTS, GOT_PEOPLE, GOT_TAGS }

    public interface Listener
    {
        void onCacheUpdated(FeedCache cache, Event event);
    }

    /**
     * True when the filter has expanded groups; in that case the groups filter is left out of each
     * query.
     */
    public boolean mGroupsExpanded = false;

    /**
     * Page size for every request, and also the number of feeds the static LRU map keeps.
     */
    private final static int chunkSize = 32;

    /**
     * Keyed by account, a colon and the query; an evicted feed is rebuilt by the next register
     * call.
     */
    private static LruCache<String, FeedCache> mCache = new LruCache<>(chunkSize);
    private ArrayList<Listener> mListeners = new ArrayList<>();
    private DentSet mDents = new DentSet();
    private Filter mFilter;
    private String mOrigFilter;
    private boolean mIncludeFuture;

    /**
     * Offset where the next requestMore page starts; it moves back when a paging request fails.
     */
    private int mLastOffset = 0;
    /**
     * Stays -1 until a response returns fewer entries than asked for, and then holds the end
     * offset; requestMore does nothing while it is set.
     */
    private int mMaxOffset = -1;
    private PeopleCache mPeople;
    private TagCache mTags;
    private Group[] mGroups;
    private Filter mGroupsFilter;
    /**
     * Counts feed and group requests in flight; while above zero, refresh and
     * refreshIncludingGroups return at once and no removal pass runs.
     */
    private int mOutstandingRequests;
    private boolean mAnErrorOccurred;

    /**
     * Raised by each network refresh; entries seen in a response are stamped with it, so anything
     * with a lower number was not seen.
     */
    int mRefreshSequence;
    boolean mCreatedFromCache = false;
    boolean mRefreshing;

    public FeedCache(FeedAdapter feedAdapter, String origFilter, boolean includeFuture, Listener listener) {
        if (feedAdapter != null) {
            feedAdapter.setCache(this);
        }
        mListeners.add(listener);
        mOrigFilter = origFilter;
        mIncludeFuture = includeFuture;
        mFilter = new Filter(origFilter);
        // Computed once here, so later changes to the filter object do not update this flag.
        mGroupsExpanded = mFilter.getExpandedGroupsRecursive().size() > 0;
        mPeople = new PeopleCache(this);
        mTags = new TagCache(this);

        // If a copy of the groups is on disk, it is used and refresh() loads the stored first page
        // before it asks the network again.
        JSONArray groupResp = DiskCache.getJSONArray(DiskCache.makeKey("groups:" + mOrigFilter));
        if (groupResp != null) {
            mCreatedFromCache = true;
            gotGroups(groupResp, true);
        } else {
            fetchGroups(false);
        }
    }

    public static void unregister(FeedCache cache, Listener listener)
    {
        cache.unregister(listener);
    }

    /**
     * If the feed already exists, it is reused, so includeFuture only counts when the feed is
     * first created.
     */
    public static void register(FeedAdapter feedAdapter, String account, String query, boolean includeFuture, Listener listener)
    {
        FeedCache cache = mCache.get(account + ":" + query);
        if (cache == null) {
            cache = new FeedCache(feedAdapter, query, includeFuture, listener);
            mCache.put(account + ":" + query, cache);
        }
        if (!cache.mListeners.contains(listener)) {
            cache.mListeners.add(listener);
        }
        // Called right away, so a new listener can read entries that are already cached.
        listener.onCacheUpdated(cache, Event.REGISTERED_LISTENER);
    }

    public void register(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregister(Listener listener) {
        mListeners.remove(listener);
    }


    public TagCache getTags() {
        return mTags;
    }

    public PeopleCache getPeople() {
        return mPeople;
    }

    protected Group[] getGroups() {
        return mGroups;
    }

    /**
     * A copy in the set's sorted order, so the caller can hold it while the set changes.
     */
    public ArrayList<DentEntry> getArrayList() {
        return new ArrayList<DentEntry>(mDents);
    }

    void onCacheUpdated(Event event) {
        for (Listener l : mListeners) {
            l.onCacheUpdated(this, event);
        }
    }

    public void resetMaxOffset() {
        mMaxOffset = -1;
    }

    int size() {
        return mDents.size();
    }

    String getOriginalFilter() {
        return mOrigFilter;
    }

    /**
     * With mLastOffset at 64, this asks for (64,32) and moves mLastOffset to 96 before the
     * response comes back.
     */
    public void requestMore() {
        if (mMaxOffset != -1) { // reached end
            return;
        }
        requestRange(mLastOffset, chunkSize);
        mLastOffset += chunkSize;
    }

    /**
     * Groups go last because their response runs refresh(), so the entries are reloaded with the
     * new groups filter.
     */
    public void refreshIncludingGroups() {
        if (isWaitingResponse()) {
            return;
        }
        mTags.refresh(this);
        mPeople.refresh(this);
        fetchGroups(true);
    }

    public void refresh() {
        if (isWaitingResponse()) {
            return;
        }

        // This runs only once, for a feed whose groups came from disk: the stored first page is
        // merged before the network range is asked for.
        if (mCreatedFromCache) {
            mCreatedFromCache = false;
            JSONArray ret = DiskCache.getJSONArray(DiskCache.makeKey("feed:" + mOrigFilter));
            if (ret != null) {
                boolean dirty = false;
                for (int i = 0; i < ret.length(); i++) {
                    DentEntry de = new DentEntry(ret.optJSONObject(i));
                    // A second argument of true marks these entries as coming from disk, while
                    // network entries pass false; checkForRemovedDents tells them apart with
                    // isCreatedFromDisk.
                    de.setCache(this, true);

                    de.setRefreshSequence(mRefreshSequence);
                    DentEntry old = mDents.get(de);
                    if (old != null) {
                        old.setRefreshSequence(mRefreshSequence);
                    }
                    if (old != null && de.getDentHash() == old.getDentHash()) {
                        // already up to date!
                    } else {
                        if (old != null) { // we have the old version, let's update
                            old.update(de);
                        } else { // it's a new entry
                            mDents.add(de);
                        }
                        dirty = true;
                    }
                }
                // Usually false here, since mRefreshing is only set below once the network refresh
                // starts.
                if (mOutstandingRequests == 0 && mRefreshing && !mAnErrorOccurred) {
                    dirty |= checkForRemovedDents();
                }
                if (mOutstandingRequests == 0) {
                    mAnErrorOccurred = false;
                    mRefreshing = false;
                }
                if (dirty) {
                    onCacheUpdated(Event.GOT_DENTS);
                }
            }
        }

        // Re-fetches the range paged so far (at least as many entries as are held) from offset 0,
        // so entries pushed down by new ones stay and paging goes on where the range ends. With
        // 70 entries paged to offset 96 the chunks are (0,32), (32,32) and (64,32).
        resetMaxOffset();
        if (mDents.size() > 0) {
            mRefreshing = true;
            mAnErrorOccurred = false;
            mRefreshSequence++;
            requestRange(0, Math.max(mDents.size(), mLastOffset));
        } else {
            mLastOffset = 0;
            requestMore();
        }
    }

    /**
     * Returns true if anything was removed, so the caller knows to send GOT_DENTS.
     */
    boolean checkForRemovedDents() {
        //check for removed entries
        boolean dirty = false;

        DentEntry lastFresh = null, firstDisk = null;
        for (Iterator<DentEntry> dentIter = mDents.iterator(); dentIter.hasNext(); ) {
            DentEntry e = dentIter.next();
            if (e.isCreatedFromDisk()) {
                if (firstDisk == null) {
                    firstDisk = e;
                }
            }
            else {
                lastFresh = e;
            }

            if (e.getRefreshSequence() < mRefreshSequence) {
                dentIter.remove();
                dirty = true;
            }
        }
        // In set order, if the first disk entry has a larger mSeconds than the last network entry,
        // say 500 against 400, then all remaining disk entries are dropped, even ones that were
        // stamped.
        if (lastFresh != null && firstDisk != null && firstDisk.mSeconds > lastFresh.mSeconds) {
            // drop all entries that were only loaded from disk
            for (Iterator<DentEntry> dentIter = mDents.iterator(); dentIter.hasNext(); ) {
                DentEntry e = dentIter.next();
                if (e.isCreatedFromDisk()) {
                    dentIter.remove();
                }
            }
            dirty = true;
        }
        return dirty;
    }

    /**
     * Combines the user filter with the groups filter, unless groups are expanded, and with a time
     * range that ends at the current time in seconds, unless future entries are allowed.
     */
    Filter getExcludeFilter()
    {
        Filter excludeFilter;
        if (mGroupsExpanded) {
            if (!mIncludeFuture) { // no future results, stay in the here and now
                excludeFilter = new Filter(Filter.Operator.and, new Filter[]{
                        mFilter,
                        new Filter(Long.MIN_VALUE, System.currentTimeMillis() / 1000),
                });
            } else { // allow future results
                excludeFilter = new Filter(Filter.Operator.and, new Filter[] { mFilter });
            }
        } else {
            if (!mIncludeFuture) { // no future results, stay in the here and now
                excludeFilter = new Filter(
                        Filter.Operator.and,
                        new Filter[] {
                                mFilter,
                                mGroupsFilter,
                                new Filter(Long.MIN_VALUE, System.currentTimeMillis() / 1000),
                        }
                );
            } else { // allow future results
                excludeFilter = new Filter(
                        Filter.Operator.and,
                        new Filter[] {
                                mFilter, mGroupsFilter
                        }
                );
            }
        }
        return excludeFilter;
    }

    public void requestRange(int i, int requestCount) {
        // Splits the count into chunks of at most 32 by calling itself; (0,40) becomes (0,32)
        // followed by (32,8), and each chunk is counted as outstanding.
        while (requestCount > chunkSize) {
            requestRange(i, chunkSize);
            i += chunkSize;
            requestCount -= chunkSize;
        }

        Filter excludeFilter = getExcludeFilter();

        final int requestFrom = i;
        final int FrequestCount = requestCount;
        FeedRequest request = new FeedRequest(
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray ret) {
                        boolean dirty = false;
                        // Only the page at offset 0 is stored, and that is the copy refresh()
                        // merges for a feed started from disk.
                        if (requestFrom == 0) {
                            DiskCache.storeString(DiskCache.makeKey("feed:" + mOrigFilter), ret.toString());
                        }
                        // A request (64,32) that returns 10 entries sets mMaxOffset to 74; if
                        // several short pages arrive, the largest end wins.
                        if (ret.length() < FrequestCount) {
                            // less entries than requested, so this is the end of it
                            if (requestFrom + ret.length() > mMaxOffset) {
                                mMaxOffset = requestFrom + ret.length();
                            }
                        }
                        // The count drops before merging, so the removal check below sees zero
                        // once the last chunk of a refresh arrives.
                        mOutstandingRequests--;
                        for (int i = 0; i < ret.length(); i++) {
                            DentEntry de = new DentEntry(ret.optJSONObject(i));
                            de.setCache(FeedCache.this, false);
                            de.setRefreshSequence(mRefreshSequence);
                            DentEntry old = mDents.get(de);
                            if (old != null) {
                                old.setRefreshSequence(mRefreshSequence);
                            }
                            if (old != null && de.getDentHash() == old.getDentHash()) {
                                // already up to date!
                            } else {
                                if (old != null) { // we have the old version, let's update
                                    old.update(de);
                                } else { // it's a new entry
                                    mDents.add(de);
                                }
                                dirty = true;
                            }
                        }
                        if (mOutstandingRequests == 0 && mRefreshing && !mAnErrorOccurred) {
                            dirty |= checkForRemovedDents();
                        }
                        if (mOutstandingRequests == 0) {
                            mAnErrorOccurred = false;
                            mRefreshing = false;
                        }
                        if (dirty) {
                            onCacheUpdated(Event.GOT_DENTS);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Blocks the removal pass. The flag clears on a later successful
                        // response that leaves no request outstanding, or when a refresh starts.
                        mAnErrorOccurred = true;
                        mOutstandingRequests--;
                        // Outside a refresh, paging moves back to the failed chunk: if mLastOffset
                        // was 96 and (64,32) failed, the next requestMore asks for 64 again.
                        if (!mRefreshing && requestFrom < mLastOffset) {
                            mLastOffset = requestFrom;
                        }
                        Log.d("FEEDCACHE", "hmm an error!");
                    }
                }, excludeFilter.toString(), i, requestCount);
        request.addToQueue();
        // Only the most recently built chunk request is kept here.
        mFeedRequest = request;
        mOutstandingRequests++;
    }

    FeedRequest mFeedRequest;

    QueryGroupsRequest mGroupRequest;
    /**
     * The groups filter is set here before any feed request is made, because getExcludeFilter
     * reads it.
     */
    private void gotGroups(JSONArray response, boolean isRefreshing) {
        mGroups = Group.createGroups(response);
        mGroupsFilter = Group.getFilter(mGroups, false);
        onCacheUpdated(Event.GOT_GROUPS);

        if (isRefreshing) {
            refresh();
        } else {
            requestMore();
        }
    }

    private void fetchGroups(final boolean isRefreshing) {
        mGroupRequest = new QueryGroupsRequest(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The count drops before gotGroups, so the refresh() it may call is not blocked by
                // this request.
                mOutstandingRequests--;
                DiskCache.storeString(DiskCache.makeKey("groups:" + mOrigFilter), response.toString());
                gotGroups(response, isRefreshing);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure no feed request follows, so entries load again only on a later
                // refresh.
                mOutstandingRequests--;
            }
        }, new String[]{mFilter.toString()});
        mGroupRequest.addToQueue();
        mOutstandingRequests++;
    }

    /**
     * Counts both feed and group requests.
     */
    boolean isWaitingResponse() {
        return mOutstandingRequests > 0;
    }
}
