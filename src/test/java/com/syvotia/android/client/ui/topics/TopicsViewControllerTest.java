package com.syvotia.android.client.ui.topics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;

import com.syvotia.android.client.AppSession;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.moments.MomentsActivityTest;
import com.syvotia.android.client.ui.share.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.syvotia.android.client.ShadowMimeBitmapFactory;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMimeBitmapFactory.class)
public class TopicsViewControllerTest {
    private static final String MAIL = "topics@example.com";

    private static TopicsContainerView find(View v) {
        if (v instanceof TopicsContainerView) return (TopicsContainerView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TopicsContainerView c = find(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    /** Turns on selection mode from the toolbar and taps the topic's bubble. */
    private static void select(AppSession app, String name) throws Exception {
        shadowOf(app.top()).clickMenuItem(R.id.selection_mode);
        app.run(200);
        TopicsContainerView topics = find(app.top().getWindow().getDecorView());
        TopicBubbleView bubble = null;
        for (TopicBubbleView b : topics.mBubbles) if (name.equals(b.mItem.mDisplayName)) bubble = b;
        assertNotNull("no bubble " + name, bubble);
        Rect r = new Rect();
        bubble.getHitRect(r);
        long t = SystemClock.uptimeMillis();
        topics.onSingleTapUp(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
        app.run(100);
    }

    private static String describe(AppSession app) {
        TopicsContainerView topics = find(app.top().getWindow().getDecorView());
        if (topics == null) return "no container in " + app.top();
        StringBuilder sb = new StringBuilder("sub=" + topics.mSubmenu + " children=" + topics.getChildCount());
        for (TopicBubbleView b : topics.mBubblesDiscover) sb.append(" D:").append(b.mItem.mDisplayName);
        for (TopicBubbleView b : topics.mBubblesSaved) sb.append(" S:").append(b.mItem.mDisplayName);
        return sb.toString();
    }

    private static boolean shows(AppSession app, String name) {
        TopicsContainerView topics = find(app.top().getWindow().getDecorView());
        if (topics == null || topics.mBubbles == null) return false;
        for (TopicBubbleView b : topics.mBubbles) if (name.equals(b.mItem.mDisplayName)) return true;
        return false;
    }

    /** A topic is renamed (updatetopic), shared (ShareActivity) and deleted (removetopic) from the Topics selection. */
    @Test
    public void topicIsRenamedSharedAndDeleted() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            AppSession app = AppSession.signedUp(MAIL);
            app.shareImage(null);
            assertTrue(app.until(() -> !darcy.dents(MAIL).isEmpty(), 20));
            MomentsActivityTest.createTopicFromFirstFeedRow(app, darcy, MAIL, "Red days");
            app.top().findViewById(R.id.main_menu_topics).performClick();
            app.run(300);
            ((TabLayout) app.top().findViewById(R.id.submenu_tabs)).getTabAt(1).select();
            assertTrue(describe(app), app.until(() -> shows(app, "Red days"), 10));

            select(app, "Red days");
            app.top().findViewById(R.id.topics_edit_button).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.topic_name)).setText("Blue days");
            dialog.findViewById(R.id.ok_click).performClick();
            assertTrue(app.until(() -> "Blue days".equals(darcy.topics(MAIL).get(0).get("displayName")), 10));
            assertTrue(app.until(() -> shows(app, "Blue days"), 10));

            select(app, "Blue days");
            app.top().findViewById(R.id.topics_share_button).performClick();
            assertTrue(app.until(() -> app.top() instanceof ShareActivity, 5));
            app.top().finish();
            app.until(() -> !(app.top() instanceof ShareActivity), 5);

            if (!app.top().findViewById(R.id.topics_delete_button).isShown() || app.top().findViewById(R.id.topics_delete_button).getAlpha() < 1)
                select(app, "Blue days");
            app.top().findViewById(R.id.topics_delete_button).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.ok_click).performClick();
            assertTrue(app.until(() -> darcy.topics(MAIL).isEmpty(), 10));
            assertEquals(0, darcy.topics(MAIL).size());
        } finally {
            darcy.stop();
        }
    }
}
