/*
 * Groups two pending requests for the account preferences resource, both at the session-scoped
 * preferences URL. The getter reads the preferences as a JSON array through the shared JSON-array
 * base class. The setter posts a JSON array body with a version header through a custom string
 * request. Both pass the caller's results through anonymous listeners that forward them unchanged.
 */
package com.syvotia.android.client.preferences;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.AbstractPendingRequest;
import com.syvotia.android.client.CustomHeaderStringRequest;
import com.syvotia.android.client.PendingJsonArrayRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class Preferences {

    // This request is made to set the Account Preferences API
    public static class SetAccountPreferencesRequest extends AbstractPendingRequest<String> {

        /**
         * The JSON array sent as the POST body each time buildRequest runs.
         */
        JSONArray body;

        public SetAccountPreferencesRequest(JSONArray body, final Response.Listener<String> listener, final Response.ErrorListener error) {
            // Each of the caller's listeners is wrapped in a forwarder that passes the value
            // straight through.
            super(new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    listener.onResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error0) {
                    error.onErrorResponse(error0);
                }
            });
            this.body = body;
        }

        @Override
        public String getUri(String session) {
            // The same URL as the getter, so reading and writing address one path per session and
            // differ only by HTTP method.
            String uri = Uri.parse(getDarcyUrl()).buildUpon()
                    .appendPath("preferences")
                    .appendPath(session)
                    .build().toString();
            return uri;
        }

        @Override
        public Request<String> buildRequest(String session) {

            Map<String, String> headers = new HashMap<>();
            headers.put("X-Presley-Version", "13");

            // POST with X-Presley-Version 13; the success slot gets mListener and the error slot
            // gets the session's retry listener.
            return new CustomHeaderStringRequest(body, Request.Method.POST, getUri(session), mListener, getRetryListener(session), headers);
        }

    }

    // This request is made to get the Account Preferences API
    public static class GetAccountPreferencesRequest extends PendingJsonArrayRequest {

        public GetAccountPreferencesRequest(final Response.Listener<JSONArray> listener, final Response.ErrorListener error) {
            // Only the success listener is wrapped; the error listener goes to the base class as
            // given.
            super(new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    listener.onResponse(response);
                }
            }, error);

        }

        @Override
        public String getUri(String session) {
            String uri = Uri.parse(getDarcyUrl()).buildUpon()
                    .appendPath("preferences")
                    .appendPath(session)
                    .build().toString();
            return uri;
        }
    }

}
