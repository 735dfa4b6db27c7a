/*
 * Models a server message whose JSON is kept as a string under the "custom" key of a string map,
 * built from push extras, an Intent or a JSON object from the server; every accessor parses that
 * JSON again. Static state holds the current unread messages keyed by message id. checkForMessages
 * fills that state through fromJSONArray, then showMessagesOrStorageDialog either opens the
 * storage dialog or shows in-app messages one at a time, and each dismissal opens the next. A
 * message counts as read once a local flag is set, and the server is told through queued mark-read
 * requests. showNotification builds the system notification, and the post methods ask the server
 * to create messages.
 */
package com.syvotia.android.client.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.uuid.impl.NameBasedGenerator;
import com.syvotia.android.client.BuildConfig;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.premium.Storage;
import com.syvotia.android.client.ui.Dialog;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.account.AccountCommon;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    /**
     * Wall-clock milliseconds of the last server fetch started by checkForMessages. It starts at
     * 0, so the first call always fetches.
     */
    static private long mLastTimeCheckedForMessages;
    /**
     * When true, shouldShowStorage asks for the storage dialog even if no storagelimit message is
     * pending, as long as an account exists.
     */
    private static boolean mShowStorage;
    /**
     * Messages keyed by getRawMessageId. checkForMessages replaces the whole map after each fetch,
     * while add inserts or overwrites single entries.
     */
    public static HashMap<Integer, Message> mMessages = new HashMap<Integer, Message>();
    /**
     * Set by markAsRead so that isRead reports true at once, before the server's read_timestamp
     * reflects the mark-read request.
     */
    private boolean mPendingMarkedAsRead;
    /**
     * String map whose "custom" entry holds the message JSON. Every getter parses this entry again
     * on each call.
     */
    private Map<String, String> data;

    /**
     * Constant names must match the server's message_type strings exactly, because getMessageType
     * resolves them with valueOf.
     */
    public enum Type {
        alldata,       // All your photos has been backed up to zynapp.
        storagelimit,  // You have reach your storage limit.
        newdata,       // A lot of data have been collected.
        newdatatoday,
        providerfailed, // Failed to access facebook / instagram / etc
        newdevice,
        activeproviderfailed,
        providerfailedmobile,
        mixpaneldynamic,
        /**
         * Must stay the last constant: fromJSONArray treats any ordinal at or above this one as an
         * unrecognised message.
         */
        unknown
    }

    /**
     * A message whose id cannot be read is stored under -1, so two such messages overwrite each
     * other.
     */
    public static void add(Message m) {
        mMessages.put(m.getRawMessageId(), m);
    }

    public Message(Intent intent) {
        data = getDataFromIntent(intent);
    }

    public Message(Map<String, String> data) {
        this.data = data;
    }

    /**
     * Copies only String-valued extras, so the string extras that showNotification puts on its
     * intent come back here and let a Message be rebuilt from that intent.
     */
    static Map<String, String> getDataFromIntent(Intent intent) {
        HashMap<String, String> data = new HashMap<>();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) data.put(key, (String) value);
            }
        }
        return data;
    }

    /**
     * Expects a list of ids with a leading comma, such as ",7,9". The substring call strips that
     * comma and sends "7,9" in a single mark-read request, and an empty string sends nothing.
     */
    private static void deleteMessages(String messagesToDelete) {
        if (messagesToDelete.length() == 0)
            return;
        MessagesMarkRead markReadRequest = new MessagesMarkRead(new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
                Log.d("here", "here");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("here", "here");
            }
        },
                messagesToDelete.substring(1)
        );
        markReadRequest.addToQueue();
    }

    /**
     * Builds the new message map from a server array and skips entries that already carry a read
     * timestamp. Any entry whose type is unknown and still unread is collected for one mark-read
     * request instead of being kept.
     */
    static HashMap<Integer, Message> fromJSONArray(Context context, JSONArray jsonMessages) {
        HashMap<Integer, Message> messages = new HashMap<>();
        String messagesToDelete = "";
        for (int i = 0; i < jsonMessages.length(); i++) {
            Message m = new Message(jsonMessages.optJSONObject(i));
            if (m.isRead())
                continue;

            // Compares against the copy kept from the previous fetch. If that copy was read
            // locally, delete marks the fresh copy read too, so it is stored below as read and is
            // not shown again.
            Message n = mMessages.get(m.getRawMessageId());
            if (n != null && n.isRead()) {
                m.delete(context);
            }

            if (m.getMessageType().ordinal() >= Type.unknown.ordinal() && !m.isRead()) {
                // Builds a comma-prefixed id list. For example, unknown messages 7 and 9 give
                // ",7,9", which deleteMessages sends as "7,9".
                messagesToDelete += String.format(",%d", m.getRawMessageId());
            } else {
                messages.put(m.getRawMessageId(), m);
            }
        }
        deleteMessages(messagesToDelete);
        return messages;
    }

    /**
     * Wraps a server JSON object in the same "custom"-keyed shape as push data, so every getter
     * works the same way for both sources.
     */
    Message(JSONObject d) {
        data = new HashMap<>();
        data.put("custom", d.toString());
    }

    /**
     * Shows one message in the custom in-app dialog. Both cancelling the dialog and tapping its
     * root view call showMessages, which opens the next unread foreground message.
     */
    public void displayInApp(final Context context) {
        String title = getMessageTitleForeground();
        String body = getMessageBodyForeground();

        final Dialog d = new Dialog(context, R.layout.in_app_notify, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        d.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
                Message.showMessages(context);
            }
        });
        d.findViewById(R.id.dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.getDialog().cancel();
                Message.showMessages(context);
            }
        });

        if (BuildConfig.NOTIFICATION_DEBUG) {
            d.findViewById(R.id.messagedebug).setVisibility(View.VISIBLE);
            TextView details = (TextView) d.findViewById(R.id.messagedetails);
            // The created timestamp is in seconds, and Date needs milliseconds. For example, 1000
            // becomes 1000000.
            long ts = getCreatedTimestamp() * 1000;
            Date date = new Date(ts);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd, hh:mma");
            String dateFormatted = sdf.format(date);
            details.setText(String.format("id:%d, created:%s", getRawMessageId(), dateFormatted));
        }
        ((TextView)d.findViewById(R.id.emoji)).setText(getEmojiForeground());
        ((TextView)d.findViewById(R.id.messagetitle)).setText(title);
        ((TextView)d.findViewById(R.id.messagebody)).setText(body);
        d.show();
    }

    /**
     * useWhiteIcon is fixed at true, so the mipmap notification icon is returned.
     */
    private static int getNotificationIcon() {
        boolean useWhiteIcon = true;
        return useWhiteIcon ? R.mipmap.ic_skylight_notification : R.drawable.zynapp_logo;
    }

    /**
     * The channel id equals its display name, so each of the three names ("Information", "Errors",
     * "Warnings") maps to one channel.
     */
    String getChannelId() {
        return getChannelDescription();
    }

    String getChannelDescription() {
        // Only providerfailed and storagelimit get their own channels. All other types, including
        // unknown, share "Information".
        switch (getMessageType()) {
            default:
                return "Information";
            case providerfailed:
                return "Errors";
            case storagelimit:
                return "Warnings";
        }
    }

    /**
     * Posts a system notification whose id comes from getNotificationId, so posting the same
     * message again replaces the old notification. Tapping it opens PQFActivity with the message's
     * data as extras.
     */
    Notification showNotification(Context context) {
        int message_id = getNotificationId();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, PQFActivity.class);
        intent.setAction("notification");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The type name is added next to the raw data, and every data entry is copied as a string
        // extra, so the activity can rebuild the message through Message(Intent).
        intent.putExtra("notification_type", getMessageType().name());
        for (HashMap.Entry<String, String> entry : getData().entrySet())
        {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // The notification id as request code gives each message its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces its extras, so the activity receives the extras of the
        // most recent call for that message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, message_id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = getMessageTitleBackground();
        String body = getMessageBodyBackground();

        // The notification is tied to the account named in the message. If that name differs from
        // the logged-in name, including when the stored name is null, a generic prompt to log in
        // to that account replaces the real text.
        String loggedInAccount = AccountCommon.getUserData(context, "name");
        if (!getMessageUserName().equals(loggedInAccount)) {
            title = "New Notification";
            body = String.format("Log in to %s to see your new notification", getMessageUserName());
        }

        Notification notification;
        // From Android O a notification must name a channel. The channel is created with high
        // importance and no vibration or lights before the builder refers to it by id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getChannelDescription();
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(getChannelId(), name, importance);
            mChannel.enableVibration(false);
            mChannel.enableLights(false);
            mChannel.setVibrationPattern(new long[]{0});
            notificationManager.createNotificationChannel(mChannel);

            // setWhen takes milliseconds, while the created timestamp is in seconds, hence the
            // factor of 1000.
            notification = new Notification.Builder(context, getChannelId())
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSubText(getMessageUserName())
                    .setWhen(getCreatedTimestamp() * 1000)
                    .setShowWhen(true)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(getNotificationIcon())
                    .setColor(0xFFD02C5D)
                    .build();
        } else {
            notification = new Notification.Builder(context)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSubText(getMessageUserName())
                    .setWhen(getCreatedTimestamp() * 1000)
                    .setShowWhen(true)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(getNotificationIcon())
                    .build();
        }
        notificationManager.notify(message_id, notification);
        Mixpanel.trackNotification(context, this, true, false);
        return notification;
    }

    /**
     * Cancels by the same id that showNotification used, so it removes only this message's
     * notification.
     */
    void hideNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(getNotificationId());
    }


    /**
     * Fetches all messages and passes them to the listener sorted by created_timestamp, newest
     * first. An empty response or a network error never calls the listener.
     */
    public static void getMessagesInOrder(final Response.Listener<Message[]> listener) {
        MessagesGet messageGet = new MessagesGet(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                if (response.length() == 0)
                    return;

                JSONObject[] messages = new JSONObject[response.length()];
                for (int i = 0; i < response.length(); i++) {
                    messages[i] = response.optJSONObject(i);
                }
                // Newest first
                Arrays.sort(messages, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject m1, JSONObject m2) {
                        long ts1 = m1.optLong("created_timestamp");
                        long ts2 = m2.optLong("created_timestamp");
                        return (int)(ts2 - ts1);
                    }
                });

                Message[] ms = new Message[response.length()];
                for (int i = 0; i < response.length(); i++) {
                    ms[i] = new Message(messages[i]);
                }

                listener.onResponse(ms);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
            }
        });
        messageGet.addToQueue();
    }

    /**
     * Throttled fetch: within 60000 ms of the last attempt it returns at once. The timestamp is
     * stored before the request is queued, so a failed request also blocks retries for a minute.
     */
    public static void checkForMessages(final Context context) {
        long now = System.currentTimeMillis();
        // Check at most once a minute
        if (now < mLastTimeCheckedForMessages + 60 * 1000)
            return;
        mLastTimeCheckedForMessages = now;

        MessagesGet messageGet = new MessagesGet(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Replaces the shared map as a whole, so messages absent from this response, or
                // read on the server, drop out of it.
                mMessages = Message.fromJSONArray(context, response);
                Message.showMessagesOrStorageDialog(context);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
            }
        });
        messageGet.addToQueue();
    }

    /**
     * Sends one request asking the server to create a message with these fields. A JSONException
     * while building the body is ignored, and the request is sent with whatever fields were
     * already set.
     */
    public static void postMessage(String messageType, JSONObject params, int delay) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("message_type", messageType);
            properties.put("parameters", params);
            properties.put("delay", delay);
        } catch (JSONException e) {
        }
        MessagesPost messagePost = new MessagesPost(new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
                Log.d("here", "here");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("here", "here");
            }
        },
        properties);
        messagePost.addToQueue();
    }

    /**
     * Requests a providerfailed message for the photos permission that carries the given title and
     * body, using delay 10.
     */
    public static void postPermissionMessage(String title, String body) {
        JSONObject params = new JSONObject();
        try {
            params.put("permission", "photos");
            params.put("title", title);
            params.put("body", body);
        } catch (JSONException e) {
        }
        postMessage("providerfailed", params, 10);
    }

    public static void postStorageMessage() {
        JSONObject params = new JSONObject();
        postMessage("storagelimit", params, 10);
    }

    public static void postNewDeviceMessage() {
        JSONObject params = new JSONObject();
        postMessage("newdevice", params, 10);
    }

    Map<String, String> getData() {
        return data;
    }

    /**
     * Returns 0 when the JSON has no message_id (optInt's default) and -1 when parsing the
     * "custom" entry throws.
     */
    public int getRawMessageId() {
        try {
            JSONObject message = new JSONObject(data.get("custom"));
            return message.optInt("message_id");
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Offsets the message id by 512. For example, message 3 gets notification id 515, and a JSON
     * without message_id gets 512. -1 is returned when parsing throws.
     */
    int getNotificationId() {
        try {
            JSONObject message = new JSONObject(data.get("custom"));
            return 512 + message.optInt("message_id");
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A message is read if it was marked locally or if its JSON has a nonzero read_timestamp. A
     * missing timestamp reads as 0, which means unread.
     */
    public boolean isRead() {
        if (mPendingMarkedAsRead)
            return true;
        try {
            JSONObject message = new JSONObject(data.get("custom"));
            Long read_timestamp = message.optLong("read_timestamp");
            return read_timestamp != 0;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Falls back to the current time, in seconds like created_timestamp, when created_timestamp
     * is missing, zero or unparseable.
     */
    long getCreatedTimestamp() {
        try {
            JSONObject message = new JSONObject(data.get("custom"));
            long temp = message.optLong("created_timestamp");
            if ( temp == 0) {
                temp = System.currentTimeMillis() / 1000;
            }
            return temp;
        } catch (Exception e) {
            return System.currentTimeMillis() / 1000;
        }
    }

    /**
     * Returns an empty string when the username is missing or the JSON cannot be parsed.
     */
    String getMessageUserName() {
        try {
            JSONObject message = new JSONObject(data.get("custom"));
            return message.optString("username");
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * optJSONObject returns null when "parameters" is absent. The empty object is returned only
     * when parsing the "custom" entry throws.
     */
    JSONObject getParams() {
        JSONObject empty = new JSONObject();
        try {
            JSONObject message = new JSONObject(data.get("custom"));
            return message.optJSONObject("parameters");
        } catch (Exception e) {
        }
        return empty;
    }

    /**
     * Returns null for every type other than the three provider types. providerfailed reads
     * "displayName", while the other two read "provider_type".
     */
    public String getProviderName() {
        switch (getMessageType()) {
            case providerfailed:
                return DarcyUtils.optString(getParams(), "displayName");
            case activeproviderfailed:
            case providerfailedmobile:
                return DarcyUtils.optString(getParams(), "provider_type");
        }
        return null;
    }

    public void markAsRead() {
        mPendingMarkedAsRead = true;
    }

    /**
     * Marks the message read locally, removes its system notification, then queues a mark-read
     * request for its single id.
     */
    public void delete(Context context) {
        markAsRead();
        hideNotification(context);
        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("here", "here");
            }
        };
        Response.ErrorListener failListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("here", "there");
            }
        };

        MessagesMarkRead markRead = new MessagesMarkRead(successListener, failListener, String.format("%d", getRawMessageId()));
        markRead.addToQueue();
    }

    /**
     * Marks every stored message of the given type read locally and sends all their ids in one
     * comma-joined request.
     */
    public static void markasReadAll(Type type) {
        String messagesToDelete = "";
        for (Message message : Message.mMessages.values()) {
            if (message.getMessageType() == type) {
                messagesToDelete += String.format(",%d", message.getRawMessageId());
                message.markAsRead();
            }
        }
        deleteMessages(messagesToDelete);
    }

    public static void setShowStorage(boolean showStorage) {
        mShowStorage = showStorage;
    }

    public void queueInApp(Context c) {
    }

    /**
     * The storage dialog takes priority. In-app messages are shown only when it is not needed.
     */
    public static void showMessagesOrStorageDialog(Context context) {
        if (shouldShowStorage()){
            Storage.showDialog(context);
        } else {
            showMessages(context);
        }
    }

    /**
     * Shows at most one dialog per call: the first unread foreground message found in the map's
     * iteration order, which is not defined. It is deleted before display, so the next call, made
     * when the dialog closes, moves on to another message.
     */
    public static void showMessages(Context context) {
        for (Message m : mMessages.values()) {
            if (m.isMessageDisplayedInForeground(context) && !m.isRead()) {
                m.delete(context);
                m.displayInApp(context);
                return;
            }
        }
    }

    /**
     * Without an account the answer is always false. Otherwise it is true when the flag is set or
     * any stored storagelimit message is unread.
     */
    public static boolean shouldShowStorage() {
        if (AccountCommon.getAccount() == null)
            return false;

        if (mShowStorage)
            return true;

        for (Message m : mMessages.values()) {
            if (m.getMessageType() == Type.storagelimit && !m.isRead())
                return true;
        }
        return false;
    }

    /**
     * A missing message_type reads as "", and valueOf rejects both that and unmatched names. Both
     * cases, like parse failures, end in unknown.
     */
    public Type getMessageType() {
        try {
            JSONObject message = new JSONObject(data.get("custom"));
            String messageType = message.optString("message_type");
            Type ret = Type.valueOf(messageType);
            return ret;
        } catch (Exception e) {
            return Type.unknown;
        }
    }

    /**
     * Types without a case, such as unknown, return "unknown:" followed by the type name, for
     * example "unknown:unknown".
     */
    public String getMixpanelName() {
        switch (getMessageType()) {
            default:
                return String.format("unknown:%s", getMessageType().name());
            case storagelimit:
                return "maxedout";
            case providerfailed:
            case activeproviderfailed:
                return "provider disabled";
            case providerfailedmobile:
                return "mobile upload disabled";
            case alldata:
                return "backlog complete";
            case newdata:
                return "new data";
            case newdatatoday:
                return "new data today";
            case mixpaneldynamic:
                return DarcyUtils.optString(getParams(), "name");
            case newdevice:
                return "new device";
        }
    }

    public String getMixpanelType() {
        switch (getMessageType()) {
            default:
                return "unknown";
            case storagelimit:
                return "alert";
            case providerfailed:
                return "alert";
            case activeproviderfailed:
                return "alert";
            case providerfailedmobile:
                return "alert";
            case alldata:
                return "info";
            case newdata:
                return "info";
            case newdatatoday:
                return "info";
            case mixpaneldynamic:
                return "info";
            case newdevice:
                return "alert";
        }
    }

    /**
     * Text for the system notification. mixpaneldynamic takes its title from the "title"
     * parameter, and unknown types return "unknown".
     */
    String getMessageTitleBackground() {
        switch (getMessageType()) {
            default:
                return "unknown";
            case storagelimit:
                return "You have reached your 6GB limit!";
            case providerfailed:
                return "Syncing problem!";
            case activeproviderfailed:
                return "Syncing problem!";
            case providerfailedmobile:
                return "Photos are not being backed up";
            case alldata:
                return "Your content is in place!";
            case newdata:
                return "You have a lot of new content to discover";
            case newdatatoday:
                return "";
            case mixpaneldynamic:
                return DarcyUtils.optString(getParams(), "title");
            case newdevice:
                return "New device detected";
        }
    }

    String getMessageBodyBackground() {
        switch (getMessageType()) {
            default:
                return "unknown";
            case storagelimit:
                return "Your new content will start replacing your old. Open Zynapp to learn more.";
            case providerfailed:
                return String.format("Zynapp can no longer access %s!", getProviderName());
            case activeproviderfailed:
                return String.format("Zynapp can no longer access %s!", getProviderName());
            case providerfailedmobile:
                return "Zynapp is not allowed to upload photos unless your phone is on wifi, click here to give Zynapp permission to use your mobile data.";
            case alldata:
                // A missing count parameter reads as 0, giving "0 items have been collected...".
                return String.format("%d items have been collected. Start exploring them in Zynapp.", getParams().optInt("count"));
            case newdata:
                JSONObject counters = getParams().optJSONObject("counters");
                Iterator<String> iter = counters.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        Object value = counters.get(key);
                        int val = (int)value;
                    } catch (JSONException e) {
                        // Something went wrong!
                    }
                }
                return "";
            case newdatatoday:
                return "";
            case mixpaneldynamic:
                return DarcyUtils.optString(getParams(), "message");
            case newdevice:
                return "Heads up! Someone just logged in to your Zynapp account from a new device. If it was you, don’t worry, " +
                        "if it was not you, contact support@helpdesk.example";
        }
    }

    /**
     * Title for the in-app dialog. The provider types put the provider name into the sentence, so
     * when that name is missing the literal "null" appears.
     */
    public String getMessageTitleForeground() {
        switch (getMessageType()) {
            default:
                return "unknown";
            case storagelimit:
                return "";
            case providerfailed:
                return String.format("%s is not syncing!", getProviderName());
            case activeproviderfailed:
                return String.format("%s are not syncing!", getProviderName());
            case providerfailedmobile:
                return "Mobile upload disabled";
            case alldata:
                return "Your content is in place!";
            case newdata:
                return "While you were away";
            case newdatatoday:
                return "";
            case mixpaneldynamic:
                return "info";
            case newdevice:
                return "New device detected";
        }
    }

    public String getMessageBodyForeground() {
        switch (getMessageType()) {
            default:
                return "unknown";
            case storagelimit:
                return "alert";
            case providerfailed:
                return "Go to Apps in the left menu to solve it.";
            case activeproviderfailed:
                return "Go to Apps in the left menu to solve it.";
            case providerfailedmobile:
                return "Zynapp cannot backup your photos, go to settings in the left menu to upload photos even without wifi.";
            case alldata:
                return String.format("%d items have been collected.", getParams().optInt("count"));
            case newdata:
                return getNewDataMessage();
            case newdatatoday:
                return "info";
            case mixpaneldynamic:
                return "info";
            case newdevice:
                return "Heads up! Someone just logged in to your Zynapp account from a new device. If it was you, don’t worry, " +
                        "if it was not you, contact support@helpdesk.example";
        }
    }

    /**
     * One entry of the newdata "counters" parameter: an item name and how many were collected,
     * turned into words for the summary sentence.
     */
    class CounterEntry {
        String name;
        int count;

        CounterEntry(String str, int x) {
            name = str;
            count = x;
        }

        /**
         * Spells out counts 0 to 9 as words and writes larger counts as digits. For example, 3
         * gives "three" and 12 gives "12".
         */
        String getCount() {
            switch (count) {
                case 0:
                    return "zero";
                case 1:
                    return "one";
                case 2:
                    return "two";
                case 3:
                    return "three";
                case 4:
                    return "four";
                case 5:
                    return "five";
                case 6:
                    return "six";
                case 7:
                    return "seven";
                case 8:
                    return "eight";
                case 9:
                    return "nine";
            }
            return String.format("%d", count);
        }

        /**
         * Adds a plural "s" only when the count is above 1, so both 0 and 1 keep the singular
         * name.
         */
        String getName() {
            return String.format("%s%s", name, count > 1 ? "s" : "");
        }
    }

    /**
     * Builds a sentence from the counters parameter, sorted by count with the largest first, and
     * capitalises its first letter. For example, {"photo":3,"video":1} gives "Three photos and one
     * video were collected".
     */
    String getNewDataMessage() {
        JSONObject counters = getParams().optJSONObject("counters");
        ArrayList<CounterEntry> counter = new ArrayList<>();
        Iterator<String> iter = counters.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                Object value = counters.get(key);
                // The cast needs an Integer value. Entries whose value throws JSONException on get
                // are skipped.
                int val = (int)value;
                counter.add(new CounterEntry(key, val));
            } catch (JSONException e) {
                // Something went wrong!
            }
        }
        CounterEntry[] def = new CounterEntry[0];
        CounterEntry[] counterArray = counter.toArray(def);
        // Largest counts first
        Arrays.sort(counterArray, new Comparator<CounterEntry>() {
            @Override
            public int compare(CounterEntry o1, CounterEntry o2) {
                return o2.count - o1.count;
            }
        });

        // No counters at all gives a fixed sentence instead of an empty list.
        if (counterArray.length == 0)
            return "Nothing was collected!";

        if (counterArray.length == 1) {
            CounterEntry entry = counterArray[0];
            // With one entry, the verb agrees with the count. {"photo":1} gives "One photo was
            // collected".
            String message = String.format("%s %s %s collected", entry.getCount(), entry.getName(), entry.count > 1 ? "were" : "was");
            return message.substring(0, 1).toUpperCase() + message.substring(1);
        }
        if (counterArray.length == 2) {
            CounterEntry entry1 = counterArray[0];
            CounterEntry entry2 = counterArray[1];
            String message = String.format("%s %s and %s %s were collected", entry1.getCount(), entry1.getName(), entry2.getCount(), entry2.getName());
            return message.substring(0, 1).toUpperCase() + message.substring(1);
        }

        String message = "";
        // With three or more entries, all but the last two are joined with commas before the
        // closing "and". For example, {"photo":12,"video":2,"post":1} gives "12 photos, two videos
        // and one post were collected".
        for (int i = 0; i < counterArray.length - 2; i++) {
            CounterEntry entry = counterArray[i];
            message += String.format("%s %s, ", entry.getCount(), entry.getName());
        }
        CounterEntry entry1 = counterArray[counterArray.length - 2];
        CounterEntry entry2 = counterArray[counterArray.length - 1];
        message += String.format("%s %s and %s %s were collected", entry1.getCount(), entry1.getName(), entry2.getCount(), entry2.getName());
        return message.substring(0, 1).toUpperCase() + message.substring(1);
    }

    /**
     * Provider, new-device and data types get their own symbols. All other types fall back to the
     * default symbol.
     */
    String getEmojiForeground() {
        switch (getMessageType()) {
            default:
                return "\uD83D\uDE42";
            case providerfailed:
            case activeproviderfailed:
            case providerfailedmobile:
            case newdevice:
                return "\u26A0\uFE0F";
            case alldata:
            case newdata:
                return "\uD83C\uDF89";
        }
    }

    /**
     * Chooses which types showMessages may open as in-app dialogs. storagelimit is excluded here
     * because the storage dialog handles it.
     */
    boolean isMessageDisplayedInForeground(Context context) {
        switch (getMessageType()) {
            default:
                return false;
            case providerfailed:
                return true;
            case activeproviderfailed:
                return true;
            case providerfailedmobile:
                return true;
            case alldata:
                return true;
            case newdata:
                return true;
            case mixpaneldynamic:
                return false;
            case newdevice: {
                // Only shown on devices other than the one that logged in
                String originator_token = DarcyUtils.optString(getParams(), "originator_token");
                // A newdevice message is hidden when it has no originator token or when the token
                // matches this device, so only the other devices of the account see it.
                if (originator_token == null || originator_token.equals("") || originator_token.equals(getUniqueTokenForDevice(context))) {
                    return false;
                }
                return true;
            }
            case storagelimit:
                return false;
            case newdatatoday:
                return false;
        }
    }

    /**
     * Differs from the foreground rules in allowing mixpaneldynamic and storagelimit.
     */
    boolean isMessageDisplayedInBackground(Context context) {
        switch (getMessageType()) {
            default:
                return false;
            case providerfailed:
                return true;
            case activeproviderfailed:
                return true;
            case providerfailedmobile:
                return true;
            case alldata:
                return true;
            case newdata:
                return true;
            case mixpaneldynamic:
                return true;
            case newdevice: {
                // Only shown on devices other than the one that logged in
                String originator_token = DarcyUtils.optString(getParams(), "originator_token");
                if (originator_token == null || originator_token.equals("") || originator_token.equals(getUniqueTokenForDevice(context))) {
                    return false;
                }
                return true;
            }
            case storagelimit:
                return true;
            case newdatatoday:
                return false;
        }
    }

    /**
     * Builds a stable per-device token: a name-based UUID hashed with SHA-1 in the DNS namespace
     * from ANDROID_ID plus a fixed suffix. The same device always gives the same string, which the
     * newdevice checks compare against originator_token.
     */
    public static String getUniqueTokenForDevice(Context context) {
        String android_id_full = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        UUID guid = null;
        try {
            NameBasedGenerator nameBased = new NameBasedGenerator(NameBasedGenerator
                    .NAMESPACE_DNS, MessageDigest.getInstance("SHA-1"), null);
            guid = nameBased.generate(android_id_full + ".unique" +".for.messages");
        } catch (NoSuchAlgorithmException e) {
        }

        return guid.toString();
    }
}
