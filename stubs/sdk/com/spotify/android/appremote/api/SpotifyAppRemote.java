/*
 * Stand-in for Spotify App Remote, which no registry serves. The Spotify app can't be reached
 * here, so CONNECTOR.connect reports CouldNotFindSpotifyApp to onFailure and no remote is made.
 */
package com.spotify.android.appremote.api;

import android.content.Context;

import com.spotify.android.appremote.api.error.CouldNotFindSpotifyApp;

public abstract class SpotifyAppRemote {
    public static final Connector CONNECTOR = new Connector() {
        @Override
        public void connect(Context context, ConnectionParams params, ConnectionListener listener) {
            listener.onFailure(new CouldNotFindSpotifyApp());
        }

        @Override
        public void disconnect(SpotifyAppRemote spotifyAppRemote) {
        }
    };

    public abstract boolean isConnected();

    public abstract PlayerApi getPlayerApi();

    public abstract UserApi getUserApi();
}
