/*
 * Requests the details of one ztag as a JSON object from base/getztaginfo/<sessionId>/<first
 * argument>, using the session id supplied by the base request class.
 */
package com.syvotia.android.client.ui.ztags;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonObjectRequest;

import org.json.JSONObject;

public class ZtagInfoRequest extends PendingJsonObjectRequest {
    public ZtagInfoRequest(Response.Listener<JSONObject> mListener, Response.ErrorListener mErrorListener, String[] arguments) {
        super(mListener, mErrorListener, arguments);
	}

	@Override
	public String getUri(String sessionId) {
        Uri.Builder builder = Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("getztaginfo")
                .appendPath(sessionId)
                .appendPath(presleyArguments[0]);
        return builder.build().toString();
	}
}
