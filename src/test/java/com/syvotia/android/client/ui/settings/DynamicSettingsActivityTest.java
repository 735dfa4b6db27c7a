package com.syvotia.android.client.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syvotia.android.client.AppSession;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.syvotia.android.client.ShadowMimeBitmapFactory;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMimeBitmapFactory.class)
public class DynamicSettingsActivityTest {

    /** The value view of the settings row titled title, or null while the rows are not loaded. */
    private static TextView value(View v, String title) {
        if (v.getId() == R.id.row_content && ((ViewGroup) v).getChildCount() > 1
                && title.equals(((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString()))
            return (TextView) ((ViewGroup) v).getChildAt(1);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = value(((ViewGroup) v).getChildAt(i), title);
                if (t != null) return t;
            }
        return null;
    }

    private static TextView startView(AppSession app) throws Exception {
        TextView[] row = new TextView[1];
        assertTrue(app.until(() -> app.top() instanceof DynamicSettingsActivity
                && (row[0] = value(app.top().findViewById(R.id.dynamic_container), "Startview")) != null, 10));
        return row[0];
    }

    /**
     * Settings loads the server preferences (GET) under one header per group, and a changed start view is
     * saved to Darcy (POST) and locally.
     */
    @Test
    public void changedStartViewIsSavedAndShownAgain() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            AppSession app = AppSession.signedUp("settings@example.com");
            app.deliver(new Intent(app.top(), DynamicSettingsActivity.class));
            TextView startView = startView(app);
            assertEquals("topics", startView.getText().toString());
            String shown = SignedIn.text(app.top().findViewById(R.id.dynamic_container));
            assertTrue(shown, shown.contains("General\n") && shown.indexOf("General\n") == shown.lastIndexOf("General\n"));

            startView.performClick();
            AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
            choice.getListView().performItemClick(null, 1, 1);
            choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("feed", startView.getText().toString());
            app.top().findViewById(R.id.save).performClick();
            app.run(1000);
            assertEquals("feed", PreferenceManager.getDefaultSharedPreferences(app.context).getString("startview", null));

            app.top().finish();
            assertTrue(app.until(() -> !(app.top() instanceof DynamicSettingsActivity), 5));
            app.deliver(new Intent(app.top(), DynamicSettingsActivity.class));
            assertEquals("feed", startView(app).getText().toString());
        } finally {
            darcy.stop();
        }
    }
}
