/*
 * Fetches the session's messages as a JSON array; the base request class does the sending, and
 * only the session-scoped URL is built here.
 */
package com.syvotia.android.client.notifications;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonArrayRequest;

import org.json.JSONArray;

public class MessagesGet extends PendingJsonArrayRequest {

    MessagesGet(Response.Listener<JSONArray> listener, Response.ErrorListener error) {
        super(listener, error, null);
    }

    @Override
    public String getUri(String session) {
        // appendPath encodes the session as a single path segment after "messages", so any slash
        // in it cannot add a path level.
        String uri = Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("messages")
                .appendPath(session)
                .build().toString();
        return uri;
    }
}
