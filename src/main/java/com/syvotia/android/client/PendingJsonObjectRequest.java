/*
 * Pending request that fetches one JSON object with GET. Its URL is assembled per session from the
 * base URL and five stored arguments. The built request adds a version header of 13 to Volley's
 * default headers.
 */
package com.syvotia.android.client;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PendingJsonObjectRequest extends AbstractPendingRequest<JSONObject> {

    public PendingJsonObjectRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String[] presleyArguments) {
        super(listener, errorListener, presleyArguments);
    }

    public Request<JSONObject> buildRequest(String session) {
        return new PresleyJsonObjectRequest(getUri(session), new JSONObject(), mListener, getRetryListener(session));
    }

    /**
     * The path is query/<session>/<arg0>/get/<arg1>/<arg2>/<arg3>/<arg4>. arg1 goes through
     * appendEncodedPath, so it is inserted verbatim and may add several segments, while the other
     * arguments are percent-encoded. Example: arguments a, b/c, d, e, f with session s give
     * .../query/s/a/get/b/c/d/e/f.
     */
    public String getUri(String session) {
        return Uri.parse(getDarcyUrl()).buildUpon().appendPath("query").appendPath(session)
                .appendPath(presleyArguments[0]).appendPath("get").appendEncodedPath(presleyArguments[1])
                .appendPath(presleyArguments[2]).appendPath(presleyArguments[3]).appendPath(presleyArguments[4])
                .build().toString();
    }
    public class PresleyJsonObjectRequest extends JsonObjectRequest {
        public PresleyJsonObjectRequest(String url, JSONObject json, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, json, listener, errorListener);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // The headers are copied into a HashMap because the base header map need not be
            // mutable.
            Map<String, String> headers = new HashMap<>(super.getHeaders());
            headers.put(X_PRESLEY_VERSION_HEADER, "13");
            return headers;
        }
    }
}
