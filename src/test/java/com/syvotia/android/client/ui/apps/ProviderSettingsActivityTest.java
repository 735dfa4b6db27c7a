package com.syvotia.android.client.ui.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.util.Base64;
import android.view.View;

import com.syvotia.android.client.AppStart;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.onboarding.AccountView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
public class ProviderSettingsActivityTest {

    /** J2: a new user goes intro → sign-up → privacy → the three app pages → loading → "start exploring". */
    @Test
    public void fullOnboardingEndsWithOnboardedEvent() throws Exception {
        Steps.device();
        DarcyStub darcy = DarcyStub.start();
        try {
            ProviderSettingsActivity a = (ProviderSettingsActivity) AppStart.launch(5, null);
            assertEquals(ProviderSettingsActivity.State.INTRO_SCREEN, a.mState);
            a.mOnboardingView.mContinue.performClick();
            assertEquals(ProviderSettingsActivity.State.ACCOUNT_CREATE, a.mState);

            AccountView account = a.findViewById(R.id.accountview);
            account.mEditText_mailAddress.setText("ann@mail.example");
            account.mEditText_password.setText("secret1");
            account.mPrivacyPolicyAndTermsAndConditionsCheckBox.performClick();
            account.mCreateAccount1Button.performClick();
            Steps.until("privacy page after sign-up", 10, () -> a.mState == ProviderSettingsActivity.State.PRIVACY_COMPLETE);
            assertEquals("PRIVACY_COMPLETE", AccountCommon.getUserData(a, "onboarding"));

            a.findViewById(R.id.continue_button).performClick();
            assertEquals(ProviderSettingsActivity.State.APPS1, a.mState);
            Steps.until("photo providers listed", 5, () -> a.mAdapter.getGroupCount() > 3);
            a.onContinuePressed();
            assertEquals(ProviderSettingsActivity.State.APPS2, a.mState);
            assertEquals("APPS2", AccountCommon.getUserData(a, "onboarding"));

            // No account and no photos: the app insists; a long press on OK skips.
            Steps.until("Spotify listed", 5, () -> a.mAdapter.getGroupCount() > 1);
            a.findViewById(R.id.floating_continue_button).performClick();
            AlertDialog mustConnect = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(mustConnect.isShowing());
            assertEquals(ProviderSettingsActivity.State.APPS2, a.mState);
            mustConnect.findViewById(R.id.ok_button).performLongClick();
            assertEquals(ProviderSettingsActivity.State.APPS3, a.mState);

            a.findViewById(R.id.floating_continue_button).performClick();
            assertEquals(ProviderSettingsActivity.State.LOADING, a.mState);
            View stillLoading = a.findViewById(R.id.content_still_loading);
            Steps.run(1);
            assertEquals(View.VISIBLE, stillLoading.getVisibility());

            // Five items arrive at Darcy: the loading screen stops saying it is still loading.
            String s = Steps.session(AccountCommon.getUserData(a, "uuid"));
            for (int i = 0; i < 5; i++) {
                String text = Base64.encodeToString(("note " + i).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                Steps.darcy("dent/" + s, "{\"id\":\"n" + i + "\",\"provider\":\"test\",\"originator\":\"test\",\"contentType\":\"text/plain\",\"content\":\"" + text + "\"}");
            }
            Steps.until("still-loading text hidden", 5, () -> stillLoading.getVisibility() == View.GONE);

            a.findViewById(R.id.start_exploring_1).performClick();
            assertTrue(a.isFinishing());
            assertNull(AccountCommon.getUserData(a, "onboarding"));
            Steps.until("onboarded event at Darcy", 5,
                    () -> darcy.events("ann@mail.example").stream().anyMatch(e -> "onboarded".equals(e.get("name"))));
        } finally {
            darcy.stop();
        }
    }
}
