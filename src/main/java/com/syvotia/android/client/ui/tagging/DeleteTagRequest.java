/*
 * Builds the URL that removes one tag, given by dent identifier, tag name and tag value in
 * presleyArguments, from a dent, and keeps the built request in a public field.
 */
package com.syvotia.android.client.ui.tagging;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.syvotia.android.client.PendingPresleyStringRequest;

public class DeleteTagRequest extends PendingPresleyStringRequest
{

	public DeleteTagRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String[] presleyArguments)
	{
		super(listener, errorListener, presleyArguments);
	}

	@Override
	public String getUri(String session)
	{
		// Each appendPath call encodes its segment, so a location value sent as JSON text still
		// travels as one path segment.
		Uri.Builder builder = Uri.parse(getDarcyUrl()).buildUpon();

		builder = builder
			// command
			.appendPath("removetagfromdent")
			// session id
			.appendPath(session)
			// dent identifier
			.appendPath(presleyArguments[0])
			// tag name
			.appendPath(presleyArguments[1])
			// tag value
			.appendPath(presleyArguments[2]);

		return builder.build().toString();
	}

	/**
	 * Holds the request returned by the latest buildRequest call; it is null until that call has
	 * run.
	 */
	public Request<String> mRequest;

	@Override
	public Request<String> buildRequest(String session)
	{
		mRequest = super.buildRequest(session);

		return mRequest;
	}
}
