package com.syvotia.android.client.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.syvotia.android.client.AppSession;
import com.syvotia.android.client.ShadowMimeBitmapFactory;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMimeBitmapFactory.class)
public class UpgradeActivityTest {

    /** Once Darcy answers sign-in with "upgrade-client", the app asks for an update and its button opens the app's store page. */
    @Test
    public void signInThatAsksForAnUpgradeOpensTheUpgradeScreen() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            AppSession app = AppSession.signedUp("old@example.com");
            darcy.minimumClientBuild = 300000;   // the app signs in as build 200002
            PQFActivity.checkFreeOrPremium();
            assertTrue(app.until(() -> app.top() instanceof UpgradeActivity, 10));
            assertTrue(SignedIn.clickText(app.top().getWindow().getDecorView(), "Update"));
            app.step();
            Intent store = app.outside.get(app.outside.size() - 1);
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(Uri.parse("market://details?id=com.syvotia.android.client"), store.getData());
        } finally {
            darcy.stop();
        }
    }
}
