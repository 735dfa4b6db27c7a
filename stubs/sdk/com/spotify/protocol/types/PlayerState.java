/*
 * Stand-in for Spotify App Remote, which no registry serves: the player's current track and
 * whether it is paused.
 */
package com.spotify.protocol.types;

public class PlayerState {
    public Track track;
    public boolean isPaused;
}
