package com.syvotia.android.client;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * A pending GET whose reply is a JSON array. Subclasses supply only getUri.
 */
public abstract class PendingJsonArrayRequest extends AbstractPendingRequest<JSONArray> {

    public PendingJsonArrayRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, String... presleyArguments) {
        super(listener, errorListener, presleyArguments);
    }

    @Override
    public Request<JSONArray> buildRequest(String session) {
        return new JsonArrayRequest(Request.Method.GET, getUri(session), null, mListener, getRetryListener(session)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>(super.getHeaders());
                headers.put(X_PRESLEY_VERSION_HEADER, "13");
                return headers;
            }
        };
    }
}
