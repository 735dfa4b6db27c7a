/*
 * Drives the Spotify app through the App Remote SDK, using static state shared by every caller:
 * one connection, the URI believed to be playing, whether on-demand playback is allowed, and two
 * song-change callbacks. connect reuses a live connection or opens a new one. On each new
 * connection it subscribes to player state, which keeps the playing URI current and notifies both
 * callbacks. play toggles pause on the current track, plays directly when on-demand playback is
 * allowed, and otherwise goes through playViaPlaylist. playViaPlaylist uses SpotifyWebApi to fill
 * a per-user playlist and then plays that playlist.
 */
package com.syvotia.android.client.spotify;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.syvotia.android.client.ui.ZynappActivity;
import com.spotify.android.appremote.api.ConnectionParams;
import com.spotify.android.appremote.api.Connector;
import com.spotify.android.appremote.api.SpotifyAppRemote;
import com.spotify.android.appremote.api.error.CouldNotFindSpotifyApp;
import com.spotify.android.appremote.api.error.NotLoggedInException;
import com.spotify.android.appremote.api.error.UserNotAuthorizedException;
import com.spotify.protocol.client.CallResult;
import com.spotify.protocol.client.Subscription;
import com.spotify.protocol.types.Capabilities;
import com.spotify.protocol.types.PlayerState;

public class SpotifyRemoteSdk {
    /**
     * Receives the new playing URI, or null when the tracked song was paused.
     */
    public interface NotifySongChanged {
        void songChanged(String songUri);
    }

    private static SpotifyAppRemote mSpotifyAppRemote;
    private static NotifySongChanged mSongChangedCallback, mSongChangedCallback2;
    /**
     * Written only by the player-state subscription; null means nothing is known to be playing.
     */
    private static String mCurrentPlayingUri;

    /**
     * Set from the account capabilities before any listener passed to connect sees a fresh
     * connection. It stays false until the first capabilities result arrives.
     */
    private static boolean mCanPlayOnDemand;

    public static void setSongChangedCallback(NotifySongChanged songChangedCallback) {
        mSongChangedCallback = songChangedCallback;
    }

    /**
     * Both callbacks are notified independently, so two separate observers can follow song changes
     * at once.
     */
    public static void setSecondarySongChangedCallback(NotifySongChanged songChangedCallback2) {
        mSongChangedCallback2 = songChangedCallback2;
    }

