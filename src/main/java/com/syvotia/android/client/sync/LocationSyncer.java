package com.syvotia.android.client.sync;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountsException;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.dent.LocationDent;
import com.syvotia.android.client.dent.api19.DarcyHttpPostCaller;
import com.syvotia.android.client.ui.account.AccountCommon;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Collects Location-objects into LocationDents and uploads them.
 * A new location is set as end-location of the latest Dent, and a new Dent is started when the location
 * is at least 100 meters away from the start of the latest Dent.
 *
 * Locations are queued and uploaded on a background-thread; the queue is stored in the account's user data.
 */

public class LocationSyncer implements DarcySyncer{
    /**
     * Meters. A location at least this far from the start of the newest dent begins a new dent.
     */
    private static final int GROUP_DISTANCE = 100;
    /**
     * Meters of accuracy radius. A larger value means worse accuracy, and anything above this is
     * dropped.
     */
    private static final int MIN_ACCURACY = 100;
    /**
     * Upload attempts per syncLocations pass. Failed attempts count too.
     */
    private static final int MAX_BATCH = 500;
    /**
     * Queues are keyed by account name and kept in memory for the life of the process.
     * saveDentsToFile persists them under the account's user data.
     */
    private static HashMap<String, ArrayList<LocationDent>> mDentQueues = new HashMap<>();
    private static Handler mQueueHandler;

    static {
        // Create queue-thread and handler the locationQueue
        HandlerThread queueIOThread = new HandlerThread("LocationSyncerQueue");
        // A single thread, so posted runnables run one at a time, in order. Queue updates and
        // uploads started from queueHandlerPost never overlap each other.
        queueIOThread.start();
        mQueueHandler = new Handler(queueIOThread.getLooper());
    }

    /**
     * Throws when the account has no name. An empty list is created on first access, and start()
     * later fills it from storage.
     */
    private static ArrayList<LocationDent> getDentQueue(Context context) throws AccountsException {
        String name = AccountCommon.getUserData(context, "name");
        if(name == null || name.isEmpty())
            throw new AccountsException("Unable to retrieve an account-name: "+name);
        Log.d("LocationSyncer", "Retrieving dentQueue for account name="+name);
        ArrayList<LocationDent> ret = mDentQueues.get(name);
        if(ret == null){
            ret = new ArrayList<>();
            mDentQueues.put(name, ret);
        }
        return ret;
    }

