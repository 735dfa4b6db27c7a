package com.syvotia.android.client.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.SignedIn;
import com.syvotia.android.client.ui.feed.DentEntry;
import com.syvotia.android.client.ui.feed.FeedViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.syvotia.android.client.ShadowMimeBitmapFactory;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMimeBitmapFactory.class)
public class SearchViewTest {

    /**
     * A free-text search from the toolbar (keyboard "search") drills down to a feed with an inTextTokens filter;
     * typing (with capitals too) asks autocomplete for suggestions, and picking the person drills down with an inSearchTokens filter. The
     * stub answers each with the matching SMS only.
     */
    @Test
    public void suggestionAndFreeTextSearchFilterTheFeed() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            SignedIn user = new SignedIn("search@example.com");
            PQFActivity app = user.launch();
            user.uploadContact(41, "Anna Berg", "+46701234567");
            user.uploadSms(42, System.currentTimeMillis() - 3600_000L, "+46701234567", "Coffee later?", true);
            user.uploadSms(43, System.currentTimeMillis() - 7200_000L, "+46709999999", "The station is closed", true);

            SearchView panel = open(app, "station");
            SignedIn.find(panel, EditText.class).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            assertEquals(View.GONE, panel.getVisibility());   // the dimmed panel leaves the results, as after the search button
            assertTrue(feedShows("The station is closed", "Coffee later?"));
            assertTrue(PQFViewController.filterHandler.queryFilter().toString().contains("{\"operation\":\"inTextTokens\",\"tokens\":[\"station\"]}"));
            for (int i = 0; i < 3 && !PQFViewController.filterHandler.isEmpty(); i++) {   // the first back removes the hidden search overlay
                app.onBackPressed();
                SignedIn.idleUntil(2, () -> PQFViewController.filterHandler.isEmpty());
            }
            assertTrue(PQFViewController.filterHandler.isEmpty());

            SearchView search = open(app, "Ann");   // typed with a capital, as a name is
            SearchView.AutocompleteListViewItemView[] row = new SearchView.AutocompleteListViewItemView[1];
            SignedIn.idleUntil(10, () -> {
                ViewGroup list = search.mAutocompleteListView;
                for (int i = 0; i < list.getChildCount(); i++)
                    if (((SearchView.AutocompleteListViewItemView) list.getChildAt(i)).mText.getText().toString().contains("Anna Berg"))
                        row[0] = (SearchView.AutocompleteListViewItemView) list.getChildAt(i);
                return row[0] != null;
            });
            assertTrue("no suggestion", row[0] != null);
            row[0].mView.performClick();
            assertTrue(feedShows("Coffee later?", "The station is closed"));   // her SMS (and her contact card), not the other
            assertTrue(PQFViewController.filterHandler.queryFilter().toString().contains("\"inSearchTokens\""));
        } finally {
            darcy.stop();
        }
    }

    /** Taps the toolbar's search item and types the text; returns the search overlay. */
    static SearchView open(PQFActivity app, String text) {
        assertTrue(shadowOf(app).clickMenuItem(R.id.search_item));
        SearchView search = SignedIn.find(app.findViewById(R.id.search_container), SearchView.class);
        SignedIn.find(search, EditText.class).setText(text);
        return search;
    }

    /** Waits for the feed's items to hold the one text and not the other. */
    static boolean feedShows(String text, String not) throws InterruptedException {
        return SignedIn.idleUntil(20, () -> {
            if (!(PQFActivity.getCurrentViewController() instanceof FeedViewController)) return false;
            FeedViewController feed = (FeedViewController) PQFActivity.getCurrentViewController();
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < feed.mAdapter.getItemCount(); i++)
                if (feed.mAdapter.getItem(i).getClass() == DentEntry.class) items.append(feed.mAdapter.getItem(i).getContent()).append('\n');
            return items.indexOf(text) >= 0 && items.indexOf(not) < 0;
        });
    }
}
