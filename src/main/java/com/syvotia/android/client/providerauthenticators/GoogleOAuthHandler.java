/*
 * Links a Google account by getting a server auth code from Google Play services and passing it to
 * execute(). The first constructor opens the account picker and fetches the server client id and
 * scopes. The second, used for a retry, receives all three values and asks for a code straight
 * away. getAuthCode needs the account name, client id and scopes, returns early until all are set,
 * and runs on one background thread shared by every instance. If the server answers
 * resendAuthCode, the cached code is cleared and a fresh handler built from the stored values
 * starts over.
 */
package com.syvotia.android.client.providerauthenticators;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.SignInHandler;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle the set up of authenticated providers
 */
public class GoogleOAuthHandler extends AbstractAuthenticationHandler {

    /**
     * Account type passed to the picker and to the Account used for the token request.
     */
    public static final String GOOGLE_ACCOUNT = "com.google";

    /**
     * Request codes that let onActivityResult tell the account picker's result from the consent
     * screen's result.
     */
    public static final int REQUEST_CODE_PICK_GOOGLE_ACCOUNT = 1000;
    public static final int REQUEST_USER_RECOVER_OAUTH = 1001;

    private String mGoogleAccountName;

    private String mGoogleServerClientID;
    private String mGoogleScopes;

    // do the googles in another thread
    private Handler mHandler;
    /**
     * Shared across instances and created once under the class lock in init(); each instance only
     * builds its own Handler on this thread's looper.
     */
    private static HandlerThread sHandlerThread;

    private String mAuthCode;
    /**
     * Copy of the last code sent, kept after mAuthCode is cleared so that a rejected code can be
     * removed from the token cache in onPostExecute.
     */
    private String mSavedAuthCode;

    private void init() {
        HandlerThread handlerThread;
        // The lock makes two handlers built at the same moment start one thread, not two.
        synchronized (GoogleOAuthHandler.class) {
            if (sHandlerThread == null) {
                sHandlerThread = new HandlerThread("GoogleAuthHandlerThread");
                sHandlerThread.start();
            }
            handlerThread = sHandlerThread;
        }

        // getLooper waits until the started thread has a looper, so mHandler is usable when init
        // returns.
        Looper looper = handlerThread.getLooper();
        mHandler = new Handler(looper);
    }

    public GoogleOAuthHandler(ProviderSettingsActivity providerSettings, String providerName, String providerDisplayName, int providerType) {
        super(providerSettings, providerName, providerDisplayName, providerType);

        // The chosen account arrives in onActivityResult under REQUEST_CODE_PICK_GOOGLE_ACCOUNT.
        // init() runs before the fetch because the fetch's callback posts to mHandler.
        Intent accountPicker = AccountPicker.newChooseAccountIntent(null, null, new String[] { GOOGLE_ACCOUNT }, true, null, null, null, null);
        ZynappActivity.getInstance().startActivityForResult(accountPicker, REQUEST_CODE_PICK_GOOGLE_ACCOUNT);
        init();
        getClientIDAndScopes();
    }

    public GoogleOAuthHandler(ProviderSettingsActivity providerSettings, String providerName, String providerDisplayName, int providerType, String googleAccountName, String clientID, String scopes) {
        super(providerSettings, providerName, providerDisplayName, providerType);

        mGoogleAccountName = googleAccountName;
        mGoogleServerClientID = clientID;
        mGoogleScopes = scopes;
        init();

        // All three values are given, so the code request can start at once on the background
        // thread.
        mHandler.post(new Runnable() {
            public void run() {
                getAuthCode();
            }
        });
    }


