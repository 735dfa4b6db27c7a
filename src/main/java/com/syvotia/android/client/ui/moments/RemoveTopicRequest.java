/*
 * Builds a POST request that removes a topic by its id. The URL is the getDarcyUrl base plus the
 * path segments "removetopic", the auth token and the id, sent with an empty body and a version
 * header. The constructor stores the id as the only request argument, and getUri reads it back.
 */
package com.syvotia.android.client.ui.moments;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.syvotia.android.client.AbstractPendingRequest;
import com.syvotia.android.client.CustomHeaderStringRequest;

import java.util.HashMap;
import java.util.Map;

public class RemoveTopicRequest extends AbstractPendingRequest<String> {
    public RemoveTopicRequest(Response.Listener<String> onSuccess, Response.ErrorListener onError, String topicId) {
        super(onSuccess, onError, new String[]{topicId});
    }

    /**
     * appendPath encodes each segment, so a token or id with reserved characters stays a single
     * path segment.
     */
    @Override public String getUri(String authToken) {
        Uri u = Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("removetopic")
                .appendPath(authToken)
                .appendPath(presleyArguments[0])
                .build();
        return u.toString();
    }

    @Override public Request<String> buildRequest(String authToken) {
        Map<String, String> headers = new HashMap<String, String>();
        // The version header goes with every request this class builds.
        headers.put("X-Presley-Version", "13");

        return new CustomHeaderStringRequest(
                "",
                Request.Method.POST,
                getUri(authToken),
                mListener,
                getRetryListener(authToken),
                headers
        ) ;
    }
}
