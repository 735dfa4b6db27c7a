package com.syvotia.android.client.ui.account;

import static com.syvotia.android.client.DarcyAccounts.clickTagged;
import static com.syvotia.android.client.DarcyAccounts.idleUntil;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.syvotia.android.client.DarcyAccounts;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
public class PinScreenTest {

    private static void dial(ProviderSettingsActivity a, String pin) {
        View dial = a.findViewById(R.id.pin_dial);
        for (char c : pin.toCharArray()) assertTrue(clickTagged(dial, String.valueOf(c)));
    }

    /** The keys are drawn in white: the colour behind the pad keeps them readable. */
    private static void assertKeysReadable(ProviderSettingsActivity a) {
        TextView key = (TextView) ((ViewGroup) a.findViewById(R.id.pin_dial).findViewWithTag("1")).getChildAt(1);
        View v = key;
        while (!(v.getBackground() instanceof ColorDrawable)) v = (View) v.getParent();
        assertTrue(ColorUtils.calculateContrast(key.getCurrentTextColor(), ((ColorDrawable) v.getBackground()).getColor()) >= 4.5);
    }

    private static boolean userData(String key, String value) throws InterruptedException {
        return idleUntil(() -> value.equals(AccountCommon.getUserData(key)), 20);
    }

    /** The PIN set on the account screen is stored by Darcy, the challenge poll sees it, and the lock opens only with it. */
    @Test
    public void pinIsSetPolledAndUnlocksOnlyWithTheRightPin() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            DarcyAccounts.serverAccount("me@example.com", "secret1");
            DarcyAccounts.launchSignedIn("me@example.com", "secret1");
            ProviderSettingsActivity account = DarcyAccounts.accountScreen();

            account.findViewById(R.id.pin_code_toggle).performClick();
            assertKeysReadable(account);
            dial(account, "123456");
            dial(account, "123456");
            assertTrue(userData("pinEnabled", "true"));

            AccountCommon.setUserData(account, "pinEnabled", "false");
            PinScreen.pollPinEnabled(account, null);
            assertTrue(userData("pinEnabled", "true"));

            account.findViewById(R.id.pin_lock_layout).performClick();
            assertTrue(userData("pinLocked", "true"));
            ProviderSettingsActivity locked = DarcyAccounts.startedActivity(ProviderSettingsActivity.class);
            dial(locked, "654321");
            assertTrue(userData("pinFailures", "1"));
            assertTrue(userData("pinLocked", "true"));
            dial(locked, "123456");
            assertTrue(userData("pinLocked", "false"));
            assertTrue(userData("pinFailures", "0"));
        } finally {
            darcy.stop();
        }
    }
}
