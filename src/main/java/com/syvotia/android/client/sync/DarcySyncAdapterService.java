package com.syvotia.android.client.sync;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;

/**
 * Serves two roles: it hands the sync adapter binder to the system, and it handles geofence and
 * location intents on the IntentService worker thread.
 */
public class DarcySyncAdapterService extends IntentService {

    /**
     * Guards the lazy creation of the process-wide adapter, so only one instance is ever built.
     */
    private static final Object sSyncAdapterLock = new Object();
    protected static DarcySyncAdapter darcySyncAdapter = null;

    public DarcySyncAdapterService() {
        super("DarcySyncAdapterService");
    }

    /*
     * Instantiate the sync adapter object.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (sSyncAdapterLock) {
            if (darcySyncAdapter == null) {
                // The application context is used so the shared adapter does not keep this service
                // instance alive.
                darcySyncAdapter = new DarcySyncAdapter(getApplicationContext(), true);
            }
        }
        Log.d("DarcySyncAdapter", "DarcySyncAdapterService.onCreate");
    }

    /**
     * Return an object that allows the system to invoke
     * the sync adapter.
     *
     */
    @Override
    public IBinder onBind(Intent intent) {
        /*
         * Get the object that allows external processes
         * to call onPerformSync(). The object is created
         * in onCreate().
         */
        Log.d("DarcySyncAdapter", "DarcySyncAdapterService.onBind");
        // Relies on onCreate having run before onBind, which the framework does for every bound
        // service.
        return darcySyncAdapter.getSyncAdapterBinder();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A valid geofence event with a triggering location is handled first. Otherwise the intent
        // is read as a LocationResult. An intent that is neither is dropped.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent != null && !geofencingEvent.hasError() && geofencingEvent.getTriggeringLocation() != null) {
            Log.e(LocationSyncer.class.getSimpleName(), "DarcySyncAdapterService geofence!!!!");
            // darcySyncAdapter.logStream is null until a sync has opened a log stream.
            LocationSyncer.registerLocation(this, geofencingEvent.getTriggeringLocation(), darcySyncAdapter.logStream);
        } else {
            LocationResult lr = LocationResult.extractResult(intent);
            if(lr == null)
                return;
            for (Location l: lr.getLocations()){
                Log.e(LocationSyncer.class.getSimpleName(), "DarcySyncAdapterService location!!!!");
                LocationSyncer.registerLocation(this, l, darcySyncAdapter.logStream);
            }
        }
    }
}
