/*
 * Volley JSON-array request for one page of a feed query, described by a filter string, an offset
 * and a count.
 */
package com.syvotia.android.client.ui.feed;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonArrayRequest;

import org.json.JSONArray;

class FeedRequest extends PendingJsonArrayRequest {
    public FeedRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, String filter, int offset, int count) {
        super(listener, errorListener, new String[]{filter, String.valueOf(offset), String.valueOf(count)});
    }

    @Override
    public String getUri(String sessionCookie) {
        // The path is base URL, then "query", session cookie, filter, offset and count, each added
        // as an encoded path segment in constructor order.
        return Uri.parse(getDarcyUrl()).buildUpon().appendPath("query").appendPath(sessionCookie).appendPath(presleyArguments[0]).appendPath(presleyArguments[1]).appendPath(presleyArguments[2]).build().toString();
    }
}
