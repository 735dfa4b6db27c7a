package com.syvotia.android.client.ui.moments;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONObject;

/**
 * A request that sends requestBody as its body and delivers a JSONObject, which subclasses parse
 * from the response in parseNetworkResponse.
 */
public abstract class ThingRequest extends JsonRequest<JSONObject> {

    @SuppressWarnings("unchecked")
    public ThingRequest(int method, String url, String requestBody, Response.Listener<?> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, (Response.Listener<JSONObject>) listener, errorListener);
    }
}
