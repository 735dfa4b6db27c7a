/*
 * Uploads a shared image to the server's /dent endpoint on one background thread, and shows upload
 * progress in a notification. upload queues a task on the shared handler thread. That task decodes
 * a downscaled, rotation-corrected thumbnail and posts the image through a streaming caller whose
 * progress callback keeps redrawing notification 1. It then cancels that notification, stores the
 * thumbnail under the Base64 digest of the upload, and asks the feed view to refetch 250 ms later.
 * Any exception in the task cancels the notification and shows a failure toast on the main thread.
 * A separate custom-layout notification is built by setUpNotification, which keeps its builder and
 * views in static fields.
 */
package com.syvotia.android.client.foregroundprovider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.syvotia.android.client.R;
import com.syvotia.android.client.remote.ThumbnailFromDigest;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.account.AccountCommon;

import java.io.InputStream;
import java.util.Locale;

public class Uploader {

    /**
     * Handler on the single ContentUploaderThread started in the static block. With only one
     * thread, posted uploads run one at a time, in the order they were posted.
     */
    static Handler mHandler;
    static String CHANNEL_ID = "file_upload_channel";

    static {
        HandlerThread thread = new HandlerThread("ContentUploaderThread");
        // The thread must be started before getLooper, which waits until the thread has created
        // its looper.
        thread.start();
        Looper looper = thread.getLooper();
        mHandler = new Handler(looper);
    }

    public static void post(Runnable r) {
        mHandler.post(r);
    }

