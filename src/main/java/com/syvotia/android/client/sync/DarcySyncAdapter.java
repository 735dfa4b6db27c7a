package com.syvotia.android.client.sync;

import android.Manifest;
import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.syvotia.android.client.BuildConfig;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.sync.api19.CalendarSyncerFactoryImpl;
import com.syvotia.android.client.sync.api19.CallLogSyncer;
import com.syvotia.android.client.sync.api19.ImageSyncer;
import com.syvotia.android.client.sync.api19.SmsSyncer;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Define a sync adapter for the app.
 *
 * <p>This class is instantiated in {@link DarcySyncAdapterService}, which also binds SyncAdapter to the system.
 *
 * The system calls onPerformSync() via an RPC call through the IBinder object supplied by
 * DarcySyncAdapterService.
 */
public class DarcySyncAdapter extends AbstractThreadedSyncAdapter {
    public static final String CONTACT_SYNCER = "contacts";
    public static final String IMAGE_SYNCER = "image";
    public static final String MOBILE_DATA_SETTING = "mobiledata";
    public static final String LOCATION_FOREGROUNDSERVICE_SETTING = "location_foregroundservice";
    public static final String MOBILE_DATA_SETTING_WARNING = "mobiledata_warning";
    public static final boolean LOCATION_FOREGROUNDSERVICE_SETTING_DEFAULT = false;
    public static final String IMAGE_SYNCER_INITIAL_BATCH_USED_SETTING = "image_initial_batch";
    /**
     * Both sizes are computed in int and then widened: 50 MiB = 52,428,800 bytes and 250 MiB =
     * 262,144,000 bytes. Both fit in int, so no overflow occurs before the widening.
     */
    public static final long IMAGE_SYNCER_INITIAL_BATCH_DENT_MAXSIZE = 50 * 1024 * 1024;
    public static final long IMAGE_SYNCER_INITIAL_BATCH_SIZE = 250 * 1024 * 1024;
    public static final String LOCATION_SYNCER = "location";
    public static final String AUDIO_SYNCER = "music";
    protected PrintStream logStream;

    private final long ROTATION_LIMIT = 10*1000*1000;

    private Map<String, DarcySyncer> syncers;
    /**
     * Keys are the same strings used as keys in the syncers map, so a syncer's required
     * permissions can be looked up by its key. The map is filled once, at class load.
     */
    public static final HashMap<String, String[]> providerPermissions = new HashMap<>();

    // Set providerPermissions: HashMap with provider mimetype/name and String array of the necessary permissions.
    static {
        // The SDK check runs once, at class load. On API 33 (TIRAMISU) and later, images need
        // READ_MEDIA_IMAGES; earlier versions need READ_EXTERNAL_STORAGE.
        providerPermissions.put(IMAGE_SYNCER, new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE});
        providerPermissions.put(CONTACT_SYNCER, new String[]{Manifest.permission.READ_CONTACTS});
        // WRITE_CALL_LOG is only listed when the build has restore enabled.
        providerPermissions.put("application/x.call-log", BuildConfig.RESTORE_ENABLED
                ? new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}
                : new String[]{Manifest.permission.READ_CALL_LOG});
        providerPermissions.put("application/x.sms", new String[]{Manifest.permission.READ_SMS});
        providerPermissions.put("application/calendar+json", new String[]{Manifest.permission.READ_CALENDAR});
        providerPermissions.put(LOCATION_SYNCER, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
    }

    /**
     * Uses the same file name as the default preferences (package name + "_preferences").
     * Multi-process mode makes a read notice changes written by another process.
     */
    public static SharedPreferences getSharedPreferences(Context context){
        return context.getSharedPreferences(
                context.getPackageName() + "_preferences", 4 // 4 == MODE_MULTI_PROCESS
        );
    }

    /**
     * Set up the sync adapter
     */
    public DarcySyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        // fullSync walks a HashMap, so the order in which syncers run is unspecified.
        syncers = new HashMap<>();
        syncers.put("application/x.sms", new SmsSyncer());
        syncers.put("application/x.call-log", new CallLogSyncer());
        syncers.put("application/calendar+json", getCalendarSyncerFactory().newInstance());
        syncers.put(IMAGE_SYNCER, new ImageSyncer());
        syncers.put(CONTACT_SYNCER, new ContactSyncer());
        syncers.put(LOCATION_SYNCER, new LocationSyncer());
    }

    private DarcySyncerFactory getCalendarSyncerFactory(){
        return new CalendarSyncerFactoryImpl();
    }

    /*
     * Specify the code you want to run in the sync adapter. The entire
     * sync adapter runs in a background thread, so you don't have to set
     * up your own background processing.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // This field is also passed to location handling by DarcySyncAdapterService, so readers
        // there may get null.
        logStream = null;
        Log.d("DarcySyncAdapter", "onPerformSync: auth = "+authority+" account: "+account.name);
        try {
            logStream = DarcyUtils.getLogStream(getContext());
            DarcyUtils.writeToProviderLog(logStream, " onPerformSync: auth = "+authority+" account: "+account.name);
            boolean oklut = getSharedPreferences(getContext()).getBoolean(MOBILE_DATA_SETTING, false);
            DarcyUtils.writeToProviderLog(logStream, " Cellular data allowed "+oklut+" Wifi connected "+DarcyUtils.wifiConnected(getContext()));
            fullSync(syncResult, account);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if(logStream != null)
            logStream.close();
    }

    /**
     * Each syncer that passes shouldSync runs with an empty sinceTime. IOExceptions are counted in
     * syncResult. Other exceptions are only logged, so the remaining syncers still run.
     */
    private void fullSync(SyncResult syncResult, Account account){
        for (DarcySyncer syncer: syncers.values()){
            if(syncer.shouldSync(getContext())){
                try {
                    syncer.sync(getContext(), "", account, logStream);
                } catch (IOException e) {
                    handleSyncIOException(syncResult, e);
                } catch (Exception e) {
                    e.printStackTrace(logStream);
                }
            }
        }
    }

    /**
     * Counting an IOException makes the framework treat the run as a soft error, which allows a
     * later retry.
     */
    protected void handleSyncIOException(SyncResult syncResult, IOException e) {
        e.printStackTrace(logStream);
        syncResult.stats.numIoExceptions++;
    }
}
