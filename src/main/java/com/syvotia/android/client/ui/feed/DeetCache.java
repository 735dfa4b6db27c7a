/*
 * Keeps the list of deets for one query and filter, filled first from a disk copy and then from
 * the network. The constructor loads the stored JSON, if any, then starts a refresh. Each response
 * goes through updateFromJson, is written back to disk under the same key and may notify the
 * FeedCache with the subclass's event. A static LRU cache shared by every instance maps deet ids
 * to entries, so an unchanged deet keeps the same object across lists. Subclasses supply the query
 * string and the event.
 */
package com.syvotia.android.client.ui.feed;

import android.net.Uri;
import android.util.LruCache;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.PendingJsonArrayRequest;
import com.syvotia.android.client.data.DiskCache;

import java.util.ArrayList;

import org.json.JSONArray;

public abstract class DeetCache {
    static final int chunkSize = 32;
    /**
     * Holds up to 256 entries across every DeetCache instance, keyed by deet id.
     */
    private static LruCache<String, DeetEntry> mCache = new LruCache<>(256);

    ArrayList<DeetEntry> mDeets;
    /**
     * Counts requests sent and not yet answered; refresh adds one, and each response or error
     * takes one away.
     */
    int mOutstandingRequests;

    DeetCache(FeedCache feedCache) {
        mDeets = new ArrayList<>();
        mOutstandingRequests = 0;

        // The key joins the query string and the original filter, the same key onResponse writes,
        // so a later start reads the last stored response.
        JSONArray diskJSONArray = DiskCache.getJSONArray(DiskCache.makeKey(getQueryString() + ":" + feedCache.getOriginalFilter()));
        if (diskJSONArray != null) {
            updateFromJson(diskJSONArray, feedCache);
        }
        refresh(feedCache);
    }

    boolean isWaitingResponse() {
        return mOutstandingRequests > 0;
    }

    void updateFromJson(JSONArray jsonArray, FeedCache feedCache) {
        ArrayList<DeetEntry> temporaryDeetsArrayList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            DeetEntry deetEntry = new DeetEntry(jsonArray.optJSONObject(i));
            // Three cases: the same id and hash reuse the cached object; the same id with a new
            // hash re-reads the JSON into the cached object, so anything holding it sees the
            // change; an unseen id is added to the LRU cache.
            DeetEntry cachedEntry = mCache.get(deetEntry.mId);
            if (null != cachedEntry && deetEntry.mHashCode.equals(cachedEntry.mHashCode)) {
                deetEntry = cachedEntry;
            }
            if (null != cachedEntry && !cachedEntry.mHashCode.equals(deetEntry.mHashCode)) {
                cachedEntry.init(jsonArray.optJSONObject(i));
                deetEntry = cachedEntry;
            }
            if (null == cachedEntry) {
                mCache.put(deetEntry.mId, deetEntry);
            }
            temporaryDeetsArrayList.add(deetEntry);
        }
        // With equal sizes the list is replaced and the feed notified at most once, at the first
        // position where the check finds a mismatch; if none is found the old list stays and
        // nothing is reported.
        if (temporaryDeetsArrayList.size() == mDeets.size()) {
            for (int i = 0; i < temporaryDeetsArrayList.size(); i++) {
                if (mDeets.get(i).mHashCode != temporaryDeetsArrayList.get(i).mHashCode) {
                    mDeets = temporaryDeetsArrayList;
                    feedCache.onCacheUpdated(getEvent());
                    break;
                }
            }
            return;
        } else {
            // A different length, such as an empty response against a non-empty list, always
            // replaces the list and notifies.
            mDeets = temporaryDeetsArrayList;
            FeedCache.Event event = getEvent();
            feedCache.onCacheUpdated(event);
        }
    }

    void refresh(final FeedCache feedCache) {

        // Only one request is in flight at a time; a refresh made while waiting is dropped, not
        // queued.
        if (isWaitingResponse()) {
            return;
        }
        DeetRequest deetRequest =
                new DeetRequest(
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                mOutstandingRequests--;
                                updateFromJson(response, feedCache);
                                // The response is stored after updateFromJson, which puts each
                                // object's imageURL back, so the disk copy keeps it.
                                DiskCache.storeString(DiskCache.makeKey(
                                        getQueryString() + ":" + feedCache.getOriginalFilter()), response.toString());
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                mOutstandingRequests--;
                            }
                        },
                        feedCache.getOriginalFilter(), 0, chunkSize
                );
        deetRequest.addToQueue();
        mOutstandingRequests++;
    }

    abstract FeedCache.Event getEvent();

    abstract String getQueryString();

    class DeetRequest extends PendingJsonArrayRequest {
        DeetRequest(Response.Listener<JSONArray> listener,
                    Response.ErrorListener errorListener,
                    String filter, int cursorIndex, int pageSize) {
            // The arguments are, in order, query string, list, filter, cursor index, page size and
            // time; refresh always asks for the first page of chunkSize, that is cursor 0 and 32
            // items.
            super(listener, errorListener, new String[]{getQueryString(), "list", filter, String.valueOf(cursorIndex),
                    String.valueOf(pageSize), "time"});
        }

        @Override
        public String getUri(String session) {
            // Each argument is added as its own path segment after query and the session, so
            // Uri.Builder encodes any slash or space in it.
            int index = 0;
            Uri.Builder builder = Uri.parse(getDarcyUrl()).buildUpon()
                    .appendPath("query")
                    .appendPath(session)
                    .appendPath(presleyArguments[index++])
                    .appendPath(presleyArguments[index++])
                    .appendPath(presleyArguments[index++])
                    .appendPath(presleyArguments[index++])
                    .appendPath(presleyArguments[index++])
                    .appendPath(presleyArguments[index++]);
            return builder.build().toString();
        }
    }
}
