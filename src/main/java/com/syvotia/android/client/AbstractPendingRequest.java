package com.syvotia.android.client;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.ui.account.AccountCommon;

/**
 * A Darcy request that is built for the current Presley session token when it is queued. When the
 * server answers 404 "invalid session", a new sign-in is asked for and the request is built and
 * queued again once the session token has changed.
 */
public abstract class AbstractPendingRequest<T> implements PendingRequest<T> {

    /**
     * How often a request waiting for a new session checks the session token.
     */
    private static final long SIGN_IN_POLL_MILLIS = 200;
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    protected String[] presleyArguments;
    protected Response.Listener<T> mListener;
    protected Response.ErrorListener mErrorListener;

    public AbstractPendingRequest(Response.Listener<T> listener, Response.ErrorListener errorListener, String... presleyArguments) {
        mListener = listener;
        mErrorListener = errorListener;
        this.presleyArguments = presleyArguments;
    }

    public abstract String getUri(String session);

    public String getDarcyUrl() {
        return AccountCommon.getDarcyUrl();
    }

    @Override
    public void addToQueue() {
        String session = Presley.getSessionToken();
        PresleyQueue.getInstance().addToRequestQueue(buildRequest(session), this);
    }

    @Override
    public String[] getArguments() {
        return presleyArguments;
    }

    /**
     * Error listener for a request built for session. A 404 whose body reads "invalid session", in
     * any case, marks the session invalid and queues this request again after the next sign-in;
     * every other error goes to the error listener given at construction.
     */
    public Response.ErrorListener getRetryListener(final String session) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null &&
                        404 == error.networkResponse.statusCode &&
                        new String(error.networkResponse.data).equalsIgnoreCase("invalid session")) {
                    Presley.sessionIsInvalid(session);
                    addToQueueAfterSignIn(session);
                    return;
                }
                if (mErrorListener != null) {
                    mErrorListener.onErrorResponse(error);
                }
            }
        };
    }

    private void addToQueueAfterSignIn(final String invalidSession) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (invalidSession.equals(Presley.getSessionToken())) {
                    mHandler.postDelayed(this, SIGN_IN_POLL_MILLIS);
                } else {
                    addToQueue();
                }
            }
        }, SIGN_IN_POLL_MILLIS);
    }
}
