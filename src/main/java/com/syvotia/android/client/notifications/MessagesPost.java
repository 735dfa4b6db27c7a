/*
 * Posts a JSON body to the session's messages URL. It overrides buildRequest to send a POST with
 * its own headers instead of the base class's default request.
 */
package com.syvotia.android.client.notifications;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.syvotia.android.client.CustomHeaderStringRequest;
import com.syvotia.android.client.PendingPresleyStringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MessagesPost extends PendingPresleyStringRequest {

    JSONObject mBody;

    MessagesPost(Response.Listener<String> listener, Response.ErrorListener error, JSONObject body) {
        super(listener, error, null);
        // Kept as given and handed to the request each time buildRequest runs.
        mBody = body;
    }

    @Override
    public String getUri(String session) {
        String uri = Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("messages")
                .appendPath(session)
                .build().toString();
        return uri;
    }

    @Override
    public Request<String> buildRequest(String session) {

        Map<String, String> headers = new HashMap<>();
        // Every request this class builds carries X-Presley-Version 13.
        headers.put("X-Presley-Version", "13");

        // The success slot gets the base class's mListener, and the error slot gets
        // getRetryListener(session) instead of the caller's error listener.
        return new CustomHeaderStringRequest(mBody, Request.Method.POST, getUri(session), mListener, getRetryListener(session), headers);
    }
}
