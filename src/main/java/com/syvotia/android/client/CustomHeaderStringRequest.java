package com.syvotia.android.client;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A string request that sends the given headers and, when a body is given, body.toString() as
 * UTF-8 JSON.
 */
public class CustomHeaderStringRequest extends StringRequest {

    private final Object mBody;
    private final Map<String, String> mHeaders;

    /**
     * A GET without a body.
     */
    public CustomHeaderStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Map<String, String> headers) {
        this(null, Method.GET, url, listener, errorListener, headers);
    }

    /**
     * body is a String, JSONObject or JSONArray; it is sent as its toString().
     */
    public CustomHeaderStringRequest(Object body, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Map<String, String> headers) {
        super(method, url, listener, errorListener);
        mBody = body;
        mHeaders = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (mBody == null) {
            return super.getBody();
        }
        return mBody.toString().getBytes(StandardCharsets.UTF_8);
    }
}
