package com.syvotia.android.client.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.syvotia.android.client.AppSession;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.PQFActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.syvotia.android.client.ShadowMimeBitmapFactory;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMimeBitmapFactory.class)
public class PremiumActivityTest {
    private static final String MAIL = "premium@example.com";

    /**
     * With no Play store the premium screen finds no offer and shows the app's own message, its buy
     * button stays off and the account stays free; the drawer's storage comes from Darcy's storage.
     */
    @Test
    public void withoutAStoreThePremiumScreenSaysSoAndTheAccountStaysFree() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            AppSession app = AppSession.signedUp(MAIL);
            assertTrue(app.until(() -> PQFActivity.getInstance().mStorage != null, 10));
            assertNotNull(PQFActivity.getInstance().mStorage.getStatsString());

            PremiumActivity.startActivity(app.top());
            assertTrue(app.until(() -> app.top() instanceof PremiumActivity
                    && app.top().findViewById(R.id.price_loading).getVisibility() == View.GONE, 15));
            TextView price = app.top().findViewById(R.id.price_text);
            assertTrue(price.getText().toString(), price.getText().toString().equals("Unable to retrieve pricing.")
                    || price.getText().toString().equals(app.top().getString(R.string.billing_unavailable)));
            View buy = app.top().findViewById(R.id.button);
            assertFalse(buy.isEnabled() && buy.getVisibility() == View.VISIBLE);
            buy.performClick();
            app.run(1000);
            assertTrue(app.top() instanceof PremiumActivity);
            assertEquals(PQFActivity.FreePremiumState.FREE, PQFActivity.mFreePremiumState);
            assertFalse(PQFActivity.getPremium());
            assertEquals("free", darcy.plan(MAIL));
        } finally {
            darcy.stop();
        }
    }
}
