/*
 * Process-wide holder of eight Volley request queues, which it fills round-robin. Every request
 * added through it gets a shared retry policy (a 60000 ms timeout, one retry and a backoff
 * multiplier of 1.0) and has response caching turned off. cancelAll clears a tag from all eight
 * queues.
 */
package com.syvotia.android.client;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.syvotia.android.client.ui.ZynappActivity;

public class PresleyQueue implements RequestQueue.RequestFinishedListener<Object> {

    private static PresleyQueue mInstance;
    private RequestQueue[] mRequestQueue = new RequestQueue[8];
    int mRequestQueueIndex = -1;
    long mTimeLastRemoved;
    private DefaultRetryPolicy defaultRetryPolicy;

    /**
     * Creating the queues needs ZynappActivity.getInstance() to be non-null, so the first
     * getInstance call must come after that activity exists.
     */
    private PresleyQueue() {
        for (int i = 0; i < mRequestQueue.length; ++i) {
            mRequestQueue[i] = Volley.newRequestQueue(
                    ZynappActivity.getInstance().getApplication());
            mRequestQueue[i].addRequestFinishedListener(this);
        }

        defaultRetryPolicy = new DefaultRetryPolicy(60000, 1, 1.0f);


    }

    @Override
    public void onRequestFinished(Request<Object> request) {
    }

    public static synchronized PresleyQueue getInstance() {
        if (mInstance == null) {
            Log.d("NEWPRESLEY", "NEWPRESLEY");
            mInstance = new PresleyQueue();
        }
        return mInstance;
    }

    // Round-robin over the request queues.
    public RequestQueue getRequestQueue() {
        // The index starts at -1, so the first call returns queue 0 and the ninth call wraps back
        // to queue 0.
        mRequestQueueIndex = (mRequestQueueIndex + 1)%mRequestQueue.length;
        return mRequestQueue[mRequestQueueIndex];
    }

    public void cancelAll(Object tag) {
        for (RequestQueue q : mRequestQueue) {
            q.cancelAll(tag);
        }
    }

    public synchronized <T> void addToRequestQueue(Request<T> req) {
        req.setRetryPolicy(defaultRetryPolicy);
        req.setShouldCache(false);
        getRequestQueue().add(req);
    }

    public synchronized <T> void addToRequestQueue(Request<T> req, AbstractPendingRequest abPreq) {
        req.setRetryPolicy(defaultRetryPolicy);
        req.setShouldCache(false);
        getRequestQueue().add(req);
    }
}
