/*
 * Builds a POST request that creates a topic by packing the filter, title, digest and categories
 * into the URL path after the session. The constructor passes the four values to the superclass in
 * that order, and getUri reads presleyArguments back by index 0 to 3, so the two orders must stay
 * matched.
 */
package com.syvotia.android.client.ui.moments;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.syvotia.android.client.AbstractPendingRequest;
import com.syvotia.android.client.CustomHeaderStringRequest;

import java.util.HashMap;
import java.util.Map;

public class CreateTopicRequest extends AbstractPendingRequest<String> {

    public CreateTopicRequest(Response.Listener<String> listener, Response.ErrorListener error, String filter, String title, String digest, String categories) {
        super(listener, error, new String[] {filter, title, digest, categories});
    }

    @Override
    public String getUri(String session) {
        // appendPath encodes each value as a single segment, giving createtopic, then session,
        // filter, title, digest and categories under the base URL.
        return Uri.parse(getDarcyUrl()).buildUpon().appendPath("createtopic").appendPath(session).appendPath(presleyArguments[0]).appendPath(presleyArguments[1]).appendPath(presleyArguments[2]).appendPath(presleyArguments[3]).build().toString();
    }

    @Override
    public Request<String> buildRequest(String session) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Presley-Version", "13");
        // The session goes into both the URI and the retry listener, so a retried request is
        // rebuilt for that same session.
        return new CustomHeaderStringRequest("", Request.Method.POST, getUri(session), mListener, getRetryListener(session), headers);
    }
}
