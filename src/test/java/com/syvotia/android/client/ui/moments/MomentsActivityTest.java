package com.syvotia.android.client.ui.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import com.syvotia.android.client.AppSession;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.SignedIn;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;
import com.spotify.sdk.android.auth.AuthorizationResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.syvotia.android.client.ShadowMimeBitmapFactory;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.Set;

import darcy.DarcyStub;
import spotify.SpotifyStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMimeBitmapFactory.class)
public class MomentsActivityTest {
    private static final String MAIL = "moments@example.com";

    /** Selects the first feed row, opens Moments from the create icon and creates a topic there; returns to the main screen. */
    public static void createTopicFromFirstFeedRow(AppSession app, DarcyStub darcy, String mail, String name) throws Exception {
        app.selectFirstFeedRow();
        app.top().findViewById(R.id.feed_select_create_icon).performClick();
        assertTrue(String.valueOf(app.top()), app.until(() -> app.top() instanceof MomentsActivity, 5));

        ((MomentsActivity) app.top()).mMomentsView.createTopic();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.topic_name)).setText(name);
        dialog.findViewById(R.id.ok_click).performClick();
        assertTrue(app.until(() -> !darcy.topics(mail).isEmpty(), 10));
        app.run(600);
        app.top().finish();
        assertTrue(app.until(() -> !(app.top() instanceof MomentsActivity), 5));
    }

    /** The feed selection's create icon opens Moments, whose Create Topic dialog stores a topic of the selection (createtopic). */
    @Test
    public void selectionBecomesASavedTopic() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            AppSession app = AppSession.signedUp(MAIL);
            app.shareImage(null);
            assertTrue(app.until(() -> !darcy.dents(MAIL).isEmpty(), 20));
            createTopicFromFirstFeedRow(app, darcy, MAIL, "Red days");
            List<Map<String, Object>> topics = darcy.topics(MAIL);
            assertEquals(1, topics.size());
            assertEquals("Red days", topics.get(0).get("displayName"));
            assertTrue(String.valueOf(topics.get(0)), String.valueOf(topics.get(0).get("categoryNames")).contains("Saved"));
            assertTrue(String.valueOf(topics.get(0)), String.valueOf(topics.get(0).get("queryFilter")).contains(String.valueOf(darcy.dents(MAIL).get(0).get("dentId"))));
        } finally {
            darcy.stop();
        }
    }

    /**
     * With Spotify connected in the App Center (its login answers a code), Moments' Create Playlist makes
     * a Spotify playlist of the selection's songs.
     */
    @Test
    public void selectedSongsBecomeASpotifyPlaylist() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        SpotifyStub spotify = SpotifyStub.start();
        try {
            SignedIn user = new SignedIn("songs@example.com");
            PQFActivity main = user.launch();
            ProviderSettingsActivity.startActivity(main, ProviderSettingsActivity.Mode.APPS_VIEW);
            ProviderSettingsActivity apps = Robolectric.buildActivity(ProviderSettingsActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            apps.addAccount("SPOTIFY", "Spotify", 33);   // the App Center's "Add new account" under Spotify
            ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
            assertTrue(SignedIn.idleUntil(5, () -> (started[0] = shadowOf(apps).getNextStartedActivityForResult()) != null && started[0].requestCode == 1138));
            Bundle login = new Bundle();   // Spotify's LoginActivity answers as its redirect came: with an authorization code
            login.putParcelable("response", AuthorizationResponse.fromUri(Uri.parse("com.syvotia.android.client.production.v2://spotify?code=c1")));
            shadowOf(apps).receiveResult(started[0].intent, Activity.RESULT_OK, new Intent().putExtra("EXTRA_AUTH_RESPONSE", login));
            assertTrue(SignedIn.idleUntil(10, () -> !darcy.providers(user.token).isEmpty()));
            String token = SignedIn.get("accesstoken/" + user.token + "/12");
            for (String track : new String[] {"4uLU6hMCjMI75M1A2tKUQC", "7GhIk7Il098yCjg4BQjzvb"}) {
                String played = "{\"track\":{\"uri\":\"spotify:track:" + track + "\",\"name\":\"Song " + track + "\"},\"played_at\":\"2026-12-01T20:00:00Z\"}";
                user.uploadSong(track, played);
            }

            MomentsActivity.startActivity(main, "{\"operation\":\"and\",\"conjuncts\":[]}", 2, 2);
            Intent[] next = new Intent[1];
            assertTrue(SignedIn.idleUntil(5, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
            MomentsActivity moments = Robolectric.buildActivity(MomentsActivity.class, next[0]).setup().get();
            moments.mMomentsView.createPlaylist();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.topic_name)).setText("Evening");
            dialog.findViewById(R.id.ok_click).performClick();
            assertTrue(SignedIn.idleUntil(20, () -> spotify.playlists(token).size() == 1 && spotify.playlists(token).get(0).tracks.size() == 2));
            SpotifyStub.Playlist playlist = spotify.playlists(token).get(0);
            assertEquals("Evening", playlist.name);
            assertEquals(Set.of("spotify:track:4uLU6hMCjMI75M1A2tKUQC", "spotify:track:7GhIk7Il098yCjg4BQjzvb"), Set.copyOf(playlist.tracks));
        } finally {
            spotify.stop();
            darcy.stop();
        }
    }
}
