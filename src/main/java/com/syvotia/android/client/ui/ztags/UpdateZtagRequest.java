/*
 * Sends a POST carrying a JSON body to the "updateztag" endpoint for one ztag, whose identifier is
 * the first request argument. The session id is supplied by the base request class when it calls
 * the two overrides below.
 */
package com.syvotia.android.client.ui.ztags;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.syvotia.android.client.AbstractPendingRequest;
import com.syvotia.android.client.CustomHeaderStringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateZtagRequest extends AbstractPendingRequest<String> {

	JSONObject body;
	
	public UpdateZtagRequest(JSONObject body, Response.Listener<String> mListener, Response.ErrorListener mErrorListener, String[] arguments) {
		super(mListener, mErrorListener, arguments);

        this.body = body;
	}

    @Override
    public String getUri(String sessionId) {
        // Builds base/updateztag/<sessionId>/<first argument>. The arguments array must have at
        // least one element, or indexing it throws.
        Uri.Builder builder = Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("updateztag")
                .appendPath(sessionId)
                .appendPath(presleyArguments[0]);
        return builder.build().toString();
    }

    @Override
    public Request<String> buildRequest(String sessionId) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Presley-Version", "13");
        // Failures go to the retry listener for this session rather than straight to the caller's
        // error listener. The version header is sent with every update.
        return new CustomHeaderStringRequest(this.body, Request.Method.POST, this.getUri(sessionId), mListener, this.getRetryListener(sessionId), headers);
    }
}
