/*
 * Fetches a result count for a filter string from the server and caches it for one minute per
 * string. mCount set to -1 marks an entry as loading, so callers who arrive mid-request wait on
 * that request instead of sending another. get answers at once from a fresh, loaded entry, or
 * queues the caller and issues a QueryCountRequest. That request's callback parses the count and
 * calls back every waiting listener. mOutstandingListeners tracks registered listeners that have
 * not yet been called back or dropped.
 */
package com.syvotia.android.client.query;

import android.util.Log;

import androidx.collection.LruCache;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

public class QueryCount {
    /**
     * Up to 64 entries keyed by filter. Entries add themselves here when constructed.
     */
    private static LruCache<String, QueryCountEntry> mQueryCache = new LruCache<>(64);
    static int mOutstandingListeners = 0;

    public static void get(String filter, final Response.Listener<QueryCountEntry> resListener) {
        final long now = System.currentTimeMillis();
        final QueryCountEntry cached = mQueryCache.get(filter);

        // A fresh loaded entry is at most 59999 ms old (stored at 5000, it still serves at 64999).
        // Any missing, expired, or loading entry, or a null listener, goes to the network path.
        if ((cached == null) || // non-existent cache entry
                cached.mTime + 60 * 1000 <= now || // expired cache entry
                (resListener == null) || (cached.mCount == -1) // no listener, or cache still loading
              ) {

            QueryCountEntry entry = cached;

            if (entry != null) {
                entry.addListener(resListener);
                // -1 is the loading marker, so a request is already pending and this caller just
                // waits for its callback.
                if (entry.mCount == -1) return;
            }

            if (entry == null) {
                entry = new QueryCountEntry(filter);
                entry.addListener(resListener);
            }

            final QueryCountEntry finalEntry = entry;
            // Resetting to -1 lets callers who arrive during this request attach to it rather than
            // start another.
            finalEntry.mCount = -1;

            new QueryCountRequest(new Response.Listener<String>() {
                @Override
                public void onResponse(String res) {
                    // Non-integer text makes Integer.valueOf throw NumberFormatException before
                    // any listener runs.
                    finalEntry.mCount = Integer.valueOf(res);

                    // Drains newest first, calling each listener before removing it. The entry's
                    // mTime is set only once the list is empty.
                    while (finalEntry.mListeners.size() > 0) {
                        Response.Listener<QueryCountEntry> l = finalEntry.mListeners.get(finalEntry.mListeners.size() - 1);
                        l.onResponse(finalEntry);
                        finalEntry.mListeners.remove(l);
                        QueryCount.mOutstandingListeners--;
                    }

                    finalEntry.mTime = System.currentTimeMillis();

                    Log.d("QUEX", String.format("%d outstanding listeners", QueryCount.mOutstandingListeners));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("DIDI", "query count timed out, or other error!");
                    // Waiting listeners get no count, so they are dropped and counted off.
                    QueryCount.mOutstandingListeners -= finalEntry.mListeners.size();
                    finalEntry.mListeners.clear();
                    // With the entry gone from the cache, the next get for this filter starts over
                    // with a new entry.
                    mQueryCache.remove(finalEntry.mFilter);
                }
            }, new String[] { filter }).addToQueue();
        } else {
            resListener.onResponse(cached);
        }
    }

    /**
     * Per-filter record: the count, or -1 while loading; the time it was stored; and the listeners
     * waiting for it.
     */
    public static class QueryCountEntry {
        int mCount;

        long mTime;
        String mFilter;
        ArrayList<Response.Listener<QueryCountEntry>> mListeners;

        QueryCountEntry(String filter) {
            this.mFilter = filter;
            this.mListeners = new ArrayList<>();
            mQueryCache.put(filter, this);
        }

        /**
         * Null listeners are skipped, so they neither wait nor change the outstanding count.
         */
        void addListener(Response.Listener<QueryCountEntry> listener) {
            if (listener == null) return;
            mListeners.add(listener);
            QueryCount.mOutstandingListeners++;
            Log.d("QUEX", String.format("%d outstanding listeners", QueryCount.mOutstandingListeners));
        }

        public int getCount() { return mCount; }
    }
}
