/*
 * Stand-in for Spotify App Remote, which no registry serves: a stream of events.
 */
package com.spotify.protocol.client;

public interface Subscription<T> {
    interface EventCallback<T> {
        void onEvent(T data);
    }

    void setEventCallback(EventCallback<T> eventCallback);
}
