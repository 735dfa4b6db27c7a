/*
 * Base activity holding app-wide static state: the most recently constructed instance, a shared
 * main-thread handler, display metrics and default preferences. On resume it registers a 30-minute
 * background sync, starts a foreground sync every 3 minutes, runs a 200 ms watchdog that handles
 * pending events and the PIN lock, and checks that the push token has been posted. On pause it
 * cancels the watchdog and the foreground sync. Static helpers read and write tooltip progress
 * kept as one JSON string in preferences, so onCreate must have set mPrefs before they are used.
 */
package com.syvotia.android.client.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.BuildConfig;
import com.syvotia.android.client.SignInHandler;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.notifications.NotificationInstanceIDService;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.account.PinScreen;

import org.json.JSONException;
import org.json.JSONObject;

public class ZynappActivity extends AppCompatActivity {

    /**
     * 3 × 60 × 1000 = 180000 ms between foreground syncs.
     */
    public final static int MIN_FG_SYNC_INTERVAL_IN_MILLIS = 180000; // 3 min
    public final static int MIN_FG_SYNC_INTERVAL_IN_MINUTES = 3; // 3 min
    public final static int MIN_BG_SYNC_INTERVAL_IN_MINUTES = 30; // 30 min
    /**
     * 30 × 60 = 1800 seconds, the period passed to addPeriodicSync.
     */
    public final static int MIN_BG_SYNC_INTERVAL_IN_SECONDS = 1800; // 30 min
    private final static int GOOGLE_PLAY_SERVICE_REQUEST = 101;
    /**
     * Set in every constructor, so it points to the most recently constructed activity of this
     * class or a subclass, not necessarily the visible one.
     */
    private static ZynappActivity mInstance;
    private static Handler mHandler;
    protected static Runnable mWatchdogRunnable;
    private static DisplayMetrics mMetrics;
    public static SharedPreferences mPrefs;
    /**
     * Epoch seconds of the watchdog's last PIN poll. It is static, so the 15-minute throttle is
     * shared across activities, and starting at 0 makes the first watchdog tick with an account
     * poll at once.
     */
    private static long lastPoll = 0;
    private Intent mFGIntent;
    private Handler mFGSyncHandler;
    private Runnable mFGSyncRunnable;

    public static Handler getHandler() {
        return mHandler;
    }

    public static ZynappActivity getInstance() {
        return mInstance;
    }

    public ZynappActivity() {
        mInstance = this;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // On API 35 and above the content view is padded by the system bar and cutout insets. The
        // returned insets have those types set to none, so child views don't pad for them a second
        // time.
        if (Build.VERSION.SDK_INT >= 35) {
            final View content = findViewById(android.R.id.content);
            content.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                final int typeMask =
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
                final Insets bars = windowInsets.getInsets(typeMask);
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return new WindowInsets.Builder(windowInsets)
                        .setInsets(typeMask, Insets.NONE)
                          .build();
            });

