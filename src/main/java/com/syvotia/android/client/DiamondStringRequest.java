package com.syvotia.android.client;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * A pending plain string GET. Subclasses supply only getUri.
 */
public abstract class DiamondStringRequest extends AbstractPendingRequest<String> {

    public DiamondStringRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String... presleyArguments) {
        super(listener, errorListener, presleyArguments);
    }

    @Override
    public Request<String> buildRequest(String session) {
        return new StringRequest(Request.Method.GET, getUri(session), mListener, getRetryListener(session));
    }
}
