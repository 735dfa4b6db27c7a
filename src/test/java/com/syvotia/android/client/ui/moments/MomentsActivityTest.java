package com.syvotia.android.client.ui.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.syvotia.android.client.AppSession;
import com.syvotia.android.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.syvotia.android.client.ShadowMimeBitmapFactory;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import darcy.DarcyStub;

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
}
