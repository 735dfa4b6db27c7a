package com.syvotia.android.client.ui.wheelviewv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.SignedIn;
import com.syvotia.android.client.ui.feed.FeedViewController;
import com.syvotia.android.client.ui.feed.SmsHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    /** A long press on an SMS in the feed opens the action wheel for it; its SMS action writes to the sender, its send action offers the SMS to other apps. */
    @Test
    public void longPressOnAnSmsOpensTheWheelWhoseActionsReachItsSender() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            SignedIn user = new SignedIn("wheel@example.com");
            PQFActivity app = user.launch();
            user.uploadSms(21, System.currentTimeMillis() - 3600_000L, "+46701234567", "Call me back", true);
            app.switchViewController(PQFActivity.ViewControllerType.FEED, false);
            RecyclerView list = ((FeedViewController) PQFActivity.getCurrentViewController()).mRecyclerView;
            View[] sms = new View[1];
            assertTrue(SignedIn.idleUntil(20, () -> {
                for (int i = 0; i < list.getChildCount(); i++)
                    if (list.getChildViewHolder(list.getChildAt(i)) instanceof SmsHolder) sms[0] = list.getChildAt(i);
                return sms[0] != null;
            }));
            sms[0].findViewById(R.id.dent_preview_layout).performLongClick();
            assertTrue(SignedIn.idleUntil(10, () -> PQFActivity.getCurrentViewController() instanceof WheelViewController));

            View wheel = app.findViewById(android.R.id.content);
            View smsAction = wheel.findViewWithTag(R.drawable.wheel_view_action_sms);
            assertTrue(SignedIn.idleUntil(10, () -> smsAction.isShown()));
            smsAction.performClick();
            Intent write = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, write.getAction());
            assertEquals(Uri.parse("sms:+46701234567"), write.getData());

            wheel.findViewWithTag(R.drawable.wheel_view_action_send_button).performClick();
            Intent[] chooser = new Intent[1];
            assertTrue(SignedIn.idleUntil(20, () -> (chooser[0] = shadowOf(app).getNextStartedActivity()) != null));
            Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        } finally {
            darcy.stop();
        }
    }
}
