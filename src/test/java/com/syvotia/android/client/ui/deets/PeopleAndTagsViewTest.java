package com.syvotia.android.client.ui.deets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.SignedIn;
import com.syvotia.android.client.ui.feed.FeedViewController;
import com.syvotia.android.client.ui.tagging.AddTagRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
public class PeopleAndTagsViewTest {

    /**
     * People opens on its "Common" tab (count order) with the contact; the "All" tab of People and of
     * Tags loads the alphabetic index (getpersonindex / gettagindex) and shows the contact and the tag under
     * their letters; tapping the tag drills down to the feed, whose
     * TagResultView/PeopleResultView strips head the tagged SMS. A merge of two contacts that can't
     * reach Darcy says so in the title.
     */
    @Test
    public void alphabeticPeopleAndTagsListTheirEntriesAndDrillDown() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            SignedIn user = new SignedIn("people@example.com");
            PQFActivity app = user.launch();
            user.uploadContact(11, "Anna Berg", "+46701234567");
            user.uploadContact(13, "Bo Ek", "+46707654321");
            user.uploadSms(12, System.currentTimeMillis() - 3600_000L, "+46701234567", "Lunch?", true);
            Object sms = darcy.dents(user.token).stream().filter(d -> "message".equals(d.get("category"))).findFirst().get().get("dentId");
            String[] tagged = new String[1];
            new AddTagRequest(r -> tagged[0] = r, e -> tagged[0] = "error", new String[] {String.valueOf(sms), "tag", "Holiday", "3"}).addToQueue();
            assertTrue(SignedIn.idleUntil(10, () -> tagged[0] != null) && tagged[0].equalsIgnoreCase("ok"));

            View screen = app.getWindow().getDecorView();
            app.switchViewController(PQFActivity.ViewControllerType.PEOPLE, false);
            assertTrue("common: " + SignedIn.text(screen), SignedIn.idleUntil(20, () -> SignedIn.drawn(screen).contains("Anna Berg")));
            ((TabLayout) app.mSubMenuTabs).getTabAt(2).select();
            assertTrue("people: " + SignedIn.text(screen), SignedIn.idleUntil(20, () -> SignedIn.drawn(screen).contains("Anna Berg")));

            app.switchViewController(PQFActivity.ViewControllerType.TAGS, false);
            ((TabLayout) app.mSubMenuTabs).getTabAt(2).select();
            assertTrue("tags: " + SignedIn.text(screen), SignedIn.idleUntil(20, () -> SignedIn.drawn(screen).contains("Holiday")));
            assertTrue(SignedIn.text(screen).contains("H\n"));
            assertTrue(SignedIn.clickText(screen, "Holiday"));
            assertTrue(SignedIn.idleUntil(10, () -> PQFActivity.getCurrentViewController() instanceof FeedViewController));
            FeedViewController feed = (FeedViewController) PQFActivity.getCurrentViewController();
            assertTrue(SignedIn.idleUntil(20, () -> SignedIn.text(feed.mRecyclerView).contains("Lunch?")));
            StringBuilder rows = new StringBuilder();   // only the tagged SMS, not the contact
            for (int i = 0; i < feed.mAdapter.getItemCount(); i++) rows.append(feed.mAdapter.getItem(i).getClass().getSimpleName()).append(' ');
            assertEquals("TagResultEntry PeopleResultEntry DateHeaderEntry DentEntry ", rows.toString());
            // the result strips above the rows name the tag and the person the SMS came from
            assertTrue(SignedIn.idleUntil(10, () -> SignedIn.drawn(feed.mRecyclerView).contains("Anna Berg")));

            // Two contacts merged while Darcy can't be reached: the title says that the merge failed.
            app.switchViewController(PQFActivity.ViewControllerType.PEOPLE, false);
            shadowOf(app).clickMenuItem(R.id.selection_mode);
            assertTrue("people: " + SignedIn.text(screen), SignedIn.idleUntil(20, () -> SignedIn.drawn(screen).contains("Bo Ek")));
            assertTrue(SignedIn.clickText(screen, "Anna Berg") && SignedIn.clickText(screen, "Bo Ek"));
            app.findViewById(R.id.select_button_bar).performClick();
            ViewGroup merging = app.findViewById(R.id.merge_contacts_insidescroll);
            ((PeopleViewController.MergeContactItemView) merging.getChildAt(0)).mLeftCheckBox.performClick();
            ((PeopleViewController.MergeContactItemView) merging.getChildAt(1)).mRightCheckBox.performClick();
            darcy.stop();
            app.findViewById(R.id.merge_ok_button).performClick();
            assertTrue(SignedIn.idleUntil(10, () -> "Merge contacts failed!".contentEquals(app.mTitle.getText())));
        } finally {
            darcy.stop();
        }
    }
}
