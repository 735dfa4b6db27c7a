package com.syvotia.android.client.spotify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syvotia.android.client.ui.ZynappActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpotifyRemoteSdkTest {

    /** Without the Spotify app, playing a track sends the user to Spotify's store page. */
    @Test
    public void playWithoutSpotifyOpensItsStorePage() {
        Robolectric.buildActivity(ZynappActivity.class).setup();   // the app screen it plays from
        SpotifyRemoteSdk.play("spotify:track:4uLU6hMCjMI75M1A2tKUQC");
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.spotify.music", store.getDataString());
    }
}
