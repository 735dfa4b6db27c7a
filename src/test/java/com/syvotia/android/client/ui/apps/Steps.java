package com.syvotia.android.client.ui.apps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.providerauthenticators.AbstractAuthenticationHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;

/** Test steps: run the app's main looper until a condition holds, and call the Darcy stub over HTTP as a client would. */
final class Steps {
    static final String DARCY = "https://api.example:8443/Darcy/";

    static final String ANDROID_ID = "5e7a1c0d2b9f4e36";

    private Steps() {}

    /**
     * Process-wide singletons outlive a test in this JVM but hold the last test's application: Presley (its
     * AccountManager), the restorers (their context) and the credential handlers waiting for a resume
     * (a failed Twitter sign-in leaves one that would post on the next resume).
     */
    static void freshProcess() throws Exception {
        Presley.mInstance = null;
        for (Class<?> restorer : new Class<?>[] {SmsRestorer.class, CallLogRestorer.class}) {
            Field instance = restorer.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field handlers = AbstractAuthenticationHandler.class.getDeclaredField("mHandlers");
        handlers.setAccessible(true);
        ((List<?>) handlers.get(null)).clear();
    }

    /** Gives the device the ANDROID_ID every real device has (Robolectric's is null). */
    static void device() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    /** Runs the main looper for the given seconds of app clock. */
    static void run(double seconds) throws InterruptedException {
        for (int step = 0; step < seconds * 20; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper in 50 ms steps (letting other threads work) until done holds, or fails after the given seconds of app clock. */
    static void until(String what, double seconds, BooleanSupplier done) throws InterruptedException {
        for (int step = 0; !done.getAsBoolean(); step++) {
            assertTrue("timed out waiting for " + what, step < seconds * 20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** One Darcy request (POST when body is not null); returns the reply body, failing on a non-200 status. */
    static String darcy(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(DARCY + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) { if (in != null) in.transferTo(bytes); }
        String reply = bytes.toString(StandardCharsets.UTF_8);
        assertTrue(path + " -> " + code + " " + reply, code == 200);
        return reply;
    }

    /** A session token for a device id (ANDROID_ID or deviceUuid), as the app's sign-in gets one. */
    static String session(String id) throws Exception {
        return new JSONArray(darcy("signin/" + id + "/android/2.0.2/200002", null)).getString(1);
    }
}
