/*
 * Requests the provider types as a JSON array from the getallprovidertypes endpoint, using a URL
 * built from getDarcyUrl with the session as the last path segment.
 */
package com.syvotia.android.client.ui.apps;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonArrayRequest;

import org.json.JSONArray;

public class GetAllProviderTypesRequest extends PendingJsonArrayRequest {
    public GetAllProviderTypesRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(listener, errorListener, new String[]{});
    }

    /**
     * appendPath encodes the session as its own segment, giving base/getallprovidertypes/session.
     */
    @Override
    public String getUri(String session) {
        return Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("getallprovidertypes")
                .appendPath(session)
                .build()
                .toString();
    }
}
