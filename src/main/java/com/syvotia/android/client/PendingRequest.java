/*
 * Contract for requests rebuilt per session before queueing, plus the shared version header name.
 */
package com.syvotia.android.client;

import com.android.volley.Request;

public interface PendingRequest<T> {
    String X_PRESLEY_VERSION_HEADER = "X-Presley-Version";

    Request<T> buildRequest(String session);

    void addToQueue();

    String[] getArguments();
}
