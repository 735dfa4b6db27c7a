package com.syvotia.android.client;

import android.net.Uri;

import com.android.volley.Response;

import org.json.JSONArray;

/**
 * Asks for search suggestions for the typed text: GET autocomplete/<session>/<text>. The reply is
 * an array of {"category", "name", "displayValue", "value", "tag"} objects.
 */
public class AutocompletionRequest extends PendingJsonArrayRequest {

    public AutocompletionRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, String[] presleyArguments) {
        super(listener, errorListener, presleyArguments);
    }

    @Override
    public String getUri(String session) {
        return Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("autocomplete")
                .appendPath(session)
                .appendPath(presleyArguments[0])
                .build().toString();
    }
}
