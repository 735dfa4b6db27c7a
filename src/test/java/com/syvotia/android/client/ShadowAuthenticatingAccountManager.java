package com.syvotia.android.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.syvotia.android.client.sync.DarcyAuthenticator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Host stand-in for the system's AccountManagerService: with no cached token it asks the app's own
 * authenticator (as the system does through DarcyAuthenticatorService) and caches what it returns;
 * getAuthTokenByFeatures (not shadowed by Robolectric) takes the one account of the type, as the system does.
 */
@Implements(AccountManager.class)
public class ShadowAuthenticatingAccountManager extends ShadowAccountManager {
    @Implementation
    @Override
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        String token = super.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
        if (token != null) return token;
        try {
            Bundle b = new DarcyAuthenticator(RuntimeEnvironment.getApplication()).getAuthToken(null, account, authTokenType, null);
            token = b == null ? null : b.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (Exception e) {
            return null;
        }
        if (token != null) setAuthToken(account, authTokenType, token);
        return token;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType, String[] features,
            Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions, AccountManagerCallback<Bundle> callback, Handler handler) {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account[] accounts = am.getAccountsByType(accountType);
        if (accounts.length != 1) throw new UnsupportedOperationException("account picker: " + accounts.length + " accounts");
        return am.getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
    }
}
