package com.syvotia.android.client.sync;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.GeofencingEvent;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.PQFActivity;

import java.io.FileNotFoundException;
import java.io.PrintStream;

/**
 * Location tracking: takes the locations and geofence exits that LocationReceiver gets, the same
 * way DarcySyncAdapterService.onHandleIntent does, and keeps the fused location updates and the
 * geofence running. When the "location_foregroundservice" preference is set, this service runs in
 * the foreground, so updates keep coming while the app is in the background.
 */
public class LocationSyncerService extends Service {
    private static final String CHANNEL_ID = "location_channel";
    private static final int NOTIFICATION_ID = 3;
    /**
     * Meters. The same distance LocationSyncer groups locations by.
     */
    private static final int GEOFENCE_RADIUS = 100;

    /**
     * Called on every location sync. Without the foreground preference a running foreground
     * service is stopped, and the updates are requested directly.
     */
    public static void startService(Context context) {
        Intent intent = new Intent(context, LocationSyncerService.class);
        boolean foreground = DarcySyncAdapter.getSharedPreferences(context).getBoolean(
                DarcySyncAdapter.LOCATION_FOREGROUNDSERVICE_SETTING, DarcySyncAdapter.LOCATION_FOREGROUNDSERVICE_SETTING_DEFAULT);
        // A location foreground service may only start with a location permission granted.
        if (foreground && hasLocationPermission(context)) {
            try {
                ContextCompat.startForegroundService(context, intent);
                return;
            } catch (IllegalStateException e) {
                // From Android 12 a foreground service cannot be started while the app is in the
                // background.
                Log.e("LocationSyncerService", "Unable to start foreground service: e=", e);
            }
        } else {
            context.stopService(intent);
        }
        startLocationUpdates(context);
    }

    public static void handleGeofenceEvent(Context context, GeofencingEvent geofencingEvent) {
        Location location = geofencingEvent.getTriggeringLocation();
        PrintStream logStream = getLogStream(context);
        DarcyUtils.log(logStream, "LocationSyncerService.handleGeofenceEvent", "location = " + location);
        LocationSyncer.registerLocation(context, location, logStream);
        // The fence follows the device: the next one is centred where this one was left.
        LocationReceiver.createGeofence(context, location, GEOFENCE_RADIUS, logStream);
        closeLogStream(logStream);
    }

    public static void handleLocation(Context context, Location location) {
        PrintStream logStream = getLogStream(context);
        DarcyUtils.log(logStream, "LocationSyncerService.handleLocation", "location = " + location);
        LocationSyncer.registerLocation(context, location, logStream);
        closeLogStream(logStream);
    }

    /**
     * Locations and geofence exits arrive at LocationReceiver. A fence around no origin is left at
     * once, so its first exit event places the fence around the device.
     */
    private static void startLocationUpdates(Context context) {
        PrintStream logStream = getLogStream(context);
        LocationReceiver.requestLocationUpdates(context, logStream);
        LocationReceiver.createGeofence(context, null, GEOFENCE_RADIUS, logStream);
        closeLogStream(logStream);
    }

    private static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return null when the log cannot be opened; DarcyUtils.log accepts null.
     */
    private static PrintStream getLogStream(Context context) {
        try {
            return DarcyUtils.getLogStream(context);
        } catch (FileNotFoundException e) {
            Log.e("LocationSyncerService", "Unable to create logStream: e=", e);
            return null;
        }
    }

    /**
     * Work that LocationSyncer and LocationReceiver finish later on other threads then writes to a
     * closed stream, which PrintStream drops silently.
     */
    private static void closeLogStream(PrintStream logStream) {
        if (logStream != null)
            logStream.close();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        startLocationUpdates(this);
        return START_STICKY;
    }

    /**
     * A tap opens the settings with the foreground option (PQFActivity handles the action).
     */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Location", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Intent intent = new Intent(this, PQFActivity.class);
        intent.setAction("location_foreground_service");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setOngoing(true)
                .setContentTitle(getString(R.string.location_foreground_service))
                .setContentText(getString(R.string.location_foreground_service_hint))
                .setSmallIcon(R.mipmap.ic_skylight_notification)
                .setContentIntent(contentIntent)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
