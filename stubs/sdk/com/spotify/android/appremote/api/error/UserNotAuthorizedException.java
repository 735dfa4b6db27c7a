/*
 * Stand-in for Spotify App Remote, which no registry serves: connection error, the user has not authorized this app.
 */
package com.spotify.android.appremote.api.error;

public class UserNotAuthorizedException extends Exception {
}
