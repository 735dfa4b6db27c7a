/*
 * Builds a POST request that updates a topic. All six fields are sent as path segments after
 * "updatetopic" and the auth token, with an empty body and a version header. The constructor
 * stores the id, type, filter, title, digest and categories in that order, and getUri appends them
 * in the same order. Swapping two constructor arguments therefore swaps their URL segments.
 */
package com.syvotia.android.client.ui.moments;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.syvotia.android.client.AbstractPendingRequest;
import com.syvotia.android.client.CustomHeaderStringRequest;

import java.util.HashMap;
import java.util.Map;

public class UpdateTopicRequest extends AbstractPendingRequest<String> {
    public UpdateTopicRequest(Response.Listener<String> onSuccess, Response.ErrorListener onError, String topicId, String type, String filter, String title, String digest, String categories) {
        super(onSuccess, onError, new String[]{topicId, type, filter, title, digest, categories});
    }

    /**
     * Each argument is encoded as its own segment. A slash inside a title or filter therefore
     * stays part of that segment instead of adding a new one.
     */
    @Override public String getUri(String authToken) {
        Uri u = Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("updatetopic")
                .appendPath(authToken)
                .appendPath(presleyArguments[0])
                .appendPath(presleyArguments[1])
                .appendPath(presleyArguments[2])
                .appendPath(presleyArguments[3])
                .appendPath(presleyArguments[4])
                .appendPath(presleyArguments[5])
                .build();

        return u.toString();
    }

    /**
     * The token is passed to both getUri and getRetryListener, so a retry receives the same token
     * that built this URL.
     */
    @Override public Request<String> buildRequest(String authToken) {
        Map<String, String> headers = new HashMap<String, String>();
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
