package com.syvotia.android.client.ui.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syvotia.android.client.AppStart;
import com.syvotia.android.client.R;
import com.syvotia.android.client.premium.PremiumActivity;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.feed.DentContentActivity;
import com.syvotia.android.client.ui.feed.DentHolder;
import com.syvotia.android.client.ui.feed.FeedViewController;
import com.syvotia.android.client.ui.moments.MomentsActivity;
import com.syvotia.android.client.ui.share.ShareActivity;
import com.syvotia.android.client.ui.tagging.TaggingActivity;
import com.syvotia.android.client.upgrade.UpgradeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManifestActivitiesTest {

    /** Every activity of the manifest, started the way the app starts it, shows its screen (no missing resource or view). */
    @Test
    public void everyActivityStartsAsTheAppStartsIt() throws Exception {
        Steps.freshProcess();
        DarcyStub darcy = DarcyStub.start();
        try {
            OnboardingAndAppCenterTest.signedIn("ev@mail.example");
            String s = Steps.session(com.syvotia.android.client.ui.account.AccountCommon.getUserData(RuntimeEnvironment.getApplication(), "uuid"));
            OnboardingAndAppCenterTest.upload(s, "text/plain", "a note to tag");
            Steps.darcy("preferences/" + s, "{\"name\":\"ztags\",\"value\":true}");   // Ztags is on for this user, and a previous run saved that
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("ztags", true).commit();
            // Help's players behave as a device's: a stream plays, start() before a source reports an error.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
            ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
            PQFActivity main = (PQFActivity) AppStart.launch(3, null);
            assertTrue(((ViewGroup) main.findViewById(R.id.drawer_layout)).getChildCount() > 0);
            main.switchViewController(PQFActivity.ViewControllerType.FEED, false);
            FeedViewController feed = (FeedViewController) PQFActivity.getViewController(PQFActivity.ViewControllerType.FEED);
            Steps.until("the note in the feed", 5, () -> holder(feed.mRecyclerView) != null);
            DentHolder note = holder(feed.mRecyclerView);

            Map<String, Runnable> starts = new LinkedHashMap<>();
            for (String row : new String[] {"App Center", "Vault Account", "Ztags", "Settings", "Statistics", "Help"})
                starts.put("drawer: " + row, () -> main.findViewById(R.id.drawer_layout).findViewWithTag(row).performClick());
            starts.put("onboarding from Help", () -> ProviderSettingsActivity.startActivity(main, ProviderSettingsActivity.Mode.HELP));
            starts.put("premium", () -> PremiumActivity.startActivity(main));
            starts.put("upgrade", () -> UpgradeActivity.startActivity(main));
            starts.put("tag one item", () -> TaggingActivity.startActivity(note));
            starts.put("tag a selection", () -> TaggingActivity.startActivity(feed.mAdapter));
            starts.put("open an item", () -> DentContentActivity.startActivity(note));
            starts.put("share", () -> ShareActivity.startActivity(main, "a note", "{\"operation\":\"and\",\"conjuncts\":[]}", 1, null));
            starts.put("moments", () -> MomentsActivity.startActivity(main, "{\"operation\":\"and\",\"conjuncts\":[]}", 1, 0));

            List<String> shown = new ArrayList<>();
            for (Map.Entry<String, Runnable> start : starts.entrySet()) {
                start.getValue().run();
                Intent[] next = new Intent[1];
                Steps.until(start.getKey() + " starts an activity", 3, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
                Activity screen = Robolectric.buildActivity(type, next[0]).setup().get();
                Steps.run(0.3);
                ViewGroup content = screen.findViewById(android.R.id.content);
                assertTrue(start.getKey() + " shows nothing", content.getChildCount() > 0 && content.getChildAt(0).getVisibility() == View.VISIBLE);
                shown.add(type.getSimpleName());
            }
            assertEquals(List.of("ProviderSettingsActivity", "ProviderSettingsActivity", "ZtagsActivity", "DynamicSettingsActivity", "StatisticsActivity",
                    "HelpActivity", "ProviderSettingsActivity", "PremiumActivity", "UpgradeActivity", "TaggingActivity", "TaggingActivity",
                    "DentContentActivity", "ShareActivity", "MomentsActivity"), shown);

            // The drawer's "Invite a friend" offers the invite link to any app that sends text.
            main.findViewById(R.id.drawer_layout).findViewWithTag("Invite a friend").performClick();
            Intent invite = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, invite.getAction());
            Intent send = invite.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://invite.example/getit"));
        } finally {
            darcy.stop();
        }
    }

    private static DentHolder holder(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            if (h instanceof DentHolder && ((DentHolder) h).mDentEntry != null) return (DentHolder) h;
        }
        return null;
    }
}
