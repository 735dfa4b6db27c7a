package com.syvotia.android.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.syvotia.android.client.sync.DarcyAuthenticator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Host stand-in for the system's AccountManagerService: with no cached token it asks the app's own
 * authenticator (as the system does through DarcyAuthenticatorService) and caches what it returns.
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
}
