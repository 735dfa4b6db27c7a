package com.syvotia.android.client.ui.topics;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.material.tabs.TabLayout;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.SignedIn;
import com.syvotia.android.client.ui.feed.FeedViewController;
import com.syvotia.android.client.ui.moments.CreateTopicRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
public class TopicsViewTest {

    /** A saved topic comes back from gettopics as a bubble; tapping it marks it explored and drills down to the feed. */
    @Test
    public void savedTopicShowsAsABubbleThatDrillsDownToTheFeed() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            SignedIn user = new SignedIn("topics@example.com");
            PQFActivity app = user.launch();
            user.uploadSms(3, System.currentTimeMillis() - 3600_000L, "+46700000001", "Dinner at eight", true);
            String[] created = new String[1];
            new CreateTopicRequest(r -> created[0] = r, e -> created[0] = "error " + e,
                    "{\"operation\":\"and\",\"conjuncts\":[{\"operation\":\"inCategories\",\"categories\":[\"message\"]}]}",
                    "Evenings", "", "Saved").addToQueue();
            assertTrue("topic not created", SignedIn.idleUntil(10, () -> created[0] != null) && !created[0].startsWith("error"));

            app.switchViewController(PQFActivity.ViewControllerType.TOPICS, false);
            TopicsContainerView bubbles = SignedIn.find(app.getWindow().getDecorView(), TopicsContainerView.class);
            ((TabLayout) app.mSubMenuTabs).getTabAt(1).select();    // "Saved"
            TopicBubbleView[] bubble = new TopicBubbleView[1];
            SignedIn.idleUntil(20, () -> {
                for (TopicBubbleView b : bubbles.mBubbles) if (SignedIn.text(b).contains("Evenings")) bubble[0] = b;
                return bubble[0] != null;
            });
            assertNotNull("no bubble for the topic", bubble[0]);

            Rect r = new Rect();
            bubble[0].getHitRect(r);
            long now = SystemClock.uptimeMillis();
            bubbles.onSingleTapUp(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
            assertTrue("not drilled down to the feed",
                    SignedIn.idleUntil(10, () -> PQFActivity.getCurrentViewController() instanceof FeedViewController));
            assertTrue(SignedIn.idleUntil(5, () -> {
                try { return SignedIn.get("gettopics/" + user.token + "/0/1024").contains("\"explored\""); } catch (Exception e) { return false; }
            }));
        } finally {
            darcy.stop();
        }
    }
}
