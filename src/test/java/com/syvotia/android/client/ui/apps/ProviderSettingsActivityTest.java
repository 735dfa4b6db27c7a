package com.syvotia.android.client.ui.apps;

import static com.syvotia.android.client.DarcyAccounts.DARCY;
import static com.syvotia.android.client.DarcyAccounts.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.syvotia.android.client.DarcyAccounts;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.onboarding.AccountView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import darcy.DarcyStub;

/** Sign up, sign in, forgot password, sign out and delete account, from the account screens. */
@RunWith(RobolectricTestRunner.class)
public class ProviderSettingsActivityTest {

    private DarcyStub darcy;

    @Before
    public void startDarcy() throws Exception {
        darcy = DarcyStub.start();
    }

    @After
    public void stopDarcy() {
        darcy.stop();
    }

    private static AccountView accountScreen(ProviderSettingsActivity a, ProviderSettingsActivity.State state, String mail, String password) {
        a.setState(state);
        AccountView v = a.findViewById(R.id.accountview);
        v.mEditText_mailAddress.setText(mail);
        v.mEditText_password.setText(password);
        return v;
    }

    private static boolean toast(String text) throws InterruptedException {
        return idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20);
    }

    /** Create account runs handshake, signin and upgradeaccount and stores the Android account; a taken mail is refused. */
    @Test
    public void signUpCreatesTheDarcyAccountAndStoresItOnThePhone() throws Exception {
        DarcyAccounts.serverAccount("taken@example.com", "secret1");
        ProviderSettingsActivity a = DarcyAccounts.launch();

        AccountView v = accountScreen(a, ProviderSettingsActivity.State.ACCOUNT_CREATE, "taken@example.com", "secret1");
        v.mPrivacyPolicyAndTermsAndConditionsCheckBox.setChecked(true);
        v.mCreateAccount1Button.performClick();
        assertTrue(toast("account already exists!"));
        assertNull(AccountCommon.getAccount());

        v.mEditText_mailAddress.setText("new@example.com");
        v.mCreateAccount1Button.performClick();
        assertTrue(idleUntil(() -> AccountCommon.getAccount() != null, 20));

        assertEquals("new@example.com", AccountCommon.getAccount().name);
        String uuid = AccountCommon.getUserData("uuid");
        assertEquals(darcy.accountId("new@example.com"), darcy.accountId(uuid));
        assertEquals(uuid, AccountCommon.getUserData("mldid"));
        assertEquals("true", AccountCommon.getUserData("newAccount"));
        assertEquals("userAccount", AccountCommon.getUserData("mldaccounttype"));
        assertEquals(DARCY, AccountCommon.getUserData("darcy_url"));
        assertEquals("PRIVACY_COMPLETE", AccountCommon.getUserData("onboarding"));
    }

    /** Log in attaches this device to the account; a wrong password is refused and stores nothing. */
    @Test
    public void signInAttachesThisDeviceAndRefusesAWrongPassword() throws Exception {
        DarcyAccounts.serverAccount("me@example.com", "secret1");
        ProviderSettingsActivity a = DarcyAccounts.launch();

        AccountView v = accountScreen(a, ProviderSettingsActivity.State.ACCOUNT_LOGIN, "me@example.com", "wrong-one");
        v.mLogin2.performClick();
        assertTrue(toast("oops!, wrong account name or password!"));
        assertNull(AccountCommon.getAccount());

        v.mEditText_password.setText("secret1");
        v.mLogin2.performClick();
        assertTrue(idleUntil(() -> AccountCommon.getAccount() != null, 20));
        assertEquals(darcy.accountId("me@example.com"), darcy.accountId(AccountCommon.getUserData("uuid")));
        assertEquals("false", AccountCommon.getUserData("newAccount"));
        assertTrue(a.isFinishing());
    }

    /** Forgot password asks Darcy to mail the user and says so. */
    @Test
    public void forgotPasswordAsksDarcyForAResetMail() throws Exception {
        DarcyAccounts.serverAccount("me@example.com", "secret1");
        ProviderSettingsActivity a = DarcyAccounts.launch();

        accountScreen(a, ProviderSettingsActivity.State.ACCOUNT_FORGOTPASSWORD, "me@example.com", "").mResetPasswordButton.performClick();
        assertTrue(toast("thanks! we'll send you an email!"));
    }

    private ProviderSettingsActivity accountActivity() {
        ProviderSettingsActivity b = DarcyAccounts.accountScreen();
        assertEquals(ProviderSettingsActivity.State.ACCOUNT_LOGOUT, b.mState);
        return b;
    }

    private static void clickInDialog(int id) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.findViewById(id).performClick());
    }

    /** Log out detaches the device (account removed, Darcy account kept); delete needs the right password and removes both. */
    @Test
    public void accountScreenSignsOutAndDeletesTheAccount() throws Exception {
        DarcyAccounts.serverAccount("me@example.com", "secret1");
        DarcyAccounts.launchSignedIn("me@example.com", "secret1");
        String firstDevice = AccountCommon.getUserData("uuid");

        ProviderSettingsActivity b = accountActivity();
        b.findViewById(R.id.detach_existing_account_layout).performClick();
        clickInDialog(R.id.yes_click);
        assertTrue(idleUntil(() -> AccountCommon.getAccount() == null, 20));
        assertNull(darcy.accountId(firstDevice));
        assertNotNull(darcy.accountId("me@example.com"));

        ProviderSettingsActivity.loginToAccount(DARCY, "me@example.com", "secret1");
        assertTrue(idleUntil(() -> AccountCommon.getAccount() != null, 20));
        for (String password : new String[]{"wrong-one", "secret1"}) {
            b = accountActivity();
            b.findViewById(R.id.detach_existing_account_layout0).performClick();
            clickInDialog(R.id.delete_click);
            ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.password)).setText(password);
            clickInDialog(R.id.submit_click);
            clickInDialog(R.id.yes_click);
            if (password.startsWith("wrong")) {
                assertTrue(toast("you entered the wrong password"));
                assertNotNull(AccountCommon.getAccount());
            }
        }
        assertTrue(idleUntil(() -> AccountCommon.getAccount() == null, 20));
        assertNull(darcy.accountId("me@example.com"));
    }
}
