package com.syvotia.android.client;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The launcher's splash asks Darcy's info and, with no account yet, moves on to the onboarding. */
    @Test
    public void launcherLeavesTheSplashForTheOnboardingOnceDarcyAnswers() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            Activity top = AppStart.launch(10, null);
            assertTrue(String.valueOf(top), top instanceof ProviderSettingsActivity);
        } finally {
            darcy.stop();
        }
    }
}
