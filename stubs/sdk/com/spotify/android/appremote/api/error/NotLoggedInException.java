/*
 * Stand-in for Spotify App Remote, which no registry serves: connection error, no user is logged in to the Spotify app.
 */
package com.spotify.android.appremote.api.error;

public class NotLoggedInException extends Exception {
}
