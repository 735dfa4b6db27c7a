/*
 * Handles incoming Firebase messages by first offering each one to the running app through a
 * package-local broadcast, and only showing a system notification if it is not claimed within five
 * seconds. Each message schedules a delayed runnable on mHandler and stores it in mRunnables under
 * its notification id. When the app answers with the received broadcast, the receiver looks up the
 * runnable by the same id and cancels it. onCreate registers that receiver and creates the handler
 * before messages are handled.
 */
package com.syvotia.android.client.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class NotificationService extends FirebaseMessagingService {

    NotificationBroadcastReceiver mReceiver;
    /**
     * Shared by onMessageReceived and the broadcast receiver, so every access is synchronized on
     * the map. A second message with the same id replaces the entry.
     */
    HashMap<Integer, Runnable> mRunnables = new HashMap<>();
    Handler mHandler;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        final Message m = new Message(remoteMessage.getData());

        // Forward message to the app through a broadcast
        Intent intent = new Intent("ZYNAPP_FOREGROUND_NOTIFICATION").setPackage(getPackageName());
        for(Map.Entry<String, String>entry: m.getData().entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        sendBroadcast(intent);

        // Pop up notification if the app isn't in foreground but update doesn't return
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Even after the delay, a notification is shown only if the message reports that
                // it should appear in the background.
                if(m.isMessageDisplayedInBackground(NotificationService.this)){
                    m.showNotification(NotificationService.this);
                }
            }
        };
        // The app has 5000 ms to reply with the received broadcast before this check runs.
        mHandler.postDelayed(r, 5000);
        synchronized (mRunnables) {
            mRunnables.put(m.getNotificationId(), r);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mReceiver = new NotificationBroadcastReceiver();
        IntentFilter filter = new IntentFilter("ZYNAPP_FOREGROUND_NOTIFICATION_RECEIVED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On TIRAMISU and later the receiver is registered as not exported, so broadcasts from
            // other apps do not reach it.
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }

        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mReceiver);
    }

    class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reply intent must carry the same notification id as the original message, or the
            // lookup finds a different runnable or none.
            Message m = new Message(intent);

            Runnable r;
            synchronized (mRunnables) {
                r = mRunnables.get(m.getNotificationId());
            }
            mHandler.removeCallbacks(r);
        }
    }
}
