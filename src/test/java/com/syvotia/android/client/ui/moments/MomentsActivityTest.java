package com.syvotia.android.client.ui.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;

import com.syvotia.android.client.AppSession;
import com.syvotia.android.client.R;
import com.syvotia.android.client.foregroundprovider.DarcyHttpPostCaller;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.syvotia.android.client.ShadowMimeBitmapFactory;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

    /** J17: the feed selection's create icon opens Moments, whose Create Topic dialog stores a topic of the selection (createtopic). */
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

    /** J17: with Spotify connected at Darcy, Moments' Create Playlist makes a Spotify playlist of the selection's songs. */
    @Test
    public void selectedSongsBecomeASpotifyPlaylist() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        SpotifyStub spotify = SpotifyStub.start();
        try {
            SignedIn user = new SignedIn("songs@example.com");
            PQFActivity main = user.launch();
            post("credentials", "{\"uuid\":\"" + android.preference.PreferenceManager.getDefaultSharedPreferences(user.context).getString("user_id", "")
                    + "\",\"credential_type\":12,\"code\":\"c1\",\"token\":\"spotify-token\",\"redirect_uri\":\"com.syvotia.android.client.production.v2://spotify\"}");
            for (String track : new String[] {"4uLU6hMCjMI75M1A2tKUQC", "7GhIk7Il098yCjg4BQjzvb"}) {
                String played = "{\"track\":{\"uri\":\"spotify:track:" + track + "\",\"name\":\"Song " + track + "\"},\"played_at\":\"2026-12-01T20:00:00Z\"}";
                String reply = new DarcyHttpPostCaller("https://api.example:8443/Darcy/dent").post(new JSONObject().put("id", track).put("provider", "spotify")
                        .put("contentType", "application/x.listening.vnd.spotify.play-history-object")
                        .put("content", Base64.encodeToString(played.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)), user.context, null);
                assertTrue(reply, reply.contains("ok"));
            }

            MomentsActivity.startActivity(main, "{\"operation\":\"and\",\"conjuncts\":[]}", 2, 2);
            Intent[] next = new Intent[1];
            assertTrue(SignedIn.idleUntil(5, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
            MomentsActivity moments = Robolectric.buildActivity(MomentsActivity.class, next[0]).setup().get();
            moments.mMomentsView.createPlaylist();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.topic_name)).setText("Evening");
            dialog.findViewById(R.id.ok_click).performClick();
            assertTrue(SignedIn.idleUntil(20, () -> spotify.playlists("spotify-token").size() == 1 && spotify.playlists("spotify-token").get(0).tracks.size() == 2));
            SpotifyStub.Playlist playlist = spotify.playlists("spotify-token").get(0);
            assertEquals("Evening", playlist.name);
            assertEquals(Set.of("spotify:track:4uLU6hMCjMI75M1A2tKUQC", "spotify:track:7GhIk7Il098yCjg4BQjzvb"), Set.copyOf(playlist.tracks));
        } finally {
            spotify.stop();
            darcy.stop();
        }
    }

    private static void post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.example:8443/Darcy/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        assertEquals(200, c.getResponseCode());
    }
}
