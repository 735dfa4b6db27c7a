/*
 * Builds the server URI for a group query that returns a JSON array. The path is the getDarcyUrl
 * base, then "querygroups", the darcyUrl argument, the fixed segment "listenings", and the first
 * element of presleyArguments. Each is added through appendPath, so any slashes inside a value are
 * encoded.
 */
package com.syvotia.android.client.query;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonArrayRequest;

import org.json.JSONArray;

public class QueryGroupsRequest extends PendingJsonArrayRequest {
    @Override
    public String getUri(String darcyUrl)
    {
        int argcnt = 0;
        return Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("querygroups")
                .appendPath(darcyUrl)
                .appendPath("listenings")
                .appendPath(this.presleyArguments[argcnt++])
                .build().toString();
    }

    public QueryGroupsRequest(Response.Listener<JSONArray> l, Response.ErrorListener elist,
                              String[] presleyArguments)
    {
        super(l, elist, presleyArguments);
    }
}
