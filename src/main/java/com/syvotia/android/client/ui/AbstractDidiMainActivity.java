/*
 * Base screen for the client's main activities. At creation it starts an error report if a saved
 * stack trace file exists, then records the app version and asks the backend for its version. The
 * report first asks the account manager for a session token. It then reads and deletes the trace
 * file, builds a message with device details and both version names, and opens an email chooser
 * with the provider log attached. Both version names live in default shared preferences, where the
 * report reads them. Menu items start the report or the settings screen.
 */
package com.syvotia.android.client.ui;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.ui.settings.DynamicSettingsActivity;
import com.syvotia.android.client.PresleyQueue;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.account.AccountCommon;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class AbstractDidiMainActivity extends ZynappActivity {
    /**
     * Cap in bytes on how much of the stack trace readFileToString keeps; the check runs before
     * each line is appended, so the result can exceed it by up to one line.
     */
    public static final int MAX_SIZE = 50000;
    /**
     * Request code compared in onActivityResult; a cancelled result for it shows a warning about
     * Google Play Services.
     */
    private static final int GOOGLE_PLAY_SERVICE_REQUEST = 101;
    /**
     * Used both as the path segment of the backend version URL and as the tag on that request.
     */
    protected static final String VERSION_REQUEST = "version";
    private BroadcastReceiver notificationReceiver;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getFileStreamPath only builds a path in private app storage; exists() decides whether a
        // report is due.
        File stacktrace = (getBaseContext().getFileStreamPath("stacktrace.log"));
        if (stacktrace.exists()){
            sendErrorReportEmail();
        }
        // The version name is stored here before the asynchronous token callback builds the
        // report, but the backend version arrives over the network, so a report may show the value
        // kept from an earlier run.
        updateVersionName();
    }

    /**
     * The session id may be an error text when no token was obtained. If reading the trace throws
     * an IOException, the file is not deleted and no email is offered.
     */
    protected void sendErrorReportEmail(final String sessionId) {
        try {
            String errors = readFileToString("stacktrace.log");
            // Deleted once read: the report is built in the token callback, after onCreate returns.
            deleteFile("stacktrace.log");
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Falls back to "-" when updateVersionName has never stored a value; the version code
            // stays -1 if the package lookup fails.
            String versionNumber = settings.getString("version_name", "-");
            int versionCodeInt = -1;
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionCodeInt = pInfo.versionCode;
            } catch (Exception e) {
                Log.e("DIDI", "exception"  + e);
            }

            final String message = "---DEVICE INFORMATION---\n" +
                    "Brand: " + android.os.Build.BRAND + "\n" +
                    "Device: " + android.os.Build.DEVICE + "\n" +
                    "Model: " + android.os.Build.MODEL + "\n" +
                    "Android version: " + Build.VERSION.SDK_INT + "\n" +
                    "DidiClient version: " + versionNumber + " " + versionCodeInt + "\n" +
                    "Backend version: " + settings.getString("back_end_version_name", "-") + "\n" +
                    "Session ID: " + sessionId + "\n" +
                    "---ERRORS---" + "\n" +
                    errors;
            DarcyUtils.getCurrentProviderLogFileName();
            // Attached as a file URI from app-specific external storage, whether or not that file
            // exists.
            File providerLogs = new File(getExternalFilesDir(null), DarcyUtils.getCurrentProviderLogFileName());
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Android DidiClient logs: " + versionNumber);
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(providerLogs));

            // With no app that handles mailto, nothing is shown, and the trace file has already
            // been deleted by this point.
            if (emailIntent.resolveActivity(getPackageManager()) != null) {
                int SELECT_EMAIL_PROVIDER = 1001;
                startActivityForResult(Intent.createChooser(emailIntent, getResources().getString(R.string.send_error)), SELECT_EMAIL_PROVIDER);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Send logs with error message to support
    protected void sendErrorReportEmail() {
        // Requests a session_token for the production account type, passing the current activity
        // so the system can prompt for an account. With a null handler the callback runs on the
        // main thread. The bundle's authtoken value becomes the session id; on any failure the
        // exception message is sent in its place, so a report is still built.
        AccountCommon.getAccountManager()
                .getAuthTokenByFeatures("com.syvotia.android.client.production.v2", "session_token", null,
                        ZynappActivity.getInstance(), null, null,
                        new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                try {
                                    Bundle bnd = future.getResult();

                                    String sessionId = bnd.getString("authtoken");
                                    sendErrorReportEmail(sessionId);
                                }
                                catch (Exception e) {
                                    sendErrorReportEmail("Exception! " + e.getMessage());
                                }
                            }}, null);
        }

    // Reads a local file into a String, stopping once about MAX_SIZE bytes have been read
    private String readFileToString(String uri) throws IOException {
        BufferedReader reader = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            reader = new BufferedReader(new InputStreamReader(openFileInput(uri)));
            String line;
            // Each line is re-encoded as UTF-8 with a newline, so CRLF endings become LF. Example:
            // with 49,990 bytes stored, a 100-byte line is still written (50,091 bytes) and the
            // next check ends the loop. A missing file returns an empty string; other read errors
            // propagate after both streams are closed.
            while ((line = reader.readLine()) != null && bos.size() <= MAX_SIZE) {
                try {
                    bos.write(line.getBytes("UTF-8"));
                    bos.write('\n');
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            bos.flush();
            return bos.toString();
        } catch (FileNotFoundException e) {
            // A missing file yields an empty string
        } finally {
            if (reader != null) {
                reader.close();
            }
            bos.close();
        }
        return "";
    }

    protected void updateVersionName() {
        try {
            final String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            final int code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The raw response body of this request is stored as back_end_version_name.
            String url = AccountCommon.getDarcyUrl() + "/" + VERSION_REQUEST;
            prefs.edit().putString("version_name", version).apply();
            prefs.edit().putString("version_code_string", Integer.toString(code)).apply();

            PresleyQueue presley = PresleyQueue.getInstance();
            presley.addToRequestQueue(new StringRequest(url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        updateBackendVersion(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        Log.d("Didi","Volley Error");
                        // A failed request only shows a toast; the backend version stored earlier
                        // stays in place.
                        notifyVersionError();
                    }
                }).setTag(VERSION_REQUEST));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void updateBackendVersion(String response) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putString("back_end_version_name", response).apply();
    }

    protected void notifyVersionError() {
        Toast.makeText(this,"error while fetching back end version information", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void handleSignInNetworkError(String errorMessage) {
        Toast.makeText(this, errorMessage + "\nCould not sign in to Darcy, check network and try again later", Toast.LENGTH_LONG).show();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Starts the token-then-report flow even when no trace file exists, in which case the
            // errors section is empty.
            case R.id.action_send_log:
                sendErrorReportEmail();
                return true;
            case R.id.action_settings:
                startSettingsActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch(requestCode) {
            case GOOGLE_PLAY_SERVICE_REQUEST:
                // 0 is Activity.RESULT_CANCELED.
                if(resultCode == 0){
                    Toast.makeText(this,"There is a problem with Google Play Services." +
                            "You will likely not receive notifications until it is resolved", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override protected void onPause(){
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.notificationReceiver);
    }

    protected void startSettingsActivity() {
        Intent settingsIntent = new Intent(getApplicationContext(), DynamicSettingsActivity.class);
        // Request code 1, like the chooser's 1001, is not matched in onActivityResult and goes to
        // the superclass.
        startActivityForResult(settingsIntent, 1);
    }
}
