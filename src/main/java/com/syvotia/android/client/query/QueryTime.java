/*
 * Fetches start, median and end times for a filter string and caches them for one minute per
 * string. A null mTimeStart marks an entry as loading, so one request serves every caller who asks
 * in the meantime. get either answers from a fresh loaded entry or queues the caller and sends a
 * QueryTimeRequest. Unlike the other query caches here, a failed request still calls back each
 * waiting listener, with the time fields left null, after dropping the entry from the cache.
 * mOutstandingListeners counts listeners not yet called back.
 */
package com.syvotia.android.client.query;

import android.util.Log;

import androidx.collection.LruCache;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONObject;

public class QueryTime {
    /**
     * Up to 64 entries keyed by filter; each entry adds itself on construction.
     */
    private static LruCache<String, QueryTimeEntry> mQueryCache = new LruCache<>(64);
    static int mOutstandingListeners = 0;

    public static void get(String filter, final Response.Listener<QueryTimeEntry> resListener) {
        final long now = System.currentTimeMillis();
        final QueryTimeEntry cached = mQueryCache.get(filter);

        // Same freshness rule as the other query caches. A loaded entry stored at 2000 serves
        // until now reaches 62000, and from then on it is refetched.
        if ((cached == null) || // non-existent cache entry
                cached.mTime + 60 * 1000 <= now || // expired cache entry
                (resListener == null) || (cached.mTimeStart == null) // no listener, or cache still loading
                ) {

            QueryTimeEntry entry = cached;

            if (entry != null) {
                entry.addListener(resListener);
                // A null start time means a request is already pending; this caller is now queued
                // on it.
                if (entry.mTimeStart == null) return;
            }

            if (entry == null) {
                entry = new QueryTimeEntry(filter);
                entry.addListener(resListener);
            }

            final QueryTimeEntry finalEntry = entry;
            // All three fields are cleared so that no listener can see a mix of old and new values
            // during the refresh.
            finalEntry.mTimeStart = null;
            finalEntry.mTimeMedian = null;
            finalEntry.mTimeEnd = null;

            new QueryTimeRequest(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject res) {
                    // optLong returns 0 for a missing or non-numeric key, so a loaded entry always
                    // has non-null fields, possibly 0.
                    finalEntry.mTimeStart = res.optLong("start");
                    finalEntry.mTimeMedian = res.optLong("median");
                    finalEntry.mTimeEnd = res.optLong("end");

                    // Newest listener first; each is called and then removed. mTime is stamped
                    // after the loop.
                    while (finalEntry.mListeners.size() > 0) {
                        Response.Listener<QueryTimeEntry> l = finalEntry.mListeners.get(finalEntry.mListeners.size() - 1);
                        l.onResponse(finalEntry);
                        finalEntry.mListeners.remove(l);
                        QueryTime.mOutstandingListeners--;
                    }

                    finalEntry.mTime = System.currentTimeMillis();

                    Log.d("QUEX", String.format("%d outstanding listeners", QueryTime.mOutstandingListeners));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("DIDI", "query count timed out, or other error!");
                    // The entry leaves the cache before the callbacks, so a listener that calls
                    // get again for this filter starts a new request.
                    mQueryCache.remove(finalEntry.mFilter);

                    // Waiting listeners still get a callback; the time fields stay null.
                    while (finalEntry.mListeners.size() > 0) {
                        // Each listener is removed before it is called, so a listener that calls
                        // back into this class is not found in the list again.
                        Response.Listener<QueryTimeEntry> l = finalEntry.mListeners.get(finalEntry.mListeners.size() - 1);
                        finalEntry.mListeners.remove(l);
                        QueryTime.mOutstandingListeners--;
                        l.onResponse(finalEntry);
                    }
                }
            }, new String[] { filter }).addToQueue();
        } else {
            resListener.onResponse(cached);
        }
    }

    /**
     * Per-filter result record. The three public times are null until loaded and after a failure;
     * mTime, mFilter and mListeners are bookkeeping for the cache.
     */
    public static class QueryTimeEntry {
        public Long mTimeStart;
        public Long mTimeMedian;
        public Long mTimeEnd;

        long mTime;
        String mFilter;
        ArrayList<Response.Listener<QueryTimeEntry>> mListeners;

        QueryTimeEntry(String filter) {
            this.mFilter = filter;
            this.mListeners = new ArrayList<>();
            mQueryCache.put(filter, this);
        }

        /**
         * Skips null, so a get without a listener only triggers the fetch.
         */
        void addListener(Response.Listener<QueryTimeEntry> listener) {
            if (listener == null) return;
            mListeners.add(listener);
            QueryTime.mOutstandingListeners++;
            Log.d("QUEX", String.format("%d outstanding listeners", QueryTime.mOutstandingListeners));
        }

    }
}
