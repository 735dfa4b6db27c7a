/*
 * Builds the URL that adds one tag to a single dent. getUri appends the command, the session id
 * and four entries of presleyArguments as path segments to the base URL.
 */
package com.syvotia.android.client.ui.tagging;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingPresleyStringRequest;

public class AddTagRequest extends PendingPresleyStringRequest
{
	public AddTagRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String[] arguments)
	{
		super(listener, errorListener, arguments);
	}

	@Override
	public String getUri(String session)
	{
		// Each appendPath call encodes its segment, so a tag value with a space or slash stays one
		// segment; presleyArguments must hold at least four entries.
		Uri.Builder builder = Uri.parse(getDarcyUrl()).buildUpon();

		builder = builder
			// command
			.appendPath("addtagtodent")
			// session id
			.appendPath(session)
			// dent identifier
			.appendPath(presleyArguments[0])
			// tag name
			.appendPath(presleyArguments[1])
			// tag value
			.appendPath(presleyArguments[2])
			// tag type
			.appendPath(presleyArguments[3]);

		return builder.build().toString();
	}
}