    /**
     * Joins the string forms of the elements with the delimiter: ["a","b"] with " " gives "a b"
     * and an empty array gives "". A JSONException gives null, which leaves mGoogleScopes null and
     * keeps getAuthCode from going further.
     */
    private String joinJSONArray(JSONArray array, String delimiter) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < array.length(); i++) {
            if (i > 0)
                buffer.append(delimiter);
            try {
                buffer.append(array.get(i).toString());
            } catch (JSONException e) {
                return null;
            }
        }

        return buffer.toString();
    }

    private void getClientIDAndScopes() {
        new SignInHandler(AccountCommon.getDarcyUrl(), new AbstractSimpleHttpWorker.HttpCallback() {
            @Override
            public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int responseCode) {
                try {
                    JSONObject object = new JSONObject(httpWorker.getResult());
                    mGoogleServerClientID = object.optJSONObject("google").getString("applicationId");
                    JSONObject jo = object.optJSONObject("google").getJSONObject("scopeByType");
                    // Scopes are chosen by provider type: with mProviderType 3 the list under key
                    // "3" of scopeByType is used, and a missing key throws into the catch below.
                    JSONArray scopes = jo.getJSONArray(String.valueOf(mProviderType));

                    mGoogleScopes = joinJSONArray(scopes, " ");

                    // The token request is posted to the background thread, where it still returns
                    // early if no account has been picked yet.
                    mHandler.post(new Runnable() {
                        public void run() {
                            getAuthCode();
                        }
                    });
                } catch (Exception e) {
                    Toast.makeText((ProviderSettingsActivity) callback, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onIOException(IOException exception) {
                // nothing to do yet after failure
            }
        }).execute("/clientidsandscopes");

    }

    private void getAuthCode() {
        if (mGoogleServerClientID == null || mGoogleScopes == null || mGoogleAccountName == null)
            return;

        Account account = new Account(mGoogleAccountName, GOOGLE_ACCOUNT);
        // Asks for a server auth code rather than a plain token: client id abc with scopes "s1 s2"
        // gives oauth2:server:client_id:abc:api_scope:s1 s2.
        String scopes = "oauth2:server:client_id:" + mGoogleServerClientID + ":api_scope:" + mGoogleScopes;

        try {
            // getToken blocks on the network, which is why every call of getAuthCode goes through
            // mHandler.
            mAuthCode = GoogleAuthUtil.getToken(ZynappActivity.getInstance(), account, scopes);
        } catch (UserRecoverableAuthException e) {
            // Start the user recoverable action using the intent returned by
            // getIntent()
            ZynappActivity.getInstance().startActivityForResult(e.getIntent(), REQUEST_USER_RECOVER_OAUTH);
        } catch (GoogleAuthException e) {
            Toast.makeText(ZynappActivity.getInstance(), "Failure to connect to Google, unlikely to succeed.\n"+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.d("Didi", "io exception during google auth", e);
            Toast.makeText(ZynappActivity.getInstance(), "There was a network problem while attempting to connect to Google, try again later\n"+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are dropped, leaving the stored account and code unchanged.
        if (resultCode != ZynappActivity.RESULT_OK)
            return;

        switch(requestCode) {
            case REQUEST_CODE_PICK_GOOGLE_ACCOUNT: {
                if (!data.hasExtra(AccountManager.KEY_ACCOUNT_NAME))
                    break;

                mGoogleAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                // Runs the token request and the send together on the background thread, so the
                // send sees the code just obtained; errors from the send are only logged.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getAuthCode();
                        try {
                            onSendCredentials();
                        } catch(Exception e) {
                            Log.e("ZYNAPP", "exception", e);
                        }
                    }
                });
            }
            break;

        case REQUEST_USER_RECOVER_OAUTH: {
                if (!data.hasExtra(AccountManager.KEY_ACCOUNT_NAME))
                    break;

                mGoogleAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                // After the consent screen the code comes back in the result extras, so it is sent
                // directly without another getToken call.
                mAuthCode = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);

                onSendCredentials();
            }
        }
    }


    @Override
    public void onSendCredentials() {

        // Without a code nothing is put or sent.
        if (mAuthCode == null)
            return;

        putCredential("credential_type", 2);
        putCredential("auth_code", mAuthCode);

        // One-element array holding the provider type; for example, type 3 gives [3].
        long[] provider_type_ids = new long[1];
        provider_type_ids[0] = mProviderType;
        putCredential("provider_type_ids", provider_type_ids);

        try {
            // Saved before execute() so that onPostExecute can clear this code if the server asks
            // for a new one.
            mSavedAuthCode = mAuthCode;

            execute();
            // Cleared only when execute() returns normally; if it throws, the code stays and a
            // later call can try it again.
            mAuthCode = null;
        } catch (Exception e) {
            Log.e("ZYNAPP", "failed to send Google credentials", e);
            Toast.makeText(ZynappActivity.getInstance(), "Failed to send Google credentials\n"+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);

        if (response.equals("resendAuthCode")) {
            // drop the rejected code and start over with a fresh handler
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        // clearToken runs on the background thread, and only after it is the new
                        // handler built on the main handler. Because the new handler posts its
                        // getToken to the same thread, that call comes after the cached code is
                        // gone.
                        GoogleAuthUtil.clearToken(ZynappActivity.getInstance(), mSavedAuthCode);
                        ZynappActivity.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The retry constructor reuses the account, client id and scopes,
                                // so neither the picker nor the server fetch is repeated.
                                new GoogleOAuthHandler((ProviderSettingsActivity)callback, mProviderName, mProviderDisplayName, mProviderType, mGoogleAccountName, mGoogleServerClientID, mGoogleScopes);
                            }
                        });
                    } catch (Exception e) {
                        Log.e("DIDI", e.toString());
                    }
                }
            });
        }
    }
}
