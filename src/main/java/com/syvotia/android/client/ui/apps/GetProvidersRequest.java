/*
 * Requests the session's providers as a JSON array from the getproviders endpoint, passing null
 * instead of an array to the parent constructor.
 */
package com.syvotia.android.client.ui.apps;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonArrayRequest;

import org.json.JSONArray;

public class GetProvidersRequest extends PendingJsonArrayRequest {
    public GetProvidersRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(listener, errorListener, null);
    }

    /**
     * The URL is base/getproviders/session, with the session encoded as a single path segment.
     */
    @Override
    public String getUri(String session) {
        return Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("getproviders")
                .appendPath(session)
                .build()
                .toString();
    }
}
