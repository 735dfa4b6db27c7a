/*
 * Builds the URL that adds one tag to several dents. getUri turns the session and four entries of
 * presleyArguments into path segments after the command.
 */
package com.syvotia.android.client.ui.tagging;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingPresleyStringRequest;

public class AddTagToMultipleDentRequest extends PendingPresleyStringRequest
{

	public AddTagToMultipleDentRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String[] arguments)
	{
		super(listener, errorListener, arguments);
	}

	@Override
	public String getUri(String session)
	{
		// Unlike the single-dent request, the arguments start with a period filter and carry no
		// tag type; EditTagFragment passes a group's period string and "-1" as the first two.
		Uri.Builder builder = Uri.parse(getDarcyUrl()).buildUpon();

		builder =
			builder
					// command
					.appendPath("addtagtodents")
					// session id
					.appendPath(session)
					// period filter
					.appendPath(presleyArguments[0])
					// dent identifier
					.appendPath(presleyArguments[1])
					// tag name
					.appendPath(presleyArguments[2])
					// tag value
					.appendPath(presleyArguments[3]);

		return builder.build().toString();
	}
}
