/*
 * Base for pending requests with a string result: subclasses supply getUri, and for each session
 * it builds a fresh string request to that URL, with the version header set to 13 and the
 * session's retry listener handling errors.
 */
package com.syvotia.android.client;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public abstract class PendingPresleyStringRequest extends AbstractPendingRequest<String> {

    public PendingPresleyStringRequest(Response.Listener<String> listener, Response.ErrorListener error, String[] presleyArguments) {
        super(listener, error, presleyArguments);
    }

    public Request<String> buildRequest(String session) {
        Map<String, String> headers = new HashMap<>();
        headers.put(X_PRESLEY_VERSION_HEADER, "13");
        return new CustomHeaderStringRequest(getUri(session), mListener, getRetryListener(session), headers);
    }
}
