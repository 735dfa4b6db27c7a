/*
 * Volley request for the statistics array, fetched from the server base URL plus the path
 * getstatistics/<apiToken>.
 */
package com.syvotia.android.client.ui.statistics;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonArrayRequest;

import org.json.JSONArray;

public class GetStatisticsRequest extends PendingJsonArrayRequest {

    public GetStatisticsRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(listener, errorListener, new String[0]);
    }

    @Override
    public String getUri(String apiToken) {
        // appendPath encodes the token as a single path segment, so a character such as / in it
        // stays inside that segment.
        return Uri.parse(getDarcyUrl()).
                buildUpon().
                appendPath("getstatistics").
                appendPath(apiToken).
                build().
                toString();
    }


}
