/*
 * Builds the server URI for a bounding-area query. The path is the base from getDarcyUrl, then
 * "queryarea", the given darcyUrl value as a segment, then the first element of presleyArguments.
 * Uri.Builder.appendPath encodes each segment, so a "/" inside an argument becomes %2F rather than
 * a new path level.
 */
package com.syvotia.android.client.query;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonObjectRequest;

import org.json.JSONObject;

public class QueryAreaRequest extends PendingJsonObjectRequest {
    public QueryAreaRequest(Response.Listener<JSONObject> l, Response.ErrorListener elist,
                           String[] presleyArguments)
    {
        super(l, elist, presleyArguments);
    }

    @Override
    public String getUri(String darcyUrl)
    {
        int argcnt = 0;
        return Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("queryarea")
                .appendPath(darcyUrl)
                .appendPath(this.presleyArguments[argcnt++])
                .build().toString();
    }
}