    /**
     * Plays the URIs as one playlist that is reused per user. Its id is stored in shared
     * preferences under "playlist:<userId>", for example "playlist:abc". The playlist is created
     * only on first use, and its tracks are replaced (not appended) with uris before playback
     * starts.
     */
    public static void playViaPlaylist(final String[] uris) {
        SpotifyRemoteSdk.connect(new Connector.ConnectionListener() {
            @Override
            public void onConnected(SpotifyAppRemote spotifyAppRemote) {
                SpotifyWebApi.getUserId(new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String userId) {
                        final String key = String.format("playlist:%s", userId);
                        String playlistId = ZynappActivity.getPrefs().getString(key, null);
                        final String existingPlaylistId = playlistId;
                        if (playlistId == null) {
                            SpotifyWebApi.createPlaylist("Zynapp", false, false, "played from Zynapp", new Response.Listener<String>() {
                                @Override
                                public void onResponse(final String playlistId) {
                                    // The new id is stored before tracks are added, so later calls
                                    // reuse this playlist even if adding the tracks fails.
                                    ZynappActivity.getPrefs().edit().putString(key, playlistId).apply();
                                    SpotifyWebApi.addTracksToPlaylist(playlistId, uris, true, new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            // Plays the playlist context URI, for example
                                            // spotify:user:abc:playlist:xyz, once the replace call
                                            // has answered. An error answer still reaches this
                                            // listener, as null, so playback starts either way.
                                            mSpotifyAppRemote.getPlayerApi().play(String.format("spotify:user:%s:playlist:%s", userId, playlistId));
                                        }
                                    });
                                }
                            });
                        } else {
                            SpotifyWebApi.addTracksToPlaylist(playlistId, uris, true, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    mSpotifyAppRemote.getPlayerApi().play(String.format("spotify:user:%s:playlist:%s", userId, existingPlaylistId));
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {

            }
        });
    }

    /**
     * Acts as a toggle: a URI equal to the one tracked as playing is paused, so a second call with
     * the same URI stops playback. Without on-demand rights, a single track is played through the
     * per-user playlist instead.
     */
    public static void play(final String uri) {
        connect(new Connector.ConnectionListener() {
            @Override
            public void onConnected(SpotifyAppRemote spotifyAppRemote) {
                if (uri.equals(mCurrentPlayingUri)) {
                    spotifyAppRemote.getPlayerApi().pause();
                } else if (mCanPlayOnDemand) {
                    spotifyAppRemote.getPlayerApi().play(uri);
                } else {
                    // playViaPlaylist calls connect again, which answers at once because the
                    // stored remote is connected.
                    playViaPlaylist(new String[] { uri });
                }
            }

            @Override
            public void onFailure(Throwable throwable) {

            }
        });
    }

    /**
     * The field is cleared even when the remote was already disconnected, so the next connect
     * always opens a new connection.
     */
    public static void disconnect() {
        if (mSpotifyAppRemote != null && mSpotifyAppRemote.isConnected()) {
            SpotifyAppRemote.CONNECTOR.disconnect(mSpotifyAppRemote);
        }
        mSpotifyAppRemote = null;
    }

    public static String getCurrentSongPlaying() {
        return mCurrentPlayingUri;
    }

    /**
     * Callers get onConnected immediately when the stored remote is connected. Otherwise they get
     * it only after both the connection and the capabilities call succeed. Connection failures are
     * handled by the onFailure below.
     */
    public static void connect(final Connector.ConnectionListener connectionListener) {
        if (mSpotifyAppRemote != null && mSpotifyAppRemote.isConnected()) {
            connectionListener.onConnected(mSpotifyAppRemote);
            return;
        }
        // showAuthView(false) keeps the SDK from showing its own authorization view. Logged-out or
        // unauthorized users are instead sent to the Spotify app by onFailure.
        ConnectionParams connectionParams = new ConnectionParams.Builder("YOUR_SPOTIFY_CLIENT_ID")
                .setRedirectUri("com.syvotia.android.client.production.v2://spotify")
                .showAuthView(false)
                .build();

        SpotifyAppRemote.CONNECTOR.connect(ZynappActivity.getInstance(), connectionParams, new Connector.ConnectionListener() {
            @Override
            public void onConnected(final SpotifyAppRemote spotifyAppRemote) {
                mSpotifyAppRemote = spotifyAppRemote;

                // The caller's listener runs from this callback, so mCanPlayOnDemand is already
                // set when play reads it.
                spotifyAppRemote.getUserApi().getCapabilities().setResultCallback(new CallResult.ResultCallback<Capabilities>() {
                    @Override
                    public void onResult(final Capabilities capabilities) {
                        mCanPlayOnDemand = capabilities.canPlayOnDemand;
                        connectionListener.onConnected(spotifyAppRemote);
                    }
                });

                // A subscription is made on every new connection. It keeps the shared playing URI
                // in step with the app, including changes made outside this code.
                spotifyAppRemote.getPlayerApi()
                .subscribeToPlayerState()
                        .setEventCallback(new Subscription.EventCallback<PlayerState>() {
                    @Override
                    public void onEvent(final PlayerState playerState) {
                        final String uri = playerState.track.uri;
                        // Events without a track URI are ignored, leaving the tracked state
                        // unchanged.
                        if (uri == null || uri.equals("")) {
                            return;
                        }

                        boolean dirty = false;
                        // A pause clears state only for the tracked song: with A tracked, pausing
                        // A sets null and notifies, while a paused event for B changes nothing. A
                        // playing event notifies only when its URI differs, so repeated events for
                        // the same track stay silent.
                        if (playerState.isPaused) {
                            if (uri.equals(mCurrentPlayingUri)) {
                                dirty = true;
                                mCurrentPlayingUri = null;
                            }
                        } else if (!uri.equals(mCurrentPlayingUri)) {
                            mCurrentPlayingUri = uri;
                            dirty = true;
                        }

                        if (dirty) {
                            if (mCurrentPlayingUri == null) {
                                Log.d("SPOTIFY_REMOTE", "pause");
                            } else {
                                Log.d("SPOTIFY_REMOTE", String.format("%s playing", mCurrentPlayingUri));
                            }
                            if (mSongChangedCallback != null) {
                                mSongChangedCallback.songChanged(mCurrentPlayingUri);
                            }
                            if (mSongChangedCallback2 != null) {
                                mSongChangedCallback2.songChanged(mCurrentPlayingUri);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A missing app opens its store listing, first through the market: scheme and, if
                // no activity handles that, through the web page.
                if (throwable instanceof CouldNotFindSpotifyApp) {
                    try {
                        ZynappActivity.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.spotify.music")));
                    } catch (ActivityNotFoundException anfe) {
                        ZynappActivity.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.spotify.music")));
                    }
                } else if (throwable instanceof NotLoggedInException || throwable instanceof UserNotAuthorizedException) {
                    // Logged-out or unauthorized users get the Spotify app launched; nothing
                    // happens if no launch intent exists for it.
                    Intent intent = ZynappActivity.getInstance().getPackageManager().getLaunchIntentForPackage("com.spotify.music");
                    if (intent != null) {
                        ZynappActivity.getInstance().startActivity(intent);
                    }
                } else {
                    // Any other failure shows its text in a long toast.
                    Toast.makeText(ZynappActivity.getInstance(), String.format("Oops! - %s - something went wrong!", throwable.toString()), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
