package com.syvotia.android.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.recyclerview.widget.RecyclerView;

import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.feed.DentHolder;
import com.syvotia.android.client.ui.feed.FeedViewController;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;
import com.syvotia.android.client.ui.onboarding.AccountView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the app as AppStart runs it (launcher first, started activities followed, 50 ms looper
 * steps), kept open so a test can act on it; intents for other apps are kept in {@link #outside}.
 */
public final class AppSession {
    public final Context context = RuntimeEnvironment.getApplication();
    public final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    public final List<Intent> outside = new ArrayList<>();

    /** Launches the manifest's launcher as the system does. */
    public static AppSession launch() throws Exception {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        AppSession s = new AppSession();
        // Statics of an earlier test in this JVM: Presley keeps that test's AccountManager and session.
        if (Presley.mInstance != null) {
            Presley.mInstance = null;
            Presley.sessionIsInvalid(Presley.getSessionToken());
        }
        // A device always has an ANDROID_ID (sign-up sends it); Robolectric has none.
        Settings.Secure.putString(s.context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        s.stack.push(start(s.context.getPackageManager().getLaunchIntentForPackage(s.context.getPackageName())));
        return s;
    }

    /**
     * Launches the app as a returning user whose mail it remembers (the watchdog then opens the account
     * screen), signs up there with the app's create-account button and goes back to the main screen.
     */
    public static AppSession signedUp(String mail) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mail", mail).commit();
        AppSession s = launch();
        s.until(() -> s.top() instanceof ProviderSettingsActivity, 20);
        AccountView view = s.top().findViewById(R.id.accountview);
        view.mEditText_mailAddress.setText(mail);
        view.mEditText_password.setText("secret123");
        view.mPrivacyPolicyAndTermsAndConditionsCheckBox.setChecked(true);
        view.mCreateAccount1Button.performClick();
        if (!s.until(() -> AccountCommon.getAccount() != null
                && PQFActivity.mFreePremiumState == PQFActivity.FreePremiumState.FREE, 20))
            throw new AssertionError("sign-up did not finish: " + PQFActivity.mFreePremiumState);
        s.top().finish();
        s.until(() -> s.top() instanceof PQFActivity, 5);
        // The app signs in again (Presley) for the new account before its requests go through.
        s.until(() -> Presley.getSessionToken().length() == 36, 10);
        s.run(1000);
        return s;
    }

    /** Another app shares a small JPEG (a file outside the app's storage, or the given one) with the launcher. */
    public File shareImage(File file) throws Exception {
        if (file == null) file = File.createTempFile("shared", ".jpg");
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        deliver(new Intent(Intent.ACTION_SEND).setClass(context, PQFActivity.class)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        return file;
    }

    /** Taps the main menu's Feed entry and returns the first feed row holder it shows, once there is one. */
    public DentHolder feedRow(long seconds) throws Exception {
        if (PQFActivity.getCurrentViewController() == PQFActivity.getViewController(PQFActivity.ViewControllerType.FEED)
                && PQFActivity.getCurrentViewController() != null) {
            top().findViewById(R.id.main_menu_topics).performClick();
            run(200);
        }
        top().findViewById(R.id.main_menu_feed).performClick();
        DentHolder[] found = new DentHolder[1];
        until(() -> {
            PQFViewController feed = PQFActivity.getViewController(PQFActivity.ViewControllerType.FEED);
            RecyclerView list = feed == null ? null : ((FeedViewController) feed).mRecyclerView;
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
                if (h instanceof DentHolder && ((DentHolder) h).hashtag != null) { found[0] = (DentHolder) h; return true; }
            }
            return false;
        }, seconds);
        return found[0];
    }

    /** In the feed, turns on selection mode from the toolbar and selects the first row. */
    public DentHolder selectFirstFeedRow() throws Exception {
        if (feedRow(10) == null) {
            PQFViewController feed = PQFActivity.getViewController(PQFActivity.ViewControllerType.FEED);
            throw new AssertionError("no feed row: current " + PQFActivity.getCurrentViewController() + " feed " + feed
                    + (feed == null ? "" : " rows " + ((FeedViewController) feed).mRecyclerView.getChildCount() + " items " + ((FeedViewController) feed).mRecyclerView.getAdapter().getItemCount()));
        }
        shadowOf(top()).clickMenuItem(R.id.selection_mode);
        run(200);
        DentHolder row = feedRow(5);
        row.itemView.findViewById(R.id.select_container).performClick();
        run(200);
        return row;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Sends an intent to the app as the system would: a new activity, or onNewIntent for the top one. */
    public void deliver(Intent next) throws Exception {
        if (next.getComponent() == null) {
            outside.add(next);
        } else if (!stack.isEmpty() && next.getComponent().getClassName().equals(top().getClass().getName())) {
            stack.peek().pause().newIntent(next).resume();
        } else {
            if (!stack.isEmpty()) stack.peek().pause().stop();
            stack.push(start(next));
        }
    }

    /** One 50 ms step of the main looper, then follows what the app started or finished. */
    public void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
        Intent next = shadowOf((Application) context).getNextStartedActivity();
        if (next != null) {
            deliver(next);
        } else if (!stack.isEmpty() && top().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) stack.peek().restart().resume();
        }
    }

    public void run(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) step();
    }

    /** Steps until the condition holds (true) or the seconds pass (false). */
    public boolean until(BooleanSupplier done, long seconds) throws Exception {
        for (long t = 0; t < seconds * 1000; t += 50) {
            if (done.getAsBoolean()) return true;
            step();
        }
        return done.getAsBoolean();
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup();
    }
}
