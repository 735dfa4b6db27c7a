package com.syvotia.android.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Test helpers: a Darcy account made over HTTP (as another device would), the app launched and signed in, the looper run. */
public final class DarcyAccounts {

    public static final String DARCY = "https://backend.example:8443/Darcy";

    private DarcyAccounts() {
    }

    /** Makes mail/password a Darcy account from a throw-away device (handshake, signin, upgradeaccount). */
    public static void serverAccount(String mail, String password) throws Exception {
        String device = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        get(DARCY + "/handshake/validate/" + device);
        String signin = get(DARCY + "/signin/" + device + "/test/2.0.2/200002");
        String token = new org.json.JSONArray(signin).getString(1);
        String pw = Base64.getUrlEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
        get(DARCY + "/upgradeaccount/" + token + "/" + mail + "/" + pw + "/" + mail + "/false");
    }

    /** GETs a Darcy URL (as another client would) and returns the body. */
    public static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /** Launches the app with no account; it ends on the onboarding (ProviderSettingsActivity). */
    public static ProviderSettingsActivity launch() throws Exception {
        // Statics an earlier launch in this JVM left set: the next launch must start like a fresh process.
        PQFActivity.mSplash = true;
        PQFActivity.mFreePremiumState = PQFActivity.FreePremiumState.NOTCHECKED;
        PQFActivity.mRootView = null; // the inflated root, splash removed, of an earlier activity
        PQFActivity.getAllViewControllers().clear(); // controllers of an earlier test's activity
        setStatic(PQFActivity.class, "mInitialised", false); // set by doAfterSplash; no API clears it
        // Presley and its queue hold the earlier application's AccountManager and sign-in state.
        com.syvotia.android.client.data.Presley.mInstance = null;
        setStatic(PresleyQueue.class, "mInstance", null);
        setStatic(com.syvotia.android.client.data.Presley.class, "mSessionToken", "INVALID_SESSION");
        setStatic(com.syvotia.android.client.data.Presley.class, "mSignedIn", "SIGNED_OUT");
        Activity top = AppStart.launch(10, null);
        assertTrue(String.valueOf(top), top instanceof ProviderSettingsActivity);
        return (ProviderSettingsActivity) top;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, f.getType().isEnum() ? Enum.valueOf((Class) f.getType(), (String) value) : value);
    }

    /** Launches the app and signs this device in to mail's account with the app's own loginToAccount. */
    public static ProviderSettingsActivity launchSignedIn(String mail, String password) throws Exception {
        ProviderSettingsActivity onboarding = launch();
        ProviderSettingsActivity.loginToAccount(DARCY, mail, password);
        assertTrue("signed in", idleUntil(() -> AccountCommon.getAccount() != null, 20));
        return onboarding;
    }

    /** Opens the account screen as the drawer's "Vault Account" does. */
    public static ProviderSettingsActivity accountScreen() {
        clearStarted();
        ProviderSettingsActivity.startActivity(PQFActivity.getInstance(), ProviderSettingsActivity.Mode.ACCOUNT_ACTIVITY);
        return startedActivity(ProviderSettingsActivity.class);
    }

    /** Runs the main looper (50 ms of its clock per step, letting other threads work) until done or the deadline. */
    public static boolean idleUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int step = 0; step < seconds * 20; step++) {
            if (done.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /** Builds (created, started, resumed) the last activity the app asked to start, dropping earlier requests. */
    public static <T extends Activity> T startedActivity(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent last = null;
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity())
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) last = i;
        assertTrue("started " + type.getSimpleName(), last != null);
        return Robolectric.buildActivity(type, last).setup().get();
    }

    /** Drops pending start requests. */
    public static void clearStarted() {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    /** Clicks the descendant of root whose tag is tag (e.g. a PinDial key). */
    public static boolean clickTagged(View root, String tag) {
        if (tag.equals(root.getTag())) return root.performClick();
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (clickTagged(((ViewGroup) root).getChildAt(i), tag)) return true;
        return false;
    }
}
