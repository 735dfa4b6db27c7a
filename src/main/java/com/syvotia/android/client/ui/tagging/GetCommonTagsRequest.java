/*
 * Builds the URL that fetches the common tags as a JSON array. Only the command and the session id
 * form the path, so getUri reads no arguments.
 */
package com.syvotia.android.client.ui.tagging;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonArrayRequest;

import org.json.JSONArray;

public class GetCommonTagsRequest extends PendingJsonArrayRequest
{

	public GetCommonTagsRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, String[] arguments)
	{
		super(listener, errorListener, arguments);
	}

	@Override
	public String getUri(String session)
	{
		Uri.Builder builder = Uri.parse(getDarcyUrl()).buildUpon();

		builder = builder
			// command
			.appendPath("getcommontags")
			// session id
			.appendPath(session);

		return builder.build().toString();
	}
}
