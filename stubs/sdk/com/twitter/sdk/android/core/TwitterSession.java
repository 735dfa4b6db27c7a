/*
 * Stand-in for Twitter Kit, which no registry serves: a signed-in session. Never made here,
 * since sign-in always fails.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {
    private TwitterAuthToken authToken;

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }
}