            // Asks for an insets pass so the padding is applied without waiting for the next inset
            // change.
            content.requestApplyInsets();
        }
    }

    public static DisplayMetrics getMetrics() {
        return mMetrics;
    }

    /**
     * Called every 200 ms while resumed. Events are handled on every tick, and PIN work happens
     * only when an account exists. Example: with lastPoll 1000 and a current time of 1901, 901 >
     * 900, so it polls and stores 1901; the next poll comes no earlier than 2802.
     */
    protected void watchdog() {
        Presley.handleEvents();
        if (AccountCommon.getAccount() != null) {
            long currentTime = System.currentTimeMillis() / 1000;
            if (currentTime - lastPoll > 15 * 60) {
                lastPoll = currentTime;
                PinScreen.pollPinEnabled(this, null);
            }
            // Runs on every tick, not throttled like the poll above.
            PinScreen.asyncLockIfLockedOrIdle(this);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        if (AccountCommon.getAccount() != null) {
            long currentTime = System.currentTimeMillis() / 1000;

            // Stores the interaction time as an epoch-seconds string under "lastActivity" in the
            // account's user data.
            AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(this), "lastActivity", "" + currentTime);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        startPeriodicSync();

        checkGooglePlayApiAndPostFirebaseToken();

        // Removing the old callback first keeps a single watchdog chain running even if onResume
        // repeats without an onPause.
        if (mHandler != null) {
            mHandler.removeCallbacks(mWatchdogRunnable);
        }
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mWatchdogRunnable = new Runnable() {
            public void run() {
                // Reposts before calling watchdog, so ticks start 200 ms apart and the chain
                // continues until removeCallbacks.
                mHandler.postDelayed(this, 200);
                watchdog();
            }
        };
        mHandler.post(mWatchdogRunnable);

        // Polls the PIN state on every resume, apart from the watchdog's 15-minute throttle.
        PinScreen.pollPinEnabled(this, null);
    }

    protected void handleSignInNetworkError(String errorMsg) {
        Toast.makeText(this, errorMsg + "\nCould not sign in to Darcy, check network and try again later", Toast.LENGTH_LONG).show();
    }

    private void checkGooglePlayApiAndPostFirebaseToken() {
        // Parallel-install builds skip the push setup entirely.
        if (BuildConfig.PARALLEL_INSTALL)
            return;

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int googleApiResponse = apiAvailability.isGooglePlayServicesAvailable(this);
        if (googleApiResponse == ConnectionResult.SUCCESS) {
            // we can receive firebase messages
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            // The token is posted again on every resume while this flag reads false.
            boolean hasPostedFirebaseToken = settings.getBoolean("postedFirebaseToken", false);
            if (!hasPostedFirebaseToken) {
                String token = FirebaseInstanceId.getInstance().getToken();
                NotificationInstanceIDService.postFirebaseToken(token, this);
            }
        } else {
            // A user-resolvable problem gets the Play Services dialog, whose cancel shows a toast;
            // any other error only shows a toast.
            if (apiAvailability.isUserResolvableError(googleApiResponse)) {
                // Here we can show a dialog to ask the user to update google play services
                apiAvailability.getErrorDialog(this, googleApiResponse, GOOGLE_PLAY_SERVICE_REQUEST, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Toast.makeText(ZynappActivity.this, "Without updated Google Play Services you won't receive notifications", Toast.LENGTH_LONG).show();
                    }
                }).show();
            } else {
                googlePlayUpdatedFailed();
            }
        }
    }

    private void googlePlayUpdatedFailed() {
        Toast.makeText(this, "There is a problem with Google Play Services." +
                "You will likely not receive notifications until it is resolved", Toast.LENGTH_LONG).show();
    }

    public void doSync() {
        // With no account, nothing is requested.
        if (AccountCommon.getAccount() == null) return;
        Bundle options = new Bundle();
        // The manual and expedited flags ask the sync framework to run right away rather than wait
        // for its schedule.
        options.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        options.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(AccountCommon.getAccount(), "com.syvotia.android.client.production.v2", options);
    }

    private void startPeriodicSync() {
        // Nothing is scheduled without an account, including the foreground loop.
        if (AccountCommon.getAccount() == null) return;

        ContentResolver.addPeriodicSync(AccountCommon.getAccount(), "com.syvotia.android.client.production.v2", Bundle.EMPTY, MIN_BG_SYNC_INTERVAL_IN_SECONDS);

        // Cancels any loop left by an earlier resume before a new handler replaces mFGSyncHandler,
        // since removeCallbacks only reaches posts on the handler that queued them.
        stopFGSync();

        mFGSyncHandler = new Handler();
        mFGSyncRunnable = new Runnable() {
            public void run() {
                ZynappActivity.this.doSync();
                // Reschedules after each sync, so the loop repeats every 3 minutes until
                // stopFGSync.
                mFGSyncHandler.postDelayed(this, MIN_FG_SYNC_INTERVAL_IN_MILLIS);
            }
        };

        // The runnable's first run also calls doSync, so together with the direct call below each
        // resume requests two syncs in a row.
        mFGSyncHandler.post(mFGSyncRunnable);

        doSync();
    }

    /**
     * Removes only pending posts of the current runnable; the handler is kept.
     */
    public void stopFGSync() {
        if (mFGSyncHandler != null) {
            mFGSyncHandler.removeCallbacks(mFGSyncRunnable);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ZYNAPPACTIVITY", "onCreate()");
        mMetrics = new DisplayMetrics();
        ((WindowManager) getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(mMetrics);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Replaces the shared handler on each create; watchdog removal in onPause and onResume
        // acts on whichever handler is current.
        mHandler = new Handler();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mHandler != null) {
            mHandler.removeCallbacks(mWatchdogRunnable);
        }
        stopFGSync();
    }

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getInstance());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so PermissionDetector can react to the grant.
        PermissionDetector.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void pingDarcy(String url, AbstractSimpleHttpWorker.HttpCallback callback) {
        // Appends a slash to the base URL, so "x" becomes "x/", and runs the sign-in handler with
        // "ping".
        SignInHandler signInHandler = new SignInHandler(url + "/", callback);
        signInHandler.execute("ping");
    }

    public static boolean getToolTipSettingBoolean(String key) {
        boolean result = false;
        try {
            // A missing preference reads as "{}", an empty object.
            String toolTipProgressJSON = mPrefs.getString("tooltipprogress", "{}");
            JSONObject toolProgress = new JSONObject(toolTipProgressJSON);
            // optBoolean yields false for a missing key or a non-boolean value, and malformed
            // stored JSON also ends in false.
            result = toolProgress.optBoolean(key);
        } catch (JSONException e) {
        }

        return result;
    }

    public static boolean putToolTipSettingBoolean(String key, boolean value) {
        try {
            // Read-modify-write of the whole JSON string: if the stored string isn't valid JSON,
            // nothing is written and false is returned. apply() saves asynchronously.
            JSONObject toolProgress = new JSONObject(mPrefs.getString("tooltipprogress", "{}"));
            toolProgress.put(key, value);
            mPrefs.edit().putString("tooltipprogress", toolProgress.toString()).apply();
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    public static Long getToolTipSettingLong(String key) {
        Long result = null;
        try {
            String toolTipProgressJSON = mPrefs.getString("tooltipprogress", "{}");
            JSONObject toolProgress = new JSONObject(toolTipProgressJSON);
            // getLong throws for a missing key or a non-numeric value, so those cases, like
            // malformed JSON, return null rather than 0.
            result = toolProgress.getLong(key);
        } catch (JSONException e) {
        }

        return result;
    }

    public static boolean putToolTipSettingLong(String key, long value) {
        try {
            // Same read-modify-write as putToolTipSettingBoolean; the new long replaces any
            // earlier value under the key.
            JSONObject toolProgress = new JSONObject(mPrefs.getString("tooltipprogress", "{}"));
            toolProgress.put(key, value);
            mPrefs.edit().putString("tooltipprogress", toolProgress.toString()).apply();
        } catch (JSONException e) {
            return false;
        }
        return true;
    }
}
