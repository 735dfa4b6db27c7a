package com.syvotia.android.client.sync;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.syvotia.android.client.DarcyUtils;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Iterator;

/**
 * Setup Location tracking, and write logic to handle changes in Location.
 */

public class LocationReceiver extends BroadcastReceiver {
    /**
     * Values are milliseconds: updates normally arrive every 60 s, and never faster than every 20
     * s.
     */
    private static final int FASTEST_INTERVAL = 20000;
    private static final int INTERVAL = 60000;
    /**
     * A single fixed request id means at most one geofence exists from this class, and
     * removeGeofence can remove it by this id.
     */
    private static final String GEOFENCE_ID = "-1";

    /**
     * Static state lives only as long as the process. createPendingIntent rebuilds it on the next
     * call after a restart.
     */
    private static GeofencingClient mGeofencingClient;
    private static PendingIntent mGeofencePendingIntent;
    private static LocationRequest mLocationRequest;

    /**
     * Builds "key=value, key=value" for logging. Returns an empty string when the intent has no
     * extras.
     */
    public static String intentExtras(Intent i){
        StringBuilder buffer = new StringBuilder();
        Bundle extras = i.getExtras();
        if(extras != null) {
            for (Iterator<String> iterator = extras.keySet().iterator(); iterator.hasNext(); ) {
                String key = iterator.next();
                buffer.append(key).append("=").append(extras.get(key));
                if (iterator.hasNext())
                    buffer.append(", ");
            }
        }
        return buffer.toString();
    }

    /**
     * Built once. The same PendingIntent delivers both geofence transitions and fused location
     * updates to this receiver, so onReceive must tell them apart. mLocationRequest is created
     * here too, so it is null until this has run.
     */
    private static void createPendingIntent(Context context){
        if(mGeofencePendingIntent != null)
            return;

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 a PendingIntent must declare its mutability. It is mutable so Play
        // services can attach the event or result extras.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_MUTABLE;

        mGeofencePendingIntent = PendingIntent.getBroadcast(
                context, 0, new Intent(context, LocationReceiver.class), flags);

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    }

    public static void removeGeofence(){
        if(mGeofencingClient != null)
            mGeofencingClient.removeGeofences(Collections.singletonList(GEOFENCE_ID));
    }
    public static void createGeofence(final Context context, Location origin, int radius, final PrintStream logStream){
        // Either fine or coarse location permission is enough to continue.
        if ( ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            DarcyUtils.log(logStream, "LocationReceiver.createGeofence", "No permission!");
            return;
        }
        createPendingIntent(context);
        // Drops the previous fence first, so only one fence is active at a time.
        removeGeofence();

        // The client is kept so removeGeofence can reach it. Before the first createGeofence,
        // removeGeofence does nothing.
        mGeofencingClient = LocationServices.getGeofencingClient(context);
        // INITIAL_TRIGGER_EXIT fires right away if the device is already outside the fence. Only
        // exits are reported, and the radius is in meters.
        mGeofencingClient.addGeofences(new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)
                .addGeofence(new Geofence.Builder()
                        .setRequestId(GEOFENCE_ID)
                        .setCircularRegion(origin == null ? 0 : origin.getLatitude(), origin == null ? 0 : origin.getLongitude(), radius)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build())
                .build(), mGeofencePendingIntent)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        DarcyUtils.log(logStream, "LocationReceiver.createGeofence.OnSuccessListener.onSuccess", "aVoid = "+aVoid);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        DarcyUtils.log(logStream, "LocationReceiver.createGeofence.OnFailureListener.onFailure", "e = "+e);
                    }
                });
    }

    public static void requestLocationUpdates(Context context, final PrintStream logStream){
        if ( ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            DarcyUtils.log(logStream, "LocationReceiver.createGeofence", "No permission!");
            return;
        }
        createPendingIntent(context);
        FusedLocationProviderClient flpc = LocationServices.getFusedLocationProviderClient(context);
        // Updates arrive as broadcasts to onReceive through the shared PendingIntent.
        flpc.requestLocationUpdates(mLocationRequest, mGeofencePendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("LOCATIONSYNCER", "intent="+intent+"; dumpIntent="+intentExtras(intent)+"; extras="+intent.getExtras());
        // Geofence events are checked before location results, mirroring
        // DarcySyncAdapterService.onHandleIntent.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent != null && !geofencingEvent.hasError() && geofencingEvent.getTriggeringLocation() != null) {
            LocationSyncerService.handleGeofenceEvent(context, geofencingEvent);
        } else {
            Log.d("LOCATIONSYNCER", "not a geofenceevent");
            LocationResult lr = LocationResult.extractResult(intent);
            if(lr != null){
                for(Location l : lr.getLocations()){
                    // Each location in a batch is handed on separately, in the order given.
                    LocationSyncerService.handleLocation(context, l);
                }
            } else {
                Log.d("LOCATIONSYNCER", "not a geofenceevent");
            }
        }
    }
}
