/*
 * Stand-in for Twitter Kit, which no registry serves: a session's OAuth token and secret.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public String token;
    public String secret;
}
