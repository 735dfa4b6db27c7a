package com.syvotia.android.client.ui.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.evernote.client.android.login.EvernoteLoginActivity;
import com.syvotia.android.client.AppStart;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.premium.PremiumActivity;
import com.syvotia.android.client.providerauthenticators.AbstractAuthenticationHandler;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.onboarding.AccountView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // as AppStart: images decode as on a device (Darcy's provider icons)
public class OnboardingAndAppCenterTest {

    @Before
    public void freshProcess() throws Exception {
        Steps.freshProcess();
    }

    /** A new user goes intro → sign-up → privacy → the three app pages → loading → "start exploring". */
    @Test
    public void fullOnboardingEndsWithOnboardedEvent() throws Exception {
        Steps.device();
        DarcyStub darcy = DarcyStub.start();
        try {
            ProviderSettingsActivity a = (ProviderSettingsActivity) AppStart.launch(5, null);
            assertEquals(ProviderSettingsActivity.State.INTRO_SCREEN, a.mState);
            // The vault icon is drawn over part of the headline (dark text on the white page): the text stays readable through it.
            Bitmap vault = (Bitmap) field(field(a.mOnboardingView, "mVaultIcon"), "mBitmap");
            int icon = vault.getPixel(vault.getWidth() / 2, vault.getHeight() / 2);
            TextView headline = (TextView) field(field(a.mOnboardingView, "mCenteredTextView"), "mTextView");
            assertTrue(ColorUtils.calculateContrast(ColorUtils.compositeColors(icon, headline.getCurrentTextColor()), ColorUtils.compositeColors(icon, 0xffffffff)) >= 4.5);
            a.mOnboardingView.mContinue.performClick();
            assertEquals(ProviderSettingsActivity.State.ACCOUNT_CREATE, a.mState);

            AccountView account = a.findViewById(R.id.accountview);
            account.mEditText_mailAddress.setText("ann@mail.example");
            account.mEditText_password.setText("secret1");
            account.mPrivacyPolicyAndTermsAndConditionsCheckBox.performClick();
            account.mCreateAccount1Button.performClick();
            Steps.until("privacy page after sign-up", 10, () -> a.mState == ProviderSettingsActivity.State.PRIVACY_COMPLETE);
            assertEquals("PRIVACY_COMPLETE", AccountCommon.getUserData(a, "onboarding"));

            a.findViewById(R.id.continue_button).performClick();
            assertEquals(ProviderSettingsActivity.State.APPS1, a.mState);
            Steps.until("photo providers listed", 5, () -> a.mAdapter.getGroupCount() > 3);
            a.onContinuePressed();
            assertEquals(ProviderSettingsActivity.State.APPS2, a.mState);
            assertEquals("APPS2", AccountCommon.getUserData(a, "onboarding"));

            // No account and no photos: the app insists; a long press on OK skips.
            Steps.until("Spotify listed", 5, () -> a.mAdapter.getGroupCount() > 1);
            a.findViewById(R.id.floating_continue_button).performClick();
            AlertDialog mustConnect = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(mustConnect.isShowing());
            assertEquals(ProviderSettingsActivity.State.APPS2, a.mState);
            mustConnect.findViewById(R.id.ok_button).performLongClick();
            assertEquals(ProviderSettingsActivity.State.APPS3, a.mState);

            a.findViewById(R.id.floating_continue_button).performClick();
            assertEquals(ProviderSettingsActivity.State.LOADING, a.mState);
            View stillLoading = a.findViewById(R.id.content_still_loading);
            Steps.run(1);
            assertEquals(View.VISIBLE, stillLoading.getVisibility());

            // Five items arrive at Darcy: the loading screen stops saying it is still loading.
            String s = Steps.session(AccountCommon.getUserData(a, "uuid"));
            for (int i = 0; i < 5; i++) {
                String text = Base64.encodeToString(("note " + i).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                Steps.darcy("dent/" + s, "{\"id\":\"n" + i + "\",\"provider\":\"test\",\"originator\":\"test\",\"contentType\":\"text/plain\",\"content\":\"" + text + "\"}");
            }
            Steps.until("still-loading text hidden", 5, () -> stillLoading.getVisibility() == View.GONE);

            // Continue starts the page tour, whose tooltip counts frames; Skip hides the tour and its frames stop.
            View tour = a.findViewById(R.id.loadingpagerview);
            a.findViewById(R.id.continue_button).performClick();
            Steps.run(1);
            Object tooltip = field(tour.findViewById(0), "mToolTipView");
            int frames = (int) field(tooltip, "mFramesVisible");
            assertTrue(frames > 0);
            ((View) field(tour, "mSkip")).performClick();
            Steps.run(1);
            assertEquals(frames, field(tooltip, "mFramesVisible"));

            a.findViewById(R.id.start_exploring_1).performClick();
            assertTrue(a.isFinishing());
            assertNull(AccountCommon.getUserData(a, "onboarding"));
            Steps.until("onboarded event at Darcy", 5,
                    () -> darcy.events("ann@mail.example").stream().anyMatch(e -> "onboarded".equals(e.get("name"))));
        } finally {
            darcy.stop();
        }
    }

    /** In the App Center an e-mail account is connected through the app's dialog and disconnected again, Instagram through Darcy's redirect; failed Twitter and Evernote sign-ins leave the App Center working. */
    @Test
    public void appCenterConnectsAndDisconnectsAccounts() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            ActivityController<ProviderSettingsActivity> c = appCenter("bo@mail.example");
            ProviderSettingsActivity a = c.get();
            int email = group(a, "EMAIL");
            clickChild(a, email, 0);   // "Add new account"
            Steps.run(0.5);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.mail_address)).setText("bo.work@imap.example");
            ((EditText) dialog.findViewById(R.id.mail_password)).setText("pw");
            ((EditText) dialog.findViewById(R.id.host_name)).setText("imap.example");
            ((RadioButton) dialog.findViewById(R.id.imap)).setChecked(true);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Steps.run(0.2);
            // The dialog restarts this singleTop activity: the system delivers the intent and resumes it, which posts the credentials.
            c.pause().newIntent(shadowOf(a).getNextStartedActivityForResult().intent).resume();
            Steps.until("e-mail account at Darcy", 5, () -> darcy.providers("bo@mail.example").stream().anyMatch(p -> "EMAIL:bo.work@imap.example".equals(p.get("displayName"))));
            Steps.until("account listed", 5, () -> a.mAdapter.getChildrenCount(email) == 2);
            assertEquals("bo.work@imap.example", ((ProviderAdapter.ProviderAccount) a.mAdapter.getChild(email, 0)).toString());

            clickChild(a, email, 0);   // the account: asks, then disconnects
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Steps.until("account gone at Darcy", 5, () -> darcy.providers("bo@mail.example").isEmpty());
            Steps.until("account gone from the list", 5, () -> a.mAdapter.getChildrenCount(email) == 1);

            clickChild(a, group(a, "TWITTER"), 0);
            assertTrue(ShadowLog.getLogsForTag("DIDI").stream().anyMatch(l -> "Twitter Fail".equals(l.msg)));
            c.pause().resume();   // back in the App Center after the failed sign-in

            // Instagram: Darcy's redirect page hands the code back to this activity through the browser.
            clickChild(a, group(a, "INSTAPHO"), 0);
            Steps.until("Instagram's page opened", 5, () -> {
                Intent i = shadowOf(a).getNextStartedActivity();
                return i != null && "api.instagram.com".equals(i.getData() == null ? null : i.getData().getHost());
            });
            HttpURLConnection redirect = (HttpURLConnection) new URL(AccountCommon.getDarcyUrl(a) + "/oauth/instagram/android?code=ig1").openConnection();
            redirect.setInstanceFollowRedirects(false);
            Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
            assertEquals(ProviderSettingsActivity.class.getName(), a.getPackageManager().resolveActivity(back, 0).activityInfo.name);
            c.pause().newIntent(back).resume();
            Steps.until("Instagram at Darcy", 5, () -> darcy.providers("bo@mail.example").stream().anyMatch(p -> "INSTAPHO:bo@mail.example".equals(p.get("displayName"))));

            // Evernote: the SDK's sign-in screen opens and asks Evernote's server, which can't be reached here; cancelled, the App Center goes on.
            clickChild(a, group(a, "EVERNOTE"), 0);
            Intent evernote = shadowOf(a).getNextStartedActivityForResult().intent;
            EvernoteLoginActivity login = Robolectric.buildActivity(EvernoteLoginActivity.class, evernote).setup().get();
            Steps.until("Evernote sign-in ends", 20, login::isFinishing);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
            shadowOf(a).receiveResult(evernote, Activity.RESULT_CANCELED, null);
            c.pause().resume();
            clickChild(a, email, 0);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            darcy.stop();
        }
    }

    /** Switching a device source on registers it at Darcy and sets its preference; off removes both. Premium-only sources need the plan. */
    @Test
    public void deviceSourcesSwitchAtDarcyAndPremiumOnesNeedThePlan() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            ActivityController<ProviderSettingsActivity> c = appCenter("cy@mail.example");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            ExpandableListView list = c.get().findViewById(R.id.passive_provider_list);
            View photos = list.findViewWithTag("image");
            photos.performClick();
            // The app asks for the photos permission; the user grants it and the system delivers the result.
            ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            Steps.until("photos registered at Darcy", 5, () -> hasSource(darcy, "cy@mail.example", ProviderAdapter.UUID_ANDROID_PHOTOS));
            assertTrue(prefs.getBoolean("image", false));
            photos.performClick();
            Steps.until("photos removed at Darcy", 5, () -> !hasSource(darcy, "cy@mail.example", ProviderAdapter.UUID_ANDROID_PHOTOS));
            assertFalse(prefs.getBoolean("image", true));
            // Switched on again, the system refuses at once without a dialog (denied for good): it stays off.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(asked.requestedPermissions);
            photos.performClick();
            ShadowActivity.PermissionsRequest refused = shadowOf(c.get()).getLastRequestedPermission();
            int[] denied = new int[refused.requestedPermissions.length];
            Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            c.get().onRequestPermissionsResult(refused.requestCode, refused.requestedPermissions, denied);
            assertFalse(prefs.getBoolean("image", true));

            // Free plan: SMS shows a star instead of a switch, and tapping its row offers the premium plan.
            View sms = list.findViewWithTag("application/x.sms");
            assertEquals(View.GONE, sms.getVisibility());
            View row = sms;
            while (row.getParent() != list) row = (View) row.getParent();
            row.performClick();
            assertEquals(PremiumActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
            assertTrue(c.get().isFinishing());
            assertFalse(prefs.getBoolean("application/x.sms", false));

            darcy.setPlan("cy@mail.example", "premium");
            PQFActivity.checkFreeOrPremium();
            Steps.until("premium plan seen", 5, PQFActivity::getPremium);
            ProviderSettingsActivity again = openAppCenter(c.get()).get();
            View sms2 = ((ExpandableListView) again.findViewById(R.id.passive_provider_list)).findViewWithTag("application/x.sms");
            assertEquals(View.VISIBLE, sms2.getVisibility());
            sms2.performClick();
            Steps.until("SMS registered at Darcy", 5, () -> hasSource(darcy, "cy@mail.example", ProviderAdapter.UUID_ANDROID_SMS));
            assertTrue(prefs.getBoolean("application/x.sms", false));
        } finally {
            darcy.stop();
        }
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static boolean hasSource(DarcyStub darcy, String mail, String providerTypeUuid) {
        return darcy.providers(mail).stream().anyMatch(p -> providerTypeUuid.equals(p.get("providerTypeUuid")) && Steps.ANDROID_ID.equals(p.get("deviceUuid")));
    }

    /** "Restore from backup" writes the backed-up texts (after taking the default-SMS role, then handing it back) and calls into the phone. */
    @Test
    public void restoreWritesBackedUpTextsAndCalls() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            signedIn("di@mail.example");
            darcy.setPlan("di@mail.example", "premium");
            String s = Steps.session(AccountCommon.getUserData(RuntimeEnvironment.getApplication(), "uuid"));
            upload(s, "application/x.sms", "{\"date\":1700000000,\"dateSent\":1699999990,\"peer\":\"+4670111\",\"inbound\":true,\"content\":\"see you at 8\"}");
            upload(s, "application/x.call-log", "{\"date\":1700000100,\"peer\":\"+4670222\",\"type\":2,\"duration\":61}");
            Context app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("application/x.sms", true).putBoolean("application/x.call-log", true).commit();
            ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
            Activity main = AppStart.launch(3, null);
            Steps.until("premium plan seen", 5, PQFActivity::getPremium);
            ActivityController<ProviderSettingsActivity> c = openAppCenter(main);
            ProviderSettingsActivity a = c.get();
            settled(a);   // restore rows capture the SMS app when bound, so no rebind may come once the app holds the role

            restoreButton(a, "application/x.sms").performClick();
            Intent askRole = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, askRole.getAction());
            assertSmsAppParts(app);   // Android grants the role only to an app that has them
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());   // the user agrees; the system grants the role
            shadowOf(a).receiveResult(askRole, Activity.RESULT_OK, null);
            Steps.until("SMS written", 10, () -> inserted(Telephony.Sms.CONTENT_URI).size() == 1);
            ContentValues sms = inserted(Telephony.Sms.CONTENT_URI).get(0);
            assertEquals("+4670111", sms.getAsString(Telephony.Sms.ADDRESS));
            assertEquals("see you at 8", sms.getAsString(Telephony.Sms.BODY));
            assertEquals(1700000000000L, (long) sms.getAsLong(Telephony.Sms.DATE));
            assertEquals(Telephony.Sms.MESSAGE_TYPE_INBOX, (int) sms.getAsInteger(Telephony.Sms.TYPE));
            boolean[] handedBack = {false};
            Steps.until("role handed back", 20, () -> {
                for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
                    handedBack[0] |= Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT.equals(i.getAction())
                            && "com.android.messaging".equals(i.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
                return handedBack[0];
            });

            View calls = restoreButton(a, "application/x.call-log");
            calls.performClick();
            assertFalse(calls.isEnabled());
            Steps.until("call written", 10, () -> inserted(CallLog.Calls.CONTENT_URI).size() == 1);
            Steps.until("button back, no longer pulsing", 5, () -> calls.isEnabled() && calls.getAlpha() == 1.0f);
            Steps.run(0.5);
            assertEquals(1.0f, calls.getAlpha(), 0);
            ContentValues call = inserted(CallLog.Calls.CONTENT_URI).get(0);
            assertEquals("+4670222", call.getAsString(CallLog.Calls.NUMBER));
            assertEquals(61, (long) call.getAsLong(CallLog.Calls.DURATION));
            assertEquals(1700000100000L, (long) call.getAsLong(CallLog.Calls.DATE));
        } finally {
            darcy.stop();
        }
    }

    /** The four parts of a default SMS app: SMS and MMS receivers behind their system permissions, a SENDTO activity and the quick-reply service. */
    private static void assertSmsAppParts(Context app) {
        PackageManager pm = app.getPackageManager();
        List<ResolveInfo> sms = pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setPackage(app.getPackageName()), 0);
        assertEquals(Manifest.permission.BROADCAST_SMS, sms.get(0).activityInfo.permission);
        List<ResolveInfo> mms = pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message").setPackage(app.getPackageName()), 0);
        assertEquals(Manifest.permission.BROADCAST_WAP_PUSH, mms.get(0).activityInfo.permission);
        assertFalse(pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+4670111")).setPackage(app.getPackageName()), 0).isEmpty());
        assertFalse(pm.queryIntentServices(new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+4670111")).setPackage(app.getPackageName()), 0).isEmpty());
    }

    /** Uploads one item as the sync adapter does (POST dent, content Base64). */
    static void upload(String session, String contentType, String json) throws Exception {
        String content = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        Steps.darcy("dent/" + session, "{\"id\":\"" + json.hashCode() + "\",\"provider\":\"test\",\"originator\":\"" + Steps.ANDROID_ID
                + "\",\"contentType\":\"" + contentType + "\",\"content\":\"" + content + "\"}");
    }

    private static View restoreButton(ProviderSettingsActivity a, String source) throws InterruptedException {
        ExpandableListView list = a.findViewById(R.id.passive_provider_list);
        int group = 0;
        while (!(a.mAdapter.getGroup(group) instanceof ProviderAdapter.ActiveProvider) || !source.equals(((ProviderAdapter.ActiveProvider) a.mAdapter.getGroup(group)).mSyncAdapterPreference))
            group++;
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        list.setSelection(flat);
        settled(a);
        return list.getChildAt(flat - list.getFirstVisiblePosition()).findViewById(R.id.childpref_restore);
    }

    /** Waits until the list stops rebinding: the provider types and their accounts are in, and each shown row's icon has arrived. */
    private static void settled(ProviderSettingsActivity a) throws InterruptedException {
        ExpandableListView list = a.findViewById(R.id.passive_provider_list);
        Steps.until("provider list settled", 30, () -> {
            boolean passive = false;
            for (int g = 0; g < a.mAdapter.getGroupCount(); g++)
                if (a.mAdapter.getGroup(g) instanceof ProviderAdapter.PassiveProvider) {
                    if (a.mAdapter.getChildrenCount(g) == 0) return false;
                    passive = true;
                }
            if (!passive || list.isLayoutRequested()) return false;
            for (int i = 0; i < list.getChildCount(); i++) {
                View icon = list.getChildAt(i).findViewById(R.id.icon);
                if (icon != null && icon.getTag() instanceof String && !((String) icon.getTag()).isEmpty() && icon.getBackground() == null) return false;
            }
            return true;
        });
    }

    private static List<ContentValues> inserted(Uri uri) {
        List<ContentValues> rows = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert : shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements())
            if (uri.equals(insert.getUri())) rows.add(insert.getContentValues());
        return rows;
    }

    /** A user who signed up on this device: Darcy knows the account and the phone holds it as the app stores it. */
    static void signedIn(String mail) throws Exception {
        Steps.device();
        Steps.darcy("handshake/validate/" + Steps.ANDROID_ID, null);
        String s = Steps.session(Steps.ANDROID_ID);
        String pw = Base64.encodeToString("secret1".getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        String uuid = new JSONObject(Steps.darcy("upgradeaccount/" + s + "/" + mail + "/" + pw + "/" + mail + "/false", null)).getString("deviceUuid");
        Context app = RuntimeEnvironment.getApplication();
        Account account = new Account(mail, "com.syvotia.android.client.production.v2");
        AccountManager accounts = AccountManager.get(app);
        accounts.addAccountExplicitly(account, null, null);
        for (String[] kv : new String[][] {{"mldid", uuid}, {"uuid", uuid}, {"mail", mail}, {"name", mail}, {"darcy_url", "https://api.example:8443/Darcy"}})
            accounts.setUserData(account, kv[0], kv[1]);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_id", uuid).putString("mail", mail).commit();
    }

    /** Signs in, starts the app and opens the App Center the way the drawer does. */
    private static ActivityController<ProviderSettingsActivity> appCenter(String mail) throws Exception {
        signedIn(mail);
        Activity main = AppStart.launch(3, null);
        assertTrue(String.valueOf(main), main instanceof PQFActivity);
        return openAppCenter(main);
    }

    private static ActivityController<ProviderSettingsActivity> openAppCenter(Context main) throws Exception {
        ProviderSettingsActivity.startActivity(main, ProviderSettingsActivity.Mode.APPS_VIEW);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<ProviderSettingsActivity> c = Robolectric.buildActivity(ProviderSettingsActivity.class, intent).setup();
        ProviderAdapter list = c.get().mAdapter;
        Steps.until("provider types and accounts listed", 5, () -> list.getGroupCount() > 8 && list.getChildrenCount(list.getGroupCount() - 1) > 0);
        return c;
    }

    private static int group(ProviderSettingsActivity a, String abbreviation) {
        for (int g = 0; g < a.mAdapter.getGroupCount(); g++)
            if (a.mAdapter.getGroup(g) instanceof ProviderAdapter.PassiveProvider && abbreviation.equals(((ProviderAdapter.PassiveProvider) a.mAdapter.getGroup(g)).mName))
                return g;
        throw new AssertionError("no " + abbreviation + " row");
    }

    /** Taps a child row of the App Center list, as a user does after unfolding its group. */
    private static void clickChild(ProviderSettingsActivity a, int group, int child) {
        ExpandableListView list = a.findViewById(R.id.passive_provider_list);
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, a.mAdapter.getChildId(group, child));
    }
}

