package com.syvotia.android.client.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.syvotia.android.client.AppStart;
import com.syvotia.android.client.sync.SyncSystem.FakeProvider;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.account.AccountCommon;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncSystem.SystemAccountManager.class)
public class DarcySyncAdapterTest {
    private static final String DARCY = "https://backend.example:8443/Darcy";
    private final Context app = RuntimeEnvironment.getApplication();
    private final String mail = "sync" + System.nanoTime() + "@example.com";
    private DarcyStub darcy;
    private Account account;
    private FakeProvider sms;
    private File jpeg;

    /** The app started, an account signed up (session from the stub, stored by the app), every source's preference on, device data in place. */
    @Before
    public void signUpWithDeviceData() throws Exception {
        darcy = DarcyStub.start();
        DarcySyncAdapterService.darcySyncAdapter = null; // a process-wide singleton; each test has a new application
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ea1c0ffee5ea1c0");
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        network(ConnectivityManager.TYPE_WIFI);
        AppStart.launch(10, null);
        com.google.firebase.FirebaseApp.initializeApp(app); // FirebaseInitProvider's work at process start
        get("handshake/validate/5ea1c0ffee5ea1c0");
        String session = new JSONArray(get("signin/5ea1c0ffee5ea1c0/android/2.0.2/200002")).getString(1);
        String reply = get("upgradeaccount/" + session + "/" + mail + "/"
                + Base64.getEncoder().encodeToString("secret1".getBytes(StandardCharsets.UTF_8)) + "/" + mail + "/false");
        darcy.setPlan(mail, "premium"); // SMS, call log, calendar and contacts are premium-only sources
        AccountCommon.storeZynappAccount(app, true, DARCY, mail, reply, DarcyAuthenticator.USER_ACCOUNT, false);
        for (long end = System.currentTimeMillis() + 10000; PQFActivity.getFreeOrPremiumState() != PQFActivity.FreePremiumState.PREMIUM
                && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(PQFActivity.FreePremiumState.PREMIUM, PQFActivity.getFreeOrPremiumState());
        account = AccountCommon.getAccount(app);
        for (String key : new String[]{"application/x.sms", "application/x.call-log", "application/calendar+json", "image", "contacts", "location"})
            DarcySyncAdapter.getSharedPreferences(app).edit().putBoolean(key, true).commit();

        sms = FakeProvider.at("sms")
                .add("_id", 1L, "address", "+46701234567", "body", "See you at eight", "date", 1700000000000L, "date_sent", 1699999990000L, "type", 1L)
                .add("_id", 2L, "address", "+46709999999", "body", "a draft", "date", 1700000100000L, "date_sent", 0L, "type", 3L);
        FakeProvider.at("call_log").add("_id", 7L, "number", "+46705550000", "date", 1700000200000L, "duration", 95L, "type", 2L);
        FakeProvider.at("com.android.calendar").add("_id", 3L, "title", "Dentist", "description", "check-up", "eventLocation", "Main St 1",
                "dtstart", 1700003600000L, "dtend", 1700007200000L, "allDay", 0L);
        jpeg = File.createTempFile("photo", ".jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        FakeProvider.at("media").add("_id", 11L, "_data", jpeg.getPath(), "mime_type", "image/jpeg", "datetaken", 1700000300000L,
                "bucket_display_name", "Camera", "latitude", 59.33, "longitude", 18.06, "_size", jpeg.length());
        FakeProvider contacts = FakeProvider.at("com.android.contacts").add("_id", 21L, "lookup", "0r21-ada");
        contacts.files.put("0r21-ada", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ada Lovelace\r\nN:Lovelace;Ada;;;\r\nTEL:+46700000021\r\nEND:VCARD\r\n");
    }

    @After
    public void stopDarcy() {
        darcy.stop();
    }

    /** A sync run the system starts uploads SMS, call log, calendar, images and contacts; location points become GPX dents. */
    @Test
    public void syncRunUploadsEverySourceAndDarcyReturnsIt() throws Exception {
        assertEquals(0, SyncSystem.sync(account).stats.numIoExceptions);

        assertEquals(List.of("From: +46701234567"), titles("application/x.sms"));
        assertEquals(List.of("To: +46705550000"), titles("application/x.call-log"));
        assertEquals(List.of("Dentist"), titles("application/calendar+json"));
        assertEquals(List.of("Ada Lovelace"), titles("application/vcard+json"));
        Map<String, Object> image = dents("image/jpeg").get(0);
        assertEquals(jpeg.length(), ((Number) image.get("size")).longValue());
        assertEquals(59.33, ((Number) ((Map<?, ?>) image.get("location")).get("latitude")).doubleValue(), 1e-9);

        // The location syncer started tracking; points within 100 m extend a dent, a point 200 m away starts the next.
        long t = 1700000400000L;
        LocationSyncerService.handleLocation(app, point(59.3300, 18.0600, t));
        LocationSyncerService.handleLocation(app, point(59.3304, 18.0600, t + 60000));
        LocationSyncerService.handleLocation(app, point(59.3318, 18.0600, t + 120000));
        long deadline = System.currentTimeMillis() + 20000;
        while (dents("application/gpx+xml").size() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(100);
        List<Object> starts = new ArrayList<>();
        for (Map<String, Object> d : dents("application/gpx+xml")) starts.add(((Map<?, ?>) d.get("location")).get("latitude"));
        starts.sort(null);
        assertEquals(List.of(59.33, 59.3318), starts);
    }

    /** A second run uploads only what Darcy lacks (dentsavailable), and with Darcy's sessions ended it signs in again and still uploads. */
    @Test
    public void secondRunUploadsOnlyNewRowsWithAFreshSession() throws Exception {
        SyncSystem.sync(account);
        sms.rows.get(0).put("body", "edited after upload");
        sms.add("_id", 4L, "address", "+46701111111", "body", "new one", "date", 1700000500000L, "date_sent", 1700000490000L, "type", 2L);
        darcy.invalidateSessions();
        SyncSystem.sync(account);

        List<Object> bodies = new ArrayList<>();
        for (Map<String, Object> d : dents("application/x.sms"))
            bodies.add(new JSONObject(new String(Base64.getDecoder().decode((String) d.get("content")), StandardCharsets.UTF_8)).getString("content"));
        bodies.sort(null);
        assertEquals(List.of("See you at eight", "new one"), bodies);
    }

    /** Images and contacts wait for Wi-Fi unless the "mobiledata" preference allows cellular; SMS goes over any network. */
    @Test
    public void cellularHoldsImagesAndContactsUntilMobileDataIsAllowed() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        SyncSystem.sync(account);
        assertEquals(1, dents("application/x.sms").size());
        assertEquals(0, dents("image/jpeg").size() + dents("application/vcard+json").size());

        DarcySyncAdapter.getSharedPreferences(app).edit().putBoolean(DarcySyncAdapter.MOBILE_DATA_SETTING, true).commit();
        SyncSystem.sync(account);
        assertEquals(2, dents("image/jpeg").size() + dents("application/vcard+json").size());
    }

    private void network(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static Location point(double lat, double lon, long time) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setTime(time);
        return l;
    }

    private List<Map<String, Object>> dents(String contentType) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> d : darcy.dents(mail)) if (contentType.equals(d.get("contentType"))) out.add(d);
        return out;
    }

    private List<Object> titles(String contentType) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> d : dents(contentType)) out.add(d.get("title"));
        return out;
    }

    private static String get(String path) throws Exception {
        try (InputStream in = new URL(DARCY + "/" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
