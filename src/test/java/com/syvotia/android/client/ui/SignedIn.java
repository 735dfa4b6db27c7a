package com.syvotia.android.client.ui;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony;

import com.syvotia.android.client.AppStart;
import com.syvotia.android.client.dent.AbstractDentJsonFormatter;
import com.syvotia.android.client.dent.api19.SmsDent;
import com.syvotia.android.client.foregroundprovider.DarcyHttpPostCaller;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: a Darcy account on the stub, this device's Android account for it, dents uploaded as the app uploads them. */
public final class SignedIn {
    static final String DARCY = "https://api.example:8443/Darcy";
    public final Context context = RuntimeEnvironment.getApplication();
    public final Account account;
    public final String token;

    /** Signs this device up on the stub (signin + upgradeaccount) and stores the account as the app does after sign-up. */
    public SignedIn(String mail) throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String anon = new JSONArray(get("signin/a1b2c3d4e5f60718/test/2.0.2/200002")).getString(1);
        String reply = get("upgradeaccount/" + anon + "/" + mail + "/cGFzc3dvcmQ=/" + mail + "/false");
        String uuid = new JSONObject(reply).getString("deviceUuid");
        token = new JSONArray(get("signin/" + uuid + "/test/2.0.2/200002")).getString(1);
        AccountManager am = AccountManager.get(context);
        account = new Account(mail, "com.syvotia.android.client.production.v2");
        am.addAccountExplicitly(account, null, null);
        for (String k : new String[] {"mldid", "uuid"}) am.setUserData(account, k, uuid);
        am.setUserData(account, "darcy_url", DARCY);
        am.setUserData(account, "mail", mail);
        am.setAuthToken(account, "session_token", token);
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_id", uuid).putString("mail", mail).apply();
    }

    public static String get(String path) throws Exception {
        try (InputStream in = new URL(DARCY + "/" + path).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** Uploads one SMS row through the app's SMS formatter and dent POST caller. */
    public void uploadSms(long id, long millis, String peer, String body, boolean inbound) throws Exception {
        upload(new SmsDent(context, "com.syvotia.android.client.sync.api19.SmsSyncer"), new String[] {"_id", Telephony.Sms.DATE, Telephony.Sms.DATE_SENT,
                Telephony.Sms.ADDRESS, Telephony.Sms.TYPE, Telephony.Sms.BODY},
                id, millis, millis, peer, inbound ? (long) Telephony.Sms.MESSAGE_TYPE_INBOX : (long) Telephony.Sms.MESSAGE_TYPE_SENT, body);
    }

    /** Uploads one device row (the columns' values in order) through its formatter and the app's dent POST caller, as the sync does. */
    public void upload(AbstractDentJsonFormatter formatter, String[] columns, Object... row) throws Exception {
        MatrixCursor c = new MatrixCursor(columns);
        c.addRow(row);
        c.moveToFirst();
        String reply = new DarcyHttpPostCaller(DARCY + "/dent").post(formatter.toJson(context, c), context, null);
        c.close();
        if (!reply.contains("ok")) throw new AssertionError(reply);
    }

    /** Uploads a played song as the Spotify listening history arrives at Darcy: its play-history JSON as a listening dent. */
    public void uploadSong(String track, String played) throws Exception {
        String reply = new DarcyHttpPostCaller(DARCY + "/dent").post(new JSONObject().put("id", track).put("provider", "spotify")
                .put("contentType", "application/x.listening.vnd.spotify.play-history-object")
                .put("content", android.util.Base64.encodeToString(played.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP)), context, null);
        if (!reply.contains("ok")) throw new AssertionError(reply);
    }

    /** Uploads a contact as the contacts sync does: a jCard dent (application/vcard+json) POSTed to dent/<token>. */
    public void uploadContact(long id, String name, String phone) throws Exception {
        ezvcard.VCard card = new ezvcard.VCard();
        card.setFormattedName(name);
        card.addTelephoneNumber(phone);
        MatrixCursor c = new MatrixCursor(new String[] {"_id", "lookup"});
        c.addRow(new Object[] {id, "lookup" + id});
        c.moveToFirst();
        JSONObject dent = new com.syvotia.android.client.dent.api19.ContactDent(context, "com.syvotia.android.client.sync.ContactSyncer").toJson(context, c);
        c.close();
        dent.put("content", android.util.Base64.encodeToString(ezvcard.Ezvcard.writeJson(card).go().getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP));
        String reply = new DarcyHttpPostCaller(DARCY + "/dent").post(dent, context, null);
        if (!reply.contains("ok")) throw new AssertionError(reply);
    }

    /** Clicks the nearest clickable ancestor of the first shown TextView with this text; false when there is none. */
    public static boolean clickText(android.view.View root, String text) {
        if (root instanceof android.widget.TextView && root.isShown() && text.contentEquals(((android.widget.TextView) root).getText())) {
            for (android.view.View v = root; v != null; v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null)
                if (v.hasOnClickListeners()) return v.performClick();
        }
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
                if (clickText(((android.view.ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }

    /** Runs the main looper in 50 ms steps until the condition holds or the seconds pass. */
    public static boolean idleUntil(double seconds, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /** Launches the app like the launcher and returns PQFActivity after its splash. */
    public PQFActivity launch() throws Exception {
        AppStart.launch(2, null);
        PQFActivity a = PQFActivity.getInstance();
        // a returning user who has seen the hints (tooltips come minutes after the first drill-down or with a drilled-down feed; the
        // looper's clock runs fast here)
        for (String hint : new String[] {"shownLongPressTooltip", "shownRangeButtonTooltip", "shownCategoryFilterTooltip", "shownTimelineTooltip",
                "shownFilterBarTooltip", "shownFeedWithFilter", "shownFilterBarTooltip2"})
            PQFActivity.putToolTipSettingBoolean(hint, true);
        idleUntil(15, () -> !PQFActivity.mSplash && PQFActivity.getCurrentViewController() != null);
        return a;
    }

    /** Draws the view tree once, as a frame would (views that make their children while drawing need it), and returns its text. */
    public static String drawn(android.view.View v) {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
        return text(v);
    }

    /** All text shown in a view tree, one line per TextView. */
    public static String text(android.view.View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof android.widget.TextView && v.isShown()) b.append(((android.widget.TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(text(((android.view.ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Whether each view has a size and lies whole inside each parent up to the root, so that nothing cuts it off. */
    public static boolean whole(android.view.View root, int... ids) {
        for (int id : ids)
            for (android.view.View v = root.findViewById(id); v != root; v = (android.view.View) v.getParent())
                if (v.getHeight() == 0 || v.getBottom() > ((android.view.View) v.getParent()).getHeight() || v.getRight() > ((android.view.View) v.getParent()).getWidth()) return false;
        return true;
    }

    /** The first view of the given class in a view tree, or null. */
    public static <T> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }
}
