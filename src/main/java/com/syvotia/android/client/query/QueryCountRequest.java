/*
 * Builds the server URI for a count query. The path is the base from getDarcyUrl, then
 * "querycount", the darcyUrl argument, then the first element of presleyArguments, each added as
 * one encoded path segment. The request delivers its response as a string, which QueryCount parses
 * as an integer.
 */
package com.syvotia.android.client.query;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingPresleyStringRequest;

public class QueryCountRequest extends PendingPresleyStringRequest {
    public QueryCountRequest(Response.Listener<String> l, Response.ErrorListener elist,
                           String[] presleyArguments)
    {
        super(l, elist, presleyArguments);
    }

    @Override
    public String getUri(String darcyUrl)
    {
        int argcnt = 0;
        return Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("querycount")
                .appendPath(darcyUrl)
                .appendPath(this.presleyArguments[argcnt++])
                .build().toString();
    }
}