    /**
     * Reads the single stream Uri from a send intent. An intent without EXTRA_STREAM queues
     * nothing.
     */
    public static void handleSendImage(final Context context, Intent intent, String csrf) {
        Uri imageUri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            upload(context, imageUri, csrf);
        }
    }

    public static void handleSendMultipleImages(Intent intent, String csrf) {
        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /**
     * Takes progress as a fraction, so 0.456 gives a bar at 45 of 100 and the text "45.60%
     * complete". It posts under id 1, the id upload cancels when done, so each call replaces the
     * previous bar instead of adding another notification. It returns the notification it posted.
     */
    public static Notification notification3(Context context, float progress) {

        Notification notification;
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. On those versions the channel is
        // registered on every call before the builder uses its id; older versions use the builder
        // without a channel.
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = "file uploads";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel =
                    new NotificationChannel(CHANNEL_ID,
                            name,
                            importance);
            mChannel.enableVibration(false);
            mChannel.enableLights(false);
            mChannel.setVibrationPattern(new long[]{0L});
            notificationManager.createNotificationChannel(mChannel);

            // Locale.ENGLISH keeps a dot as the decimal separator in the percentage text, whatever
            // the device locale.
            notification = new Notification.Builder(context, CHANNEL_ID)
                    .setOngoing(true)
                    .setProgress(100, (int) (progress * 100), false)
                    .setContentTitle("File Upload")
                    .setContentText(String.format(Locale.ENGLISH, "%.2f%% complete", progress * 100))
                    .setSmallIcon(R.drawable.zynapp_logo)
                    .build();
        }
        else {

            notification = new Notification.Builder(context)
                    .setOngoing(true)
                    .setProgress(100, (int) (progress * 100), false)
                    .setContentTitle("File Upload")
                    .setContentText(String.format(Locale.ENGLISH, "%.2f%% complete", progress * 100))
                    .setSmallIcon(R.drawable.zynapp_logo)
                    .build();
        }

        notificationManager.notify(1, notification);

        return notification;
    }

    /**
     * Each upload gets a new streaming caller for the given URL; upload later reads that caller's
     * mMessageDigest.
     */
    private static DarcyHttpPostCaller getHttpPostCaller(String req) {

        return new StreamingDarcyHttpPostCaller(req);
    }

    /**
     * Pairs the decoded thumbnail with the options used to decode it, so upload can read the MIME
     * type found during the bounds pass.
     */
    static class BitmapPlusInfo {
        BitmapFactory.Options options;
        Bitmap bmp;

        BitmapPlusInfo(Bitmap bmp, BitmapFactory.Options options) {
            this.bmp = bmp;
            this.options = options;
        }
    }

    /**
     * Opens the Uri three times: once for bounds and MIME type only, once to read the orientation,
     * and once to decode. Each stream is used up by a single read, so it must be reopened. Any
     * exception gives null, which upload turns into a failure when it reads the options.
     */
    private static BitmapPlusInfo generateThumbnail(final Context context, final Uri uri) {

        try {
            // load the bitmap's bounds
            InputStream i = context.getContentResolver()
                    .openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(i, null, options);
            i.close();

            // decode the thumbnail
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            int maxRes = 1024;
            // Halves until both sides are below 1024. A 4000x3000 image goes to 2000x1500 with
            // inSampleSize 2, then to 1000x750 with inSampleSize 4, where the loop stops. Halving
            // outWidth and outHeight only drives the loop; the real decode sets them again.
            while (options.outWidth >= maxRes || options.outHeight >= maxRes) {
                options.inSampleSize *= 2;
                options.outWidth /= 2;
                options.outHeight /= 2;
            }
            InputStream i2;
            i2 = context.getContentResolver()
                    .openInputStream(uri);
            int rotation = ImageUtils.getImageOrientation(i2);
            i2.close();
            i2 = context.getContentResolver()
                    .openInputStream(uri);
            // Decodes with the computed sample size, then rotates by the orientation read from the
            // second stream.
            Bitmap bmp = ImageUtils.getRotatedBitmap(BitmapFactory.decodeStream(i2, null, options), rotation);
            i2.close();

            return new BitmapPlusInfo(bmp, options);
        }
        catch (Exception e) {
            return null;
        }
    }
    /**
     * Returns at once; all the work runs later on the upload thread.
     */
    public static void upload(final Context context, final Uri uri, final String csrf) {

        post(new Runnable() {
            @Override
            public void run() {
                try {
                    BitmapPlusInfo bmpThumb = generateThumbnail(context, uri);

                    // The MIME type passed here is the one found by the bounds pass in
                    // generateThumbnail.
                    ImageDent dent = new ImageDent(context, uri, bmpThumb.options.outMimeType);
                    DarcyHttpPostCaller caller = getHttpPostCaller(AccountCommon.getDarcyUrl(context) + "/dent");
                    caller.post(dent.toJson(context), context, new DarcyHttpPostCaller.Progress() {
                        @Override
                        public void progress(float percent) {
                            notification3(context, percent);
                        }
                    });

                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(
                                    Context.NOTIFICATION_SERVICE);
                    // Removes the progress notification once post has returned.
                    notificationManager.cancel(1);

                    // The caller's digest, encoded as URL-safe, unpadded, single-line Base64, is
                    // the key the thumbnail is stored under.
                    String digest = Base64.encodeToString(caller.mMessageDigest.digest(), Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP);
                    ThumbnailFromDigest.putThubnail(digest, bmpThumb.bmp);
                    Log.d("ZYNAPPDIGEST", "HERE");

                    // refresh the feed after a short delay
                    PQFActivity.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs 250 ms later on the activity's handler. When no feed view
                            // controller exists, the refresh is skipped.
                            final PQFViewController pqf = PQFActivity.getViewController(PQFActivity.ViewControllerType.FEED);
                            if (pqf != null) {
                                pqf.fetchData();
                            }
                            else {
                                Log.d("HERE", "HERE");
                            }
                        }
                    }, 250);
                }
                catch (Exception e) {
                    // Any failure, including a missing thumbnail, ends the upload: the progress
                    // notification is removed and the user is told.
                    Log.d("HERE", "HERE");
                    ((NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE)).cancel(1);
                    // The toast is posted to the main looper so that it is shown on the UI thread
                    // rather than the upload thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "File upload failed", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    private static final int NOTIF_ID = 1234;
    /**
     * Shared by setUpNotification and updateNotification. These fields stay null until
     * setUpNotification runs, so updateNotification needs it to be called first.
     */
    private static NotificationManager mNotificationManager;
    private static NotificationCompat.Builder mBuilder;
    private static RemoteViews mRemoteViews;
    private static Notification mNotification;

    /**
     * Set up the ongoing custom notification
     */
    public static void setUpNotification(Context context
    ) {
        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Fills the custom layout's icon and two text views; updateNotification later rewrites the
        // same three views.
        mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification_small);
        mRemoteViews.setImageViewResource(R.id.notif_icon, R.drawable.zynapp_logo);
        mRemoteViews.setTextViewText(R.id.notif_title, "TITLE1");
        mRemoteViews.setTextViewText(R.id.notif_content, "TITLE2");

        mBuilder = new NotificationCompat.Builder(context);
        Notification notification = mBuilder.setSmallIcon(R.drawable.zynapp_logo)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContent(mRemoteViews)
                .setChannelId(CHANNEL_ID)
                .setTicker("ticker text")
                .build();

        mNotificationManager.notify(2, notification);
    }


    /**
     * Changes the shared RemoteViews and rebuilds from the shared builder, which still holds those
     * views as its content.
     */
    private void updateNotification(final Context context, final String title, final String content) {
        mRemoteViews.setImageViewResource(R.id.notif_icon, R.drawable.zynapp_logo);
        mRemoteViews.setTextViewText(R.id.notif_title, title);
        mRemoteViews.setTextViewText(R.id.notif_content, content);

        mNotificationManager.notify(NOTIF_ID, mBuilder.build());
    }
}
