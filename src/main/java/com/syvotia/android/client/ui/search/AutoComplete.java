/*
 * Caches autocomplete results per tag and shares one network request among all callers asking for
 * the same tag. getItems serves a result younger than 60 seconds straight from the cache. A caller
 * that finds a pending entry waits on it. Otherwise sendRequest sends a new request, reusing a
 * stale entry if there is one. sendRequest stores the entry before sending, so callers that arrive
 * during the request join its listener list. On success the entry gets its items and a timestamp,
 * and all listeners are notified; on error the entry is dropped.
 */
package com.syvotia.android.client.ui.search;

import android.util.Log;
import android.util.LruCache;

import com.android.volley.VolleyError;
import com.syvotia.android.client.AutocompletionRequest;
import com.syvotia.android.client.DarcyUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoComplete {
    /**
     * Entries keyed by tag are present while pending as well as after a reply, up to 128 tags.
     */
    static LruCache<String, Response> mCache = new LruCache<String, Response>(128);

    /**
     * Logs each cached tag with its response time, and is called on every getItems.
     */
    static void dump() {
        Log.d("ACCD","-----STARTDUMP-----");
        Map<String, Response> snapshot = mCache.snapshot();
        for(Response r: snapshot.values()) {
            Log.d("ACCD", String.format("%s %s", r.mTag, r.timeTaken()));
        }
        Log.d("ACCD","-----ENDDUMP-----");
    }

    static void sendRequest(final Response response, String tag, Listener listener) {
        // Stored before sending, so getItems calls arriving before the reply find it pending and
        // join it.
        response.mTag = tag;
        mCache.put(tag, response);
        response.mListeners.add(listener);
        response.mTime_requestSent = System.currentTimeMillis();
        // Resetting to 0 marks a reused entry as pending again; its old mListItems stay until the
        // reply replaces them.
        response.mTime_responseReceived = 0L;
        AutocompletionRequest request = new AutocompletionRequest(new com.android.volley.Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response_json) {
                // Builds one ListItem per array element, in reply order.
                response.mListItems = new ListItem[response_json.length()];
                for (int i = 0; i < response_json.length();i++) {
                    JSONObject o = response_json.optJSONObject(i);
                    ListItem item = new ListItem();
                    item.mCategory = o.optInt("category");
                    item.mName = DarcyUtils.optString(o, "name");
                    item.mDisplayValue = DarcyUtils.optString(o, "displayValue");
                    item.mValue = DarcyUtils.optString(o, "value");
                    item.mTag = DarcyUtils.optString(o, "tag");
                    response.mListItems[i] = item;
                }
                response.mTime_responseReceived = System.currentTimeMillis();
                // Each waiting listener is notified once; clearing the list stops a later resend
                // of this entry from calling them again.
                for(Listener l: response.mListeners) {
                    l.onResponse(response);
                }
                response.mListeners.clear();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Drop the failed entry so the next lookup for this tag sends a new request.
                if (mCache.get(response.mTag) == response) {
                    mCache.remove(response.mTag);
                }
                // Listeners of a failed request receive no callback.
                response.mListeners.clear();
            }
        }, new String[]{tag});
        request.addToQueue();
    }

    static class Response {
        ArrayList<Listener> mListeners = new ArrayList<Listener>();
        ListItem[] mListItems = new ListItem[0];
        String mTag;
        long mTime_requestSent;
        long mTime_responseReceived;

        /**
         * Meaningful only once isRecieved is true; while pending the received time is 0.
         */
        long getAge() {
            return System.currentTimeMillis() - mTime_responseReceived;
        }
        boolean isRecieved() {
            return mTime_responseReceived != 0;
        }

        /**
         * Whole seconds, padded to width 3. For example, sent at 1000 ms and received at 4500 ms
         * gives 3500 / 1000 = 3, shown as "  3".
         */
        String timeTaken() {
            if (!isRecieved()) return "inf";
            else return String.format("%3d", (mTime_responseReceived - mTime_requestSent)/1000);
        }
    }

    static public class ListItem {
        int mCategory;
        String mName;
        String mDisplayValue;
        String mValue;
        String mTag;
    }

    public interface Listener {
        void onResponse(Response response);
    }

    public static Response getItemsInCache(String tag) {return mCache.get(tag);}

    /**
     * The cached entry decides the path. A fresh entry (under 60*1000 ms = 60 s) is answered
     * synchronously, and a pending one is joined. A stale entry is reused for a new request, and
     * an absent one gets a new entry.
     */
    static public void getItems(String tag, Listener listener) {
        dump();
        Response cachedResponse = mCache.get(tag);
        if (cachedResponse != null && cachedResponse.isRecieved() && cachedResponse.getAge() < 60*1000) {
            listener.onResponse(cachedResponse); return;
        }

        // A request for this tag is still in flight; wait for its result
        if (cachedResponse != null && !cachedResponse.isRecieved()) {
            cachedResponse.mListeners.add(listener);
            return;
        }

        if (cachedResponse != null && cachedResponse.isRecieved() && cachedResponse.getAge() >= 60*1000) {
            sendRequest(cachedResponse, tag, listener);
            return;
        }

        // Reached only when nothing is cached under the tag.
        sendRequest(new Response(), tag, listener);
    };
}
