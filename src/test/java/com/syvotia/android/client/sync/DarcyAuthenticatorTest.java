package com.syvotia.android.client.sync;

import static com.syvotia.android.client.DarcyAccounts.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.syvotia.android.client.DarcyAccounts;
import com.syvotia.android.client.ui.account.AccountCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
public class DarcyAuthenticatorTest {

    /** getAuthToken signs in synchronously (SignInHandler.getUserOk) for a session token; once Darcy has no such account, the account is removed. */
    @Test
    public void sessionTokenFromSignInAndAccountRemovedWhenDarcyForgetsIt() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            DarcyAccounts.serverAccount("me@example.com", "secret1");
            DarcyAccounts.launchSignedIn("me@example.com", "secret1");
            Account account = AccountCommon.getAccount();
            DarcyAuthenticator authenticator = new DarcyAuthenticator(RuntimeEnvironment.getApplication());

            Bundle b = authenticator.getAuthToken(null, account, DarcyAuthenticator.SESSION_TOKEN, null);
            String token = b.getString(AccountManager.KEY_AUTHTOKEN);
            assertEquals(darcy.accountId("me@example.com"), darcy.accountId(token));

            DarcyAccounts.get(DarcyAccounts.DARCY + "/detachaccount/" + token); // this device signed out elsewhere
            assertNull(authenticator.getAuthToken(null, account, DarcyAuthenticator.SESSION_TOKEN, null));
            assertTrue(idleUntil(() -> AccountCommon.getAccount() == null, 20));
        } finally {
            darcy.stop();
        }
    }
}
