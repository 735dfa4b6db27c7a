/*
 * Stand-in for Twitter Kit, which no registry serves: holds the active session. There is none
 * here, since sign-in always fails.
 */
package com.twitter.sdk.android.core;

public class SessionManager {
    public TwitterSession getActiveSession() {
        return null;
    }
}
