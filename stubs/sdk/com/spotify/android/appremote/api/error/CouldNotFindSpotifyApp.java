/*
 * Stand-in for Spotify App Remote, which no registry serves: connection error, the Spotify app is not installed.
 */
package com.spotify.android.appremote.api.error;

public class CouldNotFindSpotifyApp extends Exception {
}
