/*
 * Stand-in for Spotify App Remote, which no registry serves: connects to the Spotify app.
 */
package com.spotify.android.appremote.api;

import android.content.Context;

public interface Connector {
    interface ConnectionListener {
        void onConnected(SpotifyAppRemote spotifyAppRemote);

        void onFailure(Throwable throwable);
    }

    void connect(Context context, ConnectionParams params, ConnectionListener listener);

    void disconnect(SpotifyAppRemote spotifyAppRemote);
}
