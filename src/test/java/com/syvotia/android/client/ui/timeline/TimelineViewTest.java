package com.syvotia.android.client.ui.timeline;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.SignedIn;
import com.syvotia.android.client.ui.feed.FeedViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
public class TimelineViewTest {

    /** An uploaded SMS becomes a message cluster on the time axis (querytimeclusters); tapping it drills down to the feed. */
    @Test
    public void timelineShowsAClusterThatDrillsDownToItsItems() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            SignedIn user = new SignedIn("timeline@example.com");
            PQFActivity app = user.launch();
            user.uploadSms(21, System.currentTimeMillis() - 2 * 3600_000L, "+46700000002", "Train is late", true);
            app.switchViewController(PQFActivity.ViewControllerType.TIMELINE, false);
            View screen = app.getWindow().getDecorView();
            TimelineV3View timeline = SignedIn.find(screen, TimelineV3View.class);
            ClusterView[] cluster = new ClusterView[1];
            SignedIn.idleUntil(20, () -> {
                SignedIn.drawn(screen);
                return (cluster[0] = SignedIn.find(timeline, ClusterView.class)) != null;
            });
            assertNotNull("no cluster on the timeline", cluster[0]);

            Rect r = new Rect();
            cluster[0].getHitRect(r);
            long now = SystemClock.uptimeMillis();
            timeline.onSingleTapUp(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
            assertTrue("not drilled down", SignedIn.idleUntil(10, () -> PQFActivity.getCurrentViewController() instanceof FeedViewController));
            FeedViewController feed = (FeedViewController) PQFActivity.getCurrentViewController();
            assertTrue(SignedIn.idleUntil(20, () -> SignedIn.text(feed.mRecyclerView).contains("Train is late")));
        } finally {
            darcy.stop();
        }
    }
}
