/*
 * Stand-in for Spotify App Remote, which no registry serves: a track, by its URI.
 */
package com.spotify.protocol.types;

public class Track {
    public String uri;
}
