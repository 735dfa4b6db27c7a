/*
 * Stand-in for Spotify App Remote, which no registry serves: the connection's parameters. The
 * connection always fails here, so nothing reads them.
 */
package com.spotify.android.appremote.api;

public class ConnectionParams {
    public static class Builder {
        public Builder(String clientId) {
        }

        public Builder setRedirectUri(String redirectUri) {
            return this;
        }

        public Builder showAuthView(boolean showAuthView) {
            return this;
        }

        public ConnectionParams build() {
            return new ConnectionParams();
        }
    }
}
