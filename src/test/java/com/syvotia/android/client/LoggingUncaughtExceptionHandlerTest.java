package com.syvotia.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.syvotia.android.client.ui.SignedIn;
import com.syvotia.android.client.ui.settings.DynamicSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMimeBitmapFactory.class)
public class LoggingUncaughtExceptionHandlerTest {

    /**
     * The app's crash handler writes stacktrace.log only once the user turns the crash log report on in
     * Settings; the next Settings screen mails it to support with the session id and removes it.
     */
    @Test
    public void crashIsLoggedWhenEnabledAndMailedFromSettings() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            AppSession app = AppSession.signedUp("crash@example.com");
            LoggingUncaughtExceptionHandler handler = new LoggingUncaughtExceptionHandler(app.context);  // as Zynapp installs it
            File log = app.context.getFileStreamPath(LoggingUncaughtExceptionHandler.STACKTRACE_LOG_FILENAME);
            handler.logThrowable(new IllegalStateException("not logged"));
            assertFalse(log.exists());
            app.deliver(new Intent(app.top(), DynamicSettingsActivity.class));   // the user turns the report on in Settings
            assertTrue(app.until(() -> SignedIn.clickText(app.top().findViewById(R.id.static_container), "Off"), 10));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            app.top().findViewById(R.id.save).performClick();
            app.top().finish();
            assertTrue(app.until(() -> !(app.top() instanceof DynamicSettingsActivity), 5));
            handler.logThrowable(new IllegalStateException("boom in sync"));
            assertTrue(log.exists());

            ResolveInfo mail = new ResolveInfo();
            mail.activityInfo = new ActivityInfo();
            mail.activityInfo.packageName = "com.example.mail";
            mail.activityInfo.name = "com.example.mail.Compose";
            shadowOf(app.context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
            app.deliver(new Intent(app.top(), DynamicSettingsActivity.class));
            assertTrue(app.until(() -> !app.outside.isEmpty(), 10));
            Intent chooser = app.outside.get(0);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("support@company.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            String text = email.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.contains("boom in sync") && !text.contains("not logged"));
            assertTrue(text, text.matches("(?s).*Session ID: [0-9A-Za-z_-]{8,}\n.*"));
            assertFalse(log.exists());
        } finally {
            darcy.stop();
        }
    }
}
