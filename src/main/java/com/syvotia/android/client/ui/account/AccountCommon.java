/*
 * Keeps the app's one account in Android's AccountManager and acts on login. storeZynappAccount
 * parses the id argument, then builds a callback that adds the account with its user data, reports
 * analytics, resets premium state, turns on sync, re-posts the Firebase token, enables this
 * device's local providers from the server list and finally flushes queued tasks. That callback
 * runs after the old account is removed, or at once when there is none. The getters read and write
 * user data of the first account of the type, and doAfterLoggedIn and runStoredTasks share the
 * static mDoAfterLogin queue.
 */
package com.syvotia.android.client.ui.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.syvotia.android.client.BuildConfig;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.notifications.NotificationInstanceIDService;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.apps.GetProvidersRequest;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountCommon {

    /**
     * Holds Runnables queued by doAfterLoggedIn while no account exists; runStoredTasks posts them
     * and empties the list.
     */
    static ArrayList<Runnable> mDoAfterLogin = new ArrayList<>();

    /**
     * Fetches the provider list and, for each entry whose deviceUuid equals this device's Android
     * id, looks up its providerTypeUuid in the table and sets that preference key to true. Types
     * missing from the table and failed requests change nothing, and no key is set to false here.
     */
    private static void turnOnLocalProvidersForThisAccount(final Context context) {
        final HashMap<String, String> mProviderLookupTable = new HashMap<>();
        mProviderLookupTable.put("5ef01e5f-4079-58ce-a704-81b4765a1e39", "location");
        mProviderLookupTable.put("72d11551-797c-5d89-8e59-cb3d57fed4e8", "application/calendar+json");
        mProviderLookupTable.put("276cee01-5a9f-5d90-9956-1ba721a406e2", "application/x.sms");
        mProviderLookupTable.put("1a5ef3cc-ef77-5808-8144-51be84b81898", "application/x.call-log");
        mProviderLookupTable.put("b3e7597f-7fe0-51e5-8ac7-554c6e26de44", "contacts");
        mProviderLookupTable.put("9c41c06f-4cc0-5267-a7c1-ff8a73791212", "image");

        new GetProvidersRequest((new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                for (int i = 0; i < response.length(); i++) {
                    JSONObject o_i = response.optJSONObject(i);
                    String deviceUuid = DarcyUtils.optString(o_i, "deviceUuid");
                    // The null check comes first so equals is never called on a missing
                    // deviceUuid; entries for other devices are ignored.
                    if ((deviceUuid != null) && deviceUuid.equals(DarcyUtils.getAndroidId(context))) {
                        String providerTypeUuid = DarcyUtils.optString(o_i, "providerTypeUuid");
                        String providerKey = mProviderLookupTable.get(providerTypeUuid);
                        // Provider types without a local preference are skipped
                        if (providerKey == null) {
                            continue;
                        }
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(providerKey, true).apply();
                    }
                }
            }
        }), new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }).addToQueue();
    }

    /**
     * accountId_in may be a JSON object or a plain id. For {"deviceUuid":"d1","mixpanelId":"m1"}
     * the account id becomes d1 and the analytics id m1; for d1 the parse fails, d1 is kept and
     * the analytics id stays null. A JSON object without deviceUuid yields an empty id, since
     * optString defaults to an empty string.
     */
    public static void storeZynappAccount(final Context context, final boolean newAccount, final String darcyUrl, String accountName,
                                          String accountId_in, final String mldAccountType, final boolean facebookConsent) {
        // This is read before the callback is built, because the new account is only added once
        // this one is removed.
        Account oldAccount = getAccount();
        String mixpanelId_in = null;
        try {
            JSONObject j = new JSONObject(accountId_in);
            accountId_in = j.optString("deviceUuid");
            mixpanelId_in = DarcyUtils.optString(j, "mixpanelId");
        } catch (JSONException ex) {
            // never mind
        }
        final String accountId = accountId_in;
        final String mixpanelId = mixpanelId_in;

        final String accountName_final = accountName;

        AccountManagerCallback<Boolean> addAccount = new AccountManagerCallback<Boolean>() {
            @Override
            public void run(AccountManagerFuture<Boolean> future) {
                Account account = new Account(accountName_final, "com.syvotia.android.client.production.v2");
                // No password or extras are given; the id is stored under both mldid and uuid, and
                // the account name under both mail and name.
                getAccountManager().addAccountExplicitly(account, null, null);
                getAccountManager().setUserData(account, "mldid", accountId);
                getAccountManager().setUserData(account, "mldaccounttype", mldAccountType);
                getAccountManager().setUserData(account, "mail", accountName_final);
                getAccountManager().setUserData(account, "name", accountName_final);
                getAccountManager().setUserData(account, "darcy_url", darcyUrl);
                getAccountManager().setUserData(account, "uuid", accountId);
                getAccountManager().setUserData(account, "newAccount", newAccount ? "true" : "false");
                getAccountManager().setUserData(account, "reported_login_to_mixpanel", "false");

                if (ProviderSettingsActivity.mMode == ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING) {
                    getAccountManager().setUserData(account, "onboarding", "PRIVACY_COMPLETE");
                }

                // A new account tracks logged in and aliases the analytics id, then the call below
                // also tracks created, so it reports both events. An existing account sets its
                // identity and reports logged in only.
                if (newAccount) {
                    Mixpanel.trackAccount(context, "logged in", facebookConsent);
                    Mixpanel.alias(context, mixpanelId);
                } else {
                    Mixpanel.setIdentity(context, mixpanelId);
                }

                Mixpanel.trackAccount(context, newAccount ? "created" : "logged in", facebookConsent);

                // Old user preferences are cleared and the premium state is reset to NOTCHECKED,
                // so checkFreeOrPremium starts afresh for this account.
                if (PQFActivity.getInstance() != null) {
                    PQFActivity.getInstance().removeUserPrefs();
                }

                PQFActivity.mFreePremiumState = PQFActivity.FreePremiumState.NOTCHECKED;
                PQFActivity.checkFreeOrPremium();

                // The account type string doubles as the sync authority, matching the type that
                // getAccount queries.
                ContentResolver.setIsSyncable(account, "com.syvotia.android.client.production.v2", 1);
                ContentResolver.setSyncAutomatically(account, "com.syvotia.android.client.production.v2", true);
                ZynappActivity.getPrefs().edit().putString("user_id", accountId).apply();

                // Update SyvoTia account to SharedPreferences
                ZynappActivity.getPrefs().edit().putString("mail", accountName_final).apply();
                // Removing the flag lets the token be posted again for the new account;
                // PARALLEL_INSTALL builds skip the post.
                PreferenceManager.getDefaultSharedPreferences(ZynappActivity.getInstance()).edit().remove("postedFirebaseToken").apply();
                if (!BuildConfig.PARALLEL_INSTALL) {
                    NotificationInstanceIDService.postFirebaseToken(FirebaseInstanceId.getInstance().getToken(), ZynappActivity.getInstance());
                }
                if (PQFActivity.getInstance() != null) {
                    PQFActivity.getInstance().checkUserPrefs();
                    // Any exception from clearing the view controllers is swallowed, so the
                    // remaining steps still run.
                    try {
                        PQFActivity.getAllViewControllers().clear();
                    } catch (Exception e) {
                    }
                }
                // Queued tasks run last, after the account and its data exist, and they are posted
                // to the handler rather than run inline.
                turnOnLocalProvidersForThisAccount(context);
                runStoredTasks();
            }
        };

        // With an old account, adding waits for its asynchronous removal and runs as the
        // AccountManager callback, whose future is not read; otherwise it runs at once with a null
        // future.
        if (oldAccount != null) {
            removeAccount(context, oldAccount, addAccount, null, false);
        } else {
            addAccount.run(null);
        }
    }

    public static void runStoredTasks() {
        for (Runnable r : mDoAfterLogin) {
            ZynappActivity.getHandler().post(r);
        }
        mDoAfterLogin.clear();
    }

    /**
     * Reports deleted or logged out and resets analytics before the asynchronous removal; callback
     * and handler go straight to AccountManager.
     */
    public static void removeAccount(Context context, Account account, AccountManagerCallback<Boolean> callback, Handler handler, boolean deleted) {
        Mixpanel.trackAccount(context, deleted ? "deleted" : "logged out", false);
        Mixpanel.reset(context);
        getAccountManager(context).removeAccount(account, callback, handler);
    }

    public static AccountManager getAccountManager() {
        return AccountManager.get(ZynappActivity.getInstance());
    }

    public static AccountManager getAccountManager(Context context) {
        return AccountManager.get(context);
    }

    public static String getUserData(String key) {
        return getUserData(ZynappActivity.getInstance(), key);
    }

    /**
     * Returns null when the context is null or no account of the type exists.
     */
    public static String getUserData(Context context, String key) {
        if (context == null) {
            return null;
        }

        if (getAccount(context) != null) {
            return getAccountManager(context).getUserData(getAccount(context), key);
        } else {
            return null;
        }
    }

    /**
     * Does nothing when the context is null or there is no account, so writes made before login
     * are dropped.
     */
    public static void setUserData(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        Account a = getAccount(context);
        if (a == null) {
            return;
        }
        getAccountManager(context).setUserData(getAccount(context), key, value);
    }

    public static Account getAccount() {
        return getAccount(ZynappActivity.getInstance());
    }

    /**
     * Only the first account of the type is used; with none, a warning is logged and null is
     * returned.
     */
    public static Account getAccount(Context context) {
        Account[] accArray = AccountManager.get(context).getAccountsByType("com.syvotia.android.client.production.v2");

        if (accArray.length == 0) {
            Log.w("AccountCommon", "getAccount found no accounts");
            return null;
        }

        return accArray[0];
    }

    public static String getDarcyUrl() {
        return getDarcyUrl(ZynappActivity.getInstance());
    }

    public static String getDarcyUrl(Context context) {
        String darcyUrl = getUserData(context, "darcy_url");
        // A missing URL is replaced by the built-in default and written back to the account, so
        // later reads find it; with no account the default is returned but not stored.
        if (darcyUrl == null) {
            darcyUrl = "https://api.example:8443/Darcy";
            Account a = getAccount(context);
            if (a != null) {
                getAccountManager(context).setUserData(getAccount(context), "darcy_url", darcyUrl);
            }
        }

        return darcyUrl;
    }

    /**
     * When logged in, the task is posted to the handler and runs later; otherwise it waits in the
     * queue until storeZynappAccount's callback drains it.
     */
    public static void doAfterLoggedIn(Runnable r) {
        if (getAccount() != null)
            ZynappActivity.getHandler().post(r);
        else {
            mDoAfterLogin.add(r);
        }
    }
}
