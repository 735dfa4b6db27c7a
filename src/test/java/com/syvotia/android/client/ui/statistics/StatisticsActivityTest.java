package com.syvotia.android.client.ui.statistics;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvotia.android.client.AppSession;
import com.syvotia.android.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.syvotia.android.client.ShadowMimeBitmapFactory;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMimeBitmapFactory.class)
public class StatisticsActivityTest {
    private static final String MAIL = "stats@example.com";

    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private static String rows(AppSession app) {
        if (!(app.top() instanceof StatisticsActivity)) return "";
        StringBuilder out = new StringBuilder();
        texts(app.top().findViewById(R.id.statistics_list), out);
        return out.toString();
    }

    /** Statistics shows a row per provider with the counts Darcy's getstatistics gives for the account's dents. */
    @Test
    public void statisticsShowTheUploadedItemPerProvider() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            AppSession app = AppSession.signedUp(MAIL);
            app.shareImage(null);
            assertTrue(app.until(() -> !darcy.dents(MAIL).isEmpty(), 20));
            String provider = String.valueOf(darcy.dents(MAIL).get(0).get("providerTypeName"));
            app.deliver(new Intent(app.top(), StatisticsActivity.class));
            assertTrue(rows(app), app.until(() -> rows(app).equals(provider + "|1 items|1 items|1 items|"), 10));
        } finally {
            darcy.stop();
        }
    }
}
