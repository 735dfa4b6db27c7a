/*
 * Process-wide hub for two kinds of events: shared-preference changes, received from the default
 * SharedPreferences and forwarded to every PreferenceListener, and permission-request results. An
 * activity must pass those results to onRequestPermissionsResult, which tells each
 * PermissionListener whether its permissions were granted, denied or permanently denied. Listeners
 * are kept per instance key, at most one of each kind. requestPermissions records the request
 * time, which the result handler uses to tell the two kinds of denial apart.
 */
package com.syvotia.android.client.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.syvotia.android.client.sync.DarcySyncAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionDetector {

    private static PermissionDetector mInstance;
    private HashMap<String, PermissionListener> mPermissionListeners = new HashMap<String, PermissionListener>();
    private HashMap<String, PreferenceListener> mPreferenceListeners = new HashMap<String, PreferenceListener>();
    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    private PermissionDetector(Context context){
        mInstance = this;
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                PermissionDetector.this.onPreferenceChanged(sharedPreferences, key);
            }
        };
        if(context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.registerOnSharedPreferenceChangeListener(prefListener);
            Log.d("PermissionDetector", "Initialize PermissionDetector");
        } else {
            Log.e("PermissionDetector", "Failed to initialize PermissionDetector: context == null");
        }
    }

    /**
     * The context only matters on the first call; if it is null then, the instance exists but
     * never receives preference changes, and later calls do not register again.
     */
    public static PermissionDetector getInstance(Context c){
        if(mInstance == null){
            new PermissionDetector(c);
        }

        return mInstance;
    }

    /**
     * Zero until requestPermissions runs, so a result with no recorded request counts as an
     * ordinary denial.
     */
    long mRequestStart;
    public void requestPermissions(Activity activity, String[] permissions, int requestId){
        mRequestStart = System.currentTimeMillis();
        ActivityCompat.requestPermissions(activity, permissions, requestId);
    }

    /**
     * Collects the permissions of every provider instance whose boolean preference, keyed by the
     * instance name, is true, without duplicates and in first-seen order; e.g. active A [CAMERA,
     * CONTACTS] and B [CONTACTS] give [CAMERA, CONTACTS].
     */
    public static List<String> getAllActivePermissions(Context context){
        List<String> permissions = new ArrayList<String>();

        for (Map.Entry<String, String[]> instanceEntry : DarcySyncAdapter.providerPermissions.entrySet()) {
            String instance = instanceEntry.getKey();
            String[] instancePermissions = instanceEntry.getValue();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isActive = prefs.getBoolean(instance, false);
            if(isActive) {
                for(String instancePermission : instancePermissions) {
                    if(!permissions.contains(instancePermission)) {
                        permissions.add(instancePermission);
                    }
                }
            }
        }
        return permissions;
    }

    /**
     * A second listener for the same instance replaces the first; a listener implementing both
     * interfaces is stored in both maps.
     */
    public void addListener(String instance, PrefPermListener listener){
        if(listener instanceof PermissionListener){
            mPermissionListeners.put(instance, (PermissionListener)listener);
        }

        if(listener instanceof PreferenceListener){
            mPreferenceListeners.put(instance, (PreferenceListener)listener);
        }
    }

    public void removeListener(PrefPermListener listener){
        if(listener instanceof PermissionListener){
            // Removes a single entry holding this listener, so a listener added under two
            // instances needs two calls.
            mPermissionListeners.values().remove(listener);
        }

        if(listener instanceof PreferenceListener){
            mPreferenceListeners.values().remove(listener);
        }
    }

    public void onPreferenceChanged(SharedPreferences sp, String key){
        for(PreferenceListener l : mPreferenceListeners.values()){
            l.onPreferenceChanged(sp, key);
        }
    }

    /**
     * grantResults is read index by index alongside permissions, and each callback fires at most
     * once per listener; a listener with one permission granted and another denied gets both the
     * granted callback and a denial callback, e.g. a permanent one if the result came 200 ms after
     * the request.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        long requestDuration = System.currentTimeMillis() - mRequestStart;
        // A copy, as listeners may remove themselves while they are called.
        for(final PermissionListener l : new ArrayList<>(mPermissionListeners.values())){
            List<String> instancePermissions = l.getPermissions();

            for (int i = 0; i < permissions.length; i++) {
                String p = permissions[i];
                int result = grantResults[i];
                if (result == PackageManager.PERMISSION_GRANTED && instancePermissions.contains(p)) {
                    l.onRequestPermissionsGranted(requestCode, permissions, grantResults);
                    break;
                }
            }

            // a denial within 500 ms is treated as permanent, since no dialog was shown
            if (requestDuration > 500) {
                for (int i = 0; i < permissions.length; i++) {
                    String p = permissions[i];
                    int result = grantResults[i];
                    if (result == PackageManager.PERMISSION_DENIED && instancePermissions.contains(p)) {
                        l.onRequestPermissionsDenied(requestCode, permissions, grantResults);
                        break;
                    }
                }
            } else {
                for (int i = 0; i < permissions.length; i++) {
                    String p = permissions[i];
                    int result = grantResults[i];
                    if (result == PackageManager.PERMISSION_DENIED && instancePermissions.contains(p)) {
                        l.onRequestPermissionsPermanentlyDenied(requestCode, permissions, grantResults);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Marker type so that addListener and removeListener accept either listener kind.
     */
    public interface PrefPermListener{}
    public interface PreferenceListener extends PrefPermListener{
        public void onPreferenceChanged(SharedPreferences preferences, String key);
    }
    public interface PermissionListener extends PrefPermListener{

        public void onRequestPermissionsGranted(int requestCode, String[] permissions, int[] grantResults);
        public void onRequestPermissionsDenied(int requestCode, String[] permissions, int[] grantResults);
        public void onRequestPermissionsPermanentlyDenied(int requestCode, String[] permissions, int[] grantResults);
        public List<String> getPermissions();

    }
}