    /**
     * Create Dents from Location-objects. Locations with an accuracy worse than MIN_ACCURACY meters
     * are ignored.
     */
    public static void registerLocation(final Context context, final Location location, final PrintStream logStream){
        if(location == null) {
            DarcyUtils.log(logStream, "LocationSyncer.registerLocation", "location == null, ignoring location!");
            return;
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        Date date = new Date(location.getTime());

        DarcyUtils.log(logStream, "LocationSyncer.registerLocation", "location="+location+", date="+formatter.format(date));
        if ( ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            DarcyUtils.log(logStream, "LocationSyncer.registerLocation", "Lacking permissions, ignoring location!");
            return;
        }

        // Ignore value when accuracy > MIN_ACCURACY meters
        if(location.getAccuracy() > MIN_ACCURACY) {
            DarcyUtils.log(logStream, "LocationSyncer.registerLocation", "Accuracy too bad/high, ignoring location!");
            return;
        }
        // The queue work runs later on the handler thread; this method returns at once.
        queueHandlerPost(context, location, logStream);
    }

    public static void queueHandlerPost(final Context context, final Location location, final PrintStream logStream) {
        mQueueHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LocationSyncer.class) {
                ArrayList <LocationDent> dentQueue;
                try {
                    dentQueue = getDentQueue(context);
                }
                catch(AccountsException ae){
                    DarcyUtils.log(logStream, "LocationSyncer.syncLocations", "No accountname! e = "+ae);
                    return;
                }
                LocationDent tail = dentQueue.size()>0 ? dentQueue.get(dentQueue.size()-1) : null;
                DarcyUtils.log(logStream, "LocationSyncer.queueHandlerPost", "tail = "+tail);

                // Dents restored from storage are marked saved and are never extended. After a
                // restart, the first new location always starts a new dent.
                if(tail != null && !tail.isSavedLocation()){

                    // Locations older than the tail's start or current end are rejected, so a
                    // dent's end time only moves forward. An equal time is accepted.
                    if(location.getTime() < tail.location.getTime() || (tail.endLocation != null && location.getTime() < tail.endLocation.getTime())) {
                        DarcyUtils.log(logStream, "LocationSyncer.queueHandlerPost", "Location out-of-order. Older than locations stored in latest LocationDent. Ignoring location!");
                        return;
                    }

                    tail.setEndLocation(location);
                    DarcyUtils.log(logStream, "LocationSyncer.queueHandlerPost", "Location set as end of current LocationDent: distance = "+tail.location.distanceTo(location));
                    saveDentsToFile(context, dentQueue);
                }

                // When the tail can be extended and the new point is far enough away, the point
                // ends the old dent and also starts the new one. Example: start A, then B 150 m
                // away gives dent A..B plus a new dent starting at B.
                if (tail == null || tail.location.distanceTo(location) >= GROUP_DISTANCE || tail.isSavedLocation()) {
                    tail = new LocationDent(context, LocationSyncer.class.getCanonicalName(), location);
                    DarcyUtils.log(logStream, "LocationSyncer.queueHandlerPost", "Location set as start of new LocationDent: tail = "+tail);
                    dentQueue.add(tail);
                    saveDentsToFile(context, dentQueue);
                }
                // An upload pass runs after every location that passes the order check, even when
                // no new dent was added.
                syncLocations(context, AccountCommon.getAccount(context), logStream);
                }
            }
        });
    }

    /**
     * Uploads are driven from queueHandlerPost rather than the sync adapter. This syncer's work
     * happens in shouldSync.
     */
    @Override
    public void sync(Context context, String SINCETIME, Account account, PrintStream logStream){
    }

    private static void syncLocations(Context context, Account account, PrintStream logStream){
        try {
            DarcyUtils.log(logStream, "LocationSyncer.syncLocations", "sync():  NAME = " + account.name + " TYPE = " + account.type);
            ArrayList<LocationDent> dentQueue = getDentQueue(context);
            if (dentQueue.size() > 0) {
                DarcyUtils.log(logStream, "LocationSyncer.syncLocations", "Uploading Dents.");
                int loops = 0;
                // Try to upload up to MAX_BATCH dents, oldest first
                while(loops < MAX_BATCH) {
                    LocationDent head = dentQueue.get(0); // get oldest dent
                    DarcyUtils.log(logStream, "LocationSyncer.syncLocations", "Uploading Dent: "+head.getId());
                    String response = new DarcyHttpPostCaller(AccountCommon.getDarcyUrl(context) + "/dent", account).post(head.toJson(context, null), context);
                    // The server signals success with the JSON string "ok", quotes included.
                    if (response.equals("\"ok\"")) {
                        // keep at least one dent in the queue
                        if(dentQueue.size() == 1) {
                            break;
                        } else {
                            dentQueue.remove(head);
                            // The queue is saved after each removal, so acknowledged dents are not
                            // restored after a restart.
                            saveDentsToFile(context, dentQueue);
                        }
                    } else {
                        // A rejected head stays at the front and counts toward MAX_BATCH.
                        DarcyUtils.log(logStream, "LocationSyncer.syncLocations", "Failed to upload LocationDent! response = "+response +" - head = "+head);
                    }
                    loops++;
                }
                DarcyUtils.log(logStream, "LocationSyncer.syncLocations", "Finished Uploading Dents.");
            }
        }
        catch(AccountsException ae){
            DarcyUtils.log(logStream, "LocationSyncer.syncLocations", "No accountname! e = "+ae);
        }
        catch(Exception e){
            // Any exception ends the pass; the dents not yet removed stay queued.
            DarcyUtils.log(logStream, "LocationSyncer.syncLocations", "Failed to sync! e = "+e);
        }
    }

    /**
     * Starts the location service. If the in-memory queue is empty, as after a process start, the
     * persisted dents are restored.
     */
    public static void start(final Context context, final PrintStream logStream) {
        LocationSyncerService.startService(context);
        synchronized (LocationSyncer.class) {
            try {
                ArrayList<LocationDent> dentQueue = getDentQueue(context);
                if (dentQueue.size() == 0) {
                    DarcyUtils.log(logStream, "LocationSyncer.start", "empty queue, loading saved dents.");
                    loadDentsFromFile(context, dentQueue, logStream);
                }
            }
            catch(AccountsException ae){
                DarcyUtils.log(logStream, "LocationSyncer.syncLocations", "No accountname! e = "+ae);
            }
        }
    }

    private static void stop(final Context context) {
    }

    /**
     * Reads the preference on every sync. When it is enabled, tracking starts with a log stream
     * that is closed as soon as start returns.
     */
    public static boolean shouldSyncLocations(Context context){

        SharedPreferences prefs = DarcySyncAdapter.getSharedPreferences(context);
        boolean shouldSync = prefs.getBoolean(DarcySyncAdapter.LOCATION_SYNCER, false);
        Log.d(LocationSyncer.class.getSimpleName(), String.format("shouldSync(%s)=%s",DarcySyncAdapter.LOCATION_SYNCER, shouldSync ? "YES" : "NO"));

        if(shouldSync){
            try {
                try (PrintStream logStream = DarcyUtils.getLogStream(context)) {
                    start(context, logStream);
                }
            }
            catch (FileNotFoundException fnfe) {
                Log.e("LocationSyncerService", "Unable to create logStream: e=", fnfe);
            }
        } else {
            stop(context);
        }
        return shouldSync;
    }

    @Override
    public boolean shouldSync(Context context) {
        return shouldSyncLocations(context);
    }

    /**
     * Replaces the queue with the stored GPX entries, and marks every restored dent as saved.
     * Entries parseGpx rejects are skipped. Malformed JSON stops loading, but dents already added
     * stay.
     */
    synchronized public static void loadDentsFromFile(Context context, ArrayList<LocationDent> dentQueue, PrintStream logStream){
        dentQueue.clear();
        String f = AccountCommon.getUserData(context, "locationQueue");
        if(f != null){
            try {
                JSONArray jsonArray = new JSONArray(f);
                if(jsonArray.length() > 1){
                    DarcyUtils.log(logStream, "LocationSyncer.loadDentsFromFile", "Loaded more than one dent! jsonArray = "+jsonArray);
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    String gpxString = jsonArray.getString(i);
                    Log.d("LocationSyncer", "load gpx: "+gpxString);
                    LocationDent.Gpx gpx = LocationDent.parseGpx(gpxString);
                    if(gpx != null) {
                        LocationDent dent = new LocationDent(context, gpx);
                        dent.setSavedLocation(true);
                        dentQueue.add(dent);
                    }
                }
            } catch (JSONException e) {
                DarcyUtils.log(logStream, "LocationSyncer.loadDentsFromFile", "JSONException e = "+e);
            }
        } else {
            DarcyUtils.log(logStream, "LocationSyncer.loadDentsFromFile", "Nothing to load, no queue stored in userdata.");
        }
    }

    /**
     * Overwrites the stored "locationQueue" with the whole queue as a JSON array of GPX strings.
     * It shares the class lock with loadDentsFromFile.
     */
    synchronized static public void saveDentsToFile(Context context, ArrayList<LocationDent> dentQueue){
        JSONArray jsonArray = new JSONArray();
        for(LocationDent dent : dentQueue) {
            Log.d("LocationSyncer", "save gpx: "+dent.getGpx());
            jsonArray.put(dent.getGpx());
        }
        AccountCommon.setUserData(context, "locationQueue", jsonArray.toString());
    }
}
