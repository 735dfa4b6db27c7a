/*
 * Builds the cluster query URL by appending "querygeoclusters", the session and the constructor's
 * values as successive path segments, in the order loadClusters supplies them.
 */
package com.syvotia.android.client.ui.places;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonObjectRequest;

import org.json.JSONObject;

public class QueryGeoClustersRequest extends PendingJsonObjectRequest {

    public QueryGeoClustersRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String[] values) {
        super(listener, errorListener,values);
    }

    @Override
    public String getUri(String session) {
        int i = 0;
        // The i++ steps walk presleyArguments from index 0 to 7, so at least eight values must
        // have been passed in.
        return Uri.parse(getDarcyUrl())
            .buildUpon()
            .appendPath("querygeoclusters")
            .appendPath(session)
            .appendPath(presleyArguments[i++])
            .appendPath(presleyArguments[i++])
            .appendPath(presleyArguments[i++])
            .appendPath(presleyArguments[i++])
            .appendPath(presleyArguments[i++])
            .appendPath(presleyArguments[i++])
            .appendPath(presleyArguments[i++])
            .appendPath(presleyArguments[i++])
            .build()
            .toString();
    }
}
