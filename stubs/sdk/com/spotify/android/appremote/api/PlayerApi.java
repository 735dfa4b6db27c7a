/*
 * Stand-in for Spotify App Remote, which no registry serves: playback control.
 */
package com.spotify.android.appremote.api;

import com.spotify.protocol.client.Subscription;
import com.spotify.protocol.types.PlayerState;

public interface PlayerApi {
    void play(String uri);

    void pause();

    Subscription<PlayerState> subscribeToPlayerState();
}
