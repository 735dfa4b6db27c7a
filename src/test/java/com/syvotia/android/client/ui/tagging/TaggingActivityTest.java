package com.syvotia.android.client.ui.tagging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syvotia.android.client.AppSession;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.feed.DentHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.syvotia.android.client.ShadowMimeBitmapFactory;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMimeBitmapFactory.class)
public class TaggingActivityTest {
    private static final String MAIL = "tags@example.com";

    private static String tokens(DarcyStub darcy) {
        return String.valueOf(darcy.dents(MAIL).get(0).get("searchTokens"));
    }

    private static Fragment tagScreen(AppSession app) throws Exception {
        assertTrue("tagging screen", app.until(() -> app.top() instanceof TaggingActivity, 5));
        Fragment f = ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentById(R.id.container);
        assertNotNull(f);
        return f;
    }

    /**
     * A feed row's hashtag opens the tag editor, which keeps its row when the phone is turned; a typed
     * tag is added to the dent (addtagtodent) and shown on the row, and deleting it removes it
     * (removetagfromdent); a feed selection is tagged as a group (addtagtodents).
     */
    @Test
    public void tagsAreAddedAndRemovedOnOneItemAndAddedToASelection() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            AppSession app = AppSession.signedUp(MAIL);
            app.shareImage(null);
            assertTrue(app.until(() -> !darcy.dents(MAIL).isEmpty(), 20));
            DentHolder row = app.feedRow(10);
            assertNotNull("no feed row", row);

            row.hashtag.performClick();
            EditTagFragment single = (EditTagFragment) tagScreen(app);
            single.tagName.setText("holiday");
            single.onSearchFinished(null);
            assertTrue(tokens(darcy), app.until(() -> tokens(darcy).contains("holiday"), 10));
            assertTrue(app.until(() -> row.mDentEntry.getSearchTokens().toString().contains("holiday"), 5));

            chip(single.getView(), "holiday").performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(tokens(darcy), app.until(() -> !tokens(darcy).contains("holiday"), 10));
            assertTrue(app.until(() -> !row.mDentEntry.getSearchTokens().toString().contains("holiday"), 5));
            // Turning the phone recreates the screen; the editor keeps its row. Robolectric's recreate ends by
            // focusing the new window, which has no frame yet while this session holds frames back.
            try {
                app.stack.peek().recreate();
            } catch (NullPointerException windowNotDrawnYet) {
                app.run(100);
            }
            assertNotNull(tagScreen(app).getView());
            // Restored in a new process, the screen has no row to edit, and closes.
            Bundle saved = new Bundle();
            app.stack.peek().saveInstanceState(saved);
            assertTrue(Robolectric.buildActivity(TaggingActivity.class).setup(saved).get().isFinishing());
            app.top().finish();
            app.run(500);

            app.selectFirstFeedRow();
            app.top().findViewById(R.id.feed_select_tag_icon).performClick();
            MultiTagFragment multi = (MultiTagFragment) tagScreen(app);
            multi.tagName.setText("trip");
            multi.onSearchFinished(null);
            assertTrue(tokens(darcy), app.until(() -> tokens(darcy).contains("trip"), 10));
            assertFalse(tokens(darcy).contains("holiday"));
        } finally {
            darcy.stop();
        }
    }

    /** The tag chip for a value in the editor's preview row. */
    private static View chip(View root, String value) {
        ViewGroup tags = root.findViewById(R.id.view_tags);
        for (int i = 0; i < tags.getChildCount(); i++) {
            Object token = tags.getChildAt(i).getTag();
            if (token instanceof JSONObject && value.equals(((JSONObject) token).optString("value"))) return tags.getChildAt(i);
        }
        throw new AssertionError("no chip " + value);
    }
}
