/*
 * Fetches a geographic bounding box for a filter string from the server and caches it for one
 * minute per string. One network request is shared by every caller who asks while it is loading.
 * get either answers at once from a fresh, loaded entry, or registers the caller on the entry and,
 * unless a request is already in flight, sends a QueryAreaRequest. That request's callback fills
 * in the bounds and calls back the waiting listeners. mOutstandingListeners counts listeners that
 * are registered but not yet called back.
 */
package com.syvotia.android.client.query;

import android.util.Log;

import androidx.collection.LruCache;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

import org.json.JSONObject;

public class QueryArea {
    /**
     * Holds at most 64 entries keyed by filter string. Each entry puts itself here in its
     * constructor, so later callers can find it while its request is still pending.
     */
    private static LruCache<String, QueryAreaEntry> mQueryCache = new LruCache<>(64);
    /**
     * Raised in addListener and lowered after each waiting listener is called back; shared by
     * every entry of this class.
     */
    static int mOutstandingListeners = 0;

    public static void get(String stuff, final Response.Listener<QueryAreaEntry> resListener) {
        final long now = System.currentTimeMillis();
        final QueryAreaEntry cached = mQueryCache.get(stuff);

        // Takes the network path when the entry is missing, is still loading, has no caller
        // listener, or is at least 60000 ms old (mTime 1000000 with now 1060000 counts as
        // expired). So a null listener on a fresh loaded entry forces a refresh.
        if ((cached == null) || // non-existent cache entry
                cached.mTime + 60 * 1000 <= now || // expired cache entry
                (resListener == null) || (cached.mLatLng == null) // no listener, or cache still loading
                ) {

            QueryAreaEntry entry = cached;

            if (entry != null) {
                entry.addListener(resListener);
                // A null mLatLng means a request is already in flight, so the caller waits on it
                // instead of sending another.
                if (entry.mLatLng == null) return;
            }

            // With a null listener the new entry has no one waiting, but the request is still sent
            // and its result cached.
            if (entry == null) {
                entry = new QueryAreaEntry(stuff);
                entry.addListener(resListener);
            }

            final QueryAreaEntry finalEntry = entry;
            // Clearing the bounds marks the entry as loading, so callers who arrive before the
            // response join its listener list.
            finalEntry.mLatLng = null;

            new QueryAreaRequest(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject res) {
                    Log.d("queryarea", res.toString());
                    // An empty JSON object gives a zero-size box at 0,0. A missing side key makes
                    // optDouble return NaN for that side.
                    if (res.length() > 0) {
                        finalEntry.mLatLng = new LatLngBounds(
                                new LatLng(res.optDouble("south"), res.optDouble("west")),
                                new LatLng(res.optDouble("north"), res.optDouble("east")));
                    } else {
                        finalEntry.mLatLng = new LatLngBounds(
                                new LatLng(0, 0),
                                new LatLng(0, 0));
                    }

                    // Listeners are called newest first, and each is removed after its callback.
                    // mTime is stamped only after all of them have run.
                    while (finalEntry.mListeners.size() > 0) {
                        Response.Listener<QueryAreaEntry> l = finalEntry.mListeners.get(finalEntry.mListeners.size() - 1);
                        l.onResponse(finalEntry);
                        finalEntry.mListeners.remove(l);
                        QueryArea.mOutstandingListeners--;
                    }

                    finalEntry.mTime = System.currentTimeMillis();

                    Log.d("QUEX", String.format("%d outstanding listeners", QueryArea.mOutstandingListeners));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("DIDI", "query count timed out, or other error!");
                    // Dropping the entry makes the next get for this filter build a fresh entry
                    // and send a new request.
                    mQueryCache.remove(finalEntry.mFilter);
                }
            }, new String[] { stuff }).addToQueue();
        } else {
            resListener.onResponse(cached);
        }
    }

    /**
     * Cache record for one filter string: the bounds, which are null while loading; the time they
     * were stored; and the callers still waiting for them.
     */
    public static class QueryAreaEntry {
        LatLngBounds mLatLng;

        /**
         * Milliseconds since the epoch when the last response was applied; 0 until the first
         * response.
         */
        long mTime;
        String mFilter;
        ArrayList<Response.Listener<QueryAreaEntry>> mListeners;

        QueryAreaEntry(String filter) {
            this.mFilter = filter;
            this.mListeners = new ArrayList<>();
            mQueryCache.put(filter, this);
        }

        /**
         * Ignores null, so calls to get without a listener add nothing to the count.
         */
        void addListener(Response.Listener<QueryAreaEntry> listener) {
            if (listener == null) return;
            mListeners.add(listener);
            QueryArea.mOutstandingListeners++;
            Log.d("QUEX", String.format("%d outstanding listeners", QueryArea.mOutstandingListeners));
        }

        public LatLngBounds getBounds() { return mLatLng; }
    }
}
