package com.syvotia.android.client.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.SignedIn;
import com.syvotia.android.client.ui.ZynappActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /** Help, opened from the drawer, turns every tooltip back on, shows the terms (titled, from the company's site), and plays a "ways to use" video. */
    @Test
    public void helpReactivatesTooltipsShowsTermsAndPlaysAVideo() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            PQFActivity app = new SignedIn("help@example.com").launch();
            assertTrue(ZynappActivity.getToolTipSettingBoolean("shownLongPressTooltip"));
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
            ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
            ShadowMediaPlayer.setCreateListener((p, shadow) -> {   // a device's player: start() before a source reports an error
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
                player[0] = shadow;
            });

            app.findViewById(R.id.drawer_layout).findViewWithTag("Help").performClick();
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

            help.findViewById(R.id.activate_tooltips).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(SignedIn.idleUntil(2, () -> !ZynappActivity.getToolTipSettingBoolean("shownLongPressTooltip")));
            assertTrue(ZynappActivity.getToolTipSettingBoolean("hasSeenWelcomeScreen"));

            help.findViewById(R.id.termsandconditions).performClick();
            View terms = help.findViewById(R.id.tandcwebview);
            assertEquals(View.VISIBLE, terms.getVisibility());
            assertEquals("Terms and conditions", ((TextView) terms.findViewById(R.id.title)).getText().toString());
            assertEquals("https://company.example/terms", shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());

            help.findViewById(R.id.expand_video_buttons).performClick();
            assertEquals(View.VISIBLE, help.findViewById(R.id.video_buttons_layout).getVisibility());
            help.findViewById(R.id.video_1).performClick();
            assertTrue(SignedIn.idleUntil(5, () -> player[0].getState() == ShadowMediaPlayer.State.STARTED));
            assertEquals(DataSource.toDataSource("https://media.videohost.example/video/WaysToUseTheApp1.mp4"), player[0].getDataSource());
        } finally {
            darcy.stop();
        }
    }
}
