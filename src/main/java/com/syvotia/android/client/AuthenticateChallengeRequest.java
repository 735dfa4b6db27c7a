package com.syvotia.android.client;

import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Asks the server for the PIN challenge: GET authenticatechallenge/<session>. An empty reply means
 * no PIN is set. mIsRequesting is true from addToQueue() until the listener or error listener has
 * been called (a request waiting for a new session still counts as requesting).
 */
public class AuthenticateChallengeRequest {

    public boolean mIsRequesting;
    private final ChallengeRequest mRequest;

    public AuthenticateChallengeRequest(final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
        mRequest = new ChallengeRequest(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mIsRequesting = false;
                listener.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsRequesting = false;
                errorListener.onErrorResponse(error);
            }
        });
    }

    public AuthenticateChallengeRequest addToQueue() {
        mIsRequesting = true;
        mRequest.addToQueue();
        return this;
    }

    private static class ChallengeRequest extends PendingPresleyStringRequest {
        ChallengeRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(listener, errorListener, null);
        }

        @Override
        public String getUri(String session) {
            return Uri.parse(getDarcyUrl()).buildUpon()
                    .appendPath("authenticatechallenge")
                    .appendPath(session)
                    .build().toString();
        }
    }
}
