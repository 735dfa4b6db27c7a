/*
 * Builds the server URI for a time query. The path is the getDarcyUrl base, then "querytime", the
 * given darcyUrl value, then the first element of presleyArguments, each encoded as its own path
 * segment. The response is a JSON object, whose start, median and end keys QueryTime reads.
 */
package com.syvotia.android.client.query;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonObjectRequest;

import org.json.JSONObject;

public class QueryTimeRequest extends PendingJsonObjectRequest {
    public QueryTimeRequest(Response.Listener<JSONObject> l,
                             Response.ErrorListener elist,
                             String[] presleyArguments)
    {
        super(l, elist, presleyArguments);
    }

    @Override
    public String getUri(String darcyUrl)
    {
        int argcnt = 0;
        return Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("querytime")
                .appendPath(darcyUrl)
                .appendPath(this.presleyArguments[argcnt++])
                .build().toString();
    }
}
