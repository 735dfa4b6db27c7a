/*
 * Stand-in for Spotify App Remote, which no registry serves: what the user's account may do.
 */
package com.spotify.protocol.types;

public class Capabilities {
    public boolean canPlayOnDemand;
}
