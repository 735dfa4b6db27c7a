package com.syvotia.android.client.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.syvotia.android.client.AppSession;
import com.syvotia.android.client.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.syvotia.android.client.ShadowMimeBitmapFactory;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMimeBitmapFactory.class)
public class MessageTest {

    /** Lifts the once-a-minute throttle left by earlier checks in this JVM. */
    private static void allowCheck() throws Exception {
        Field f = Message.class.getDeclaredField("mLastTimeCheckedForMessages");
        f.setAccessible(true);
        f.setLong(null, 0);
    }

    /**
     * An unread Darcy message is shown in the app's message dialog (messages GET) and marked read on
     * Darcy (markread); a push data message makes the service post a notification.
     */
    @Test
    public void inAppMessageIsShownAndMarkedReadAndPushBuildsANotification() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            AppSession app = AppSession.signedUp("messages@example.com");
            Message.postMessage("providerfailed", new JSONObject().put("displayName", "Dropbox"), 0);
            app.run(1000);
            Dialog before = ShadowDialog.getLatestDialog();
            allowCheck();
            Message.checkForMessages(app.top());
            assertTrue(app.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 10));
            Dialog shown = ShadowDialog.getLatestDialog();
            assertEquals("Dropbox is not syncing!", ((TextView) shown.findViewById(R.id.messagetitle)).getText().toString());

            Message[][] after = new Message[1][];
            app.run(1000);
            Message.getMessagesInOrder(ms -> after[0] = ms);
            assertTrue(app.until(() -> after[0] != null, 10));
            assertEquals(1, after[0].length);
            assertTrue("marked read on Darcy", after[0][0].isRead());

            NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
            String custom = new JSONObject().put("message_id", 4242).put("message_type", "providerfailed")
                    .put("username", "messages@example.com").put("parameters", new JSONObject().put("displayName", "Evernote")).toString();
            service.onMessageReceived(new RemoteMessage.Builder("darcy@fcm").addData("custom", custom).build());
            NotificationManager nm = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(app.until(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 10));
            List<Notification> all = shadowOf(nm).getAllNotifications();
            assertEquals("Errors", all.get(0).getChannelId());
            assertEquals("Syncing problem!", shadowOf(all.get(0)).getContentTitle().toString());

            // A second message gets its own notification, dated by its created_timestamp (seconds),
            // and tapping the first one still opens the first message.
            service.onMessageReceived(new RemoteMessage.Builder("darcy@fcm").addData("custom", new JSONObject(custom)
                    .put("message_id", 4243).put("created_timestamp", 1700000000L).toString()).build());
            assertTrue(app.until(() -> shadowOf(nm).getAllNotifications().size() == 2, 10));
            assertEquals(1700000000000L, shadowOf(nm).getNotification(512 + 4243).when);
            Intent opened = shadowOf(shadowOf(nm).getNotification(512 + 4242).contentIntent).getSavedIntent();
            assertEquals(4242, new JSONObject(opened.getStringExtra("custom")).getInt("message_id"));
        } finally {
            darcy.stop();
        }
    }
}
