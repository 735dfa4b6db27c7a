package com.syvotia.android.client.ui.feed;

import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // text as wide as it is drawn, so that rows are measured as on a device
public class FeedViewTest {

    /**
     * An SMS uploaded by the app comes back in the feed as an SmsHolder under a "Yesterday" header; a song
     * another device uploaded shows its whole cover with its title and artist below; the older SMS stays when a newer one comes in.
     */
    @Test
    public void feedShowsAnUploadedSmsUnderItsDayHeader() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            SignedIn user = new SignedIn("feed@example.com");
            PQFActivity app = user.launch();
            user.uploadSms(7, System.currentTimeMillis() - 24 * 3600 * 1000L, "+46701234567", "See you at the station", true);
            String played = "{\"track\":{\"uri\":\"spotify:track:4uLU6hMCjMI75M1A2tKUQC\",\"name\":\"Night Drive\",\"artists\":[{\"name\":\"The Lamps\"}]}}";
            user.uploadSong("4uLU6hMCjMI75M1A2tKUQC", played);
            app.switchViewController(PQFActivity.ViewControllerType.FEED, false);
            FeedViewController feed = (FeedViewController) PQFActivity.getCurrentViewController();
            RecyclerView list = feed.mRecyclerView;
            boolean[] seen = new boolean[3];
            SignedIn.idleUntil(20, () -> {
                for (int i = 0; i < list.getChildCount(); i++) {
                    RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
                    if (h instanceof SmsHolder) seen[0] |= SignedIn.text(h.itemView).contains("See you at the station");
                    if (h instanceof DateHeaderHolder) seen[1] |= SignedIn.text(h.itemView).contains("Yesterday");
                    if (h instanceof SpotifyHolder) seen[2] |= SignedIn.text(h.itemView).contains("Night Drive\nThe Lamps")
                            && SignedIn.whole(h.itemView, R.id.image_preview, R.id.song_name, R.id.artist);
                }
                list.scrollBy(0, 40);   // the song row and its artist's tag strip push the SMS below this small screen
                return seen[0] && seen[1] && seen[2];
            });
            assertTrue("sms row " + seen[0] + ", header " + seen[1] + ", song " + seen[2], seen[0] && seen[1] && seen[2]);

            user.uploadSms(8, System.currentTimeMillis(), "+46701234567", "On my way", true);   // a newer item, then the refresh an upload ends with
            feed.fetchData();
            assertTrue("older item dropped", SignedIn.idleUntil(20, () -> {
                StringBuilder items = new StringBuilder();
                for (int i = 0; i < feed.mAdapter.getItemCount(); i++) if (feed.mAdapter.getItem(i).getClass() == DentEntry.class) items.append(feed.mAdapter.getItem(i).getContent());
                return items.indexOf("On my way") >= 0 && items.indexOf("See you at the station") >= 0;
            }));
        } finally {
            darcy.stop();
        }
    }
}
