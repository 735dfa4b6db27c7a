/*
 * Stand-in for Spotify App Remote, which no registry serves: the pending result of a call.
 */
package com.spotify.protocol.client;

public interface CallResult<T> {
    interface ResultCallback<T> {
        void onResult(T data);
    }

    void setResultCallback(ResultCallback<T> resultCallback);
}
