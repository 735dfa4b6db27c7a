/*
 * Sends the device's Firebase messaging token to the server's credentials endpoint and records the
 * outcome in default shared preferences. onTokenRefresh reads the new token and hands it to
 * postFirebaseToken, which is public and static so it can also be called with any context. That
 * method builds a JSON credential from the first account of the app's account type and runs the
 * POST on a background worker. The POSTED_FIREBASE_TOKEN flag is set to true on a 200 reply and
 * removed on any other code or on an I/O error.
 */
package com.syvotia.android.client.notifications;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.ui.account.AccountCommon;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to get the instance ID token from Firebase
 */
public class NotificationInstanceIDService extends FirebaseInstanceIdService {
    /**
     * True means the last token post got a 200; the key is removed after any failed post, so
     * absence means not posted or failed.
     */
    public static final String POSTED_FIREBASE_TOKEN = "postedFirebaseToken";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("Token Refresh", "Token refreshed");

        // The application context is passed because the callback keeps it until the background
        // post finishes.
        postFirebaseToken(refreshedToken, getApplicationContext());

        super.onTokenRefresh();
    }

    public static void postFirebaseToken(String refreshedToken, Context context) {
        // A null token posts nothing and leaves the flag as it was.
        if(refreshedToken == null) return;
        Log.d("POST Firebase token", "Posting token");
        try {
            AccountManager am = AccountManager.get(context);
            Account[] accounts = am.getAccountsByType("com.syvotia.android.client.production.v2");

            // With no account of this type there is no user id to send, so the post is skipped and
            // the flag is left untouched.
            if (accounts == null || accounts.length == 0) {
                return;
            }

            JSONObject jsonRequest = new JSONObject();
            // Only the first account is used; its "mldid" user data is sent as the uuid.
            jsonRequest.put("uuid", am.getUserData(accounts[0], "mldid"));
            jsonRequest.put("credential_type", 8);
            // The device id and the token together identify this device's credential.
            jsonRequest.put("deviceUUID", DarcyUtils.getAndroidId(context));
            jsonRequest.put("deviceToken", refreshedToken);

            String path = Uri.parse(AccountCommon.getDarcyUrl()).buildUpon()
                    .appendPath("credentials")
                    .build().toString();
            final PostCredentialsWorker httpClient = new PostCredentialsWorker(path, new AbstractSimpleHttpWorker.HttpCallback() {
                @Override
                public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int code) {
                    // Only exactly 200 counts as success; any other code, including another 2xx,
                    // clears the flag.
                    if (200 == code) {
                        Log.d("Firebase token", "Token posted to Darcy " + response);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        prefs.edit().putBoolean(POSTED_FIREBASE_TOKEN, true).apply();

                    } else {
                        Log.d("Firebase token error", "Firebase credential update failed\n " + response);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        prefs.edit().remove(POSTED_FIREBASE_TOKEN).apply();
                    }
                }

                @Override
                public void onIOException(IOException e) {
                    Log.d("Firebase token error", "Firebase credential update failed");
                    // The stack trace is printed, and then the flag is cleared just as for a
                    // non-200 reply.
                    e.printStackTrace();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    prefs.edit().remove(POSTED_FIREBASE_TOKEN).apply();
                }
            });
            // The JSON string becomes params[0] in doInBackground, where it is posted as the body.
            httpClient.execute(jsonRequest.toString());

        } catch (JSONException e) {
            // Only errors while building the JSON are caught here; they are printed and nothing is
            // sent.
            e.printStackTrace();
        }
    }

    private static class PostCredentialsWorker extends AbstractSimpleHttpWorker {
        public PostCredentialsWorker(String path, HttpCallback callback) {
            super(path, callback);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The URL is built on the worker thread. A malformed path throws
                // MalformedURLException, an IOException, so it is stored in exception like any
                // network failure.
                url = new URL(path);
                return simplePost(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
                exception = e;
                return null;
            }
        }
    }


}
