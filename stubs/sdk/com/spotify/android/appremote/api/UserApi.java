/*
 * Stand-in for Spotify App Remote, which no registry serves: the user's account.
 */
package com.spotify.android.appremote.api;

import com.spotify.protocol.client.CallResult;
import com.spotify.protocol.types.Capabilities;

public interface UserApi {
    CallResult<Capabilities> getCapabilities();
}
