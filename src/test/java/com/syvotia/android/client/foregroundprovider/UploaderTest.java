package com.syvotia.android.client.foregroundprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.syvotia.android.client.AppSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.syvotia.android.client.ShadowMimeBitmapFactory;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.Map;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMimeBitmapFactory.class)
public class UploaderTest {

    /**
     * An image another app shares with the launcher is uploaded to Darcy as a dent of the signed-in
     * account, two shared in one second as two; a "shared" file from the app's own storage is refused.
     */
    @Test
    public void imageSharedFromAnotherAppBecomesADent() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            AppSession app = AppSession.signedUp("share@example.com");
            app.shareImage(new File(app.context.getCacheDir(), "own.jpg"));
            app.shareImage(null);
            app.shareImage(null);   // a second one in the same second
            assertTrue("not two dents", app.until(() -> darcy.dents("share@example.com").size() > 1, 20));
            app.run(1000);
            List<Map<String, Object>> dents = darcy.dents("share@example.com");
            assertEquals(String.valueOf(dents), 2, dents.size());
            assertTrue(String.valueOf(dents.get(1)), String.valueOf(dents.get(1)).contains("image"));
        } finally {
            darcy.stop();
        }
    }
}
