/*
 * Shows a feed card for a group of music entries: a song count, a comma-joined artist list and up
 * to four cover-art tiles fetched by image digest. onBind copies the group's data into fields and
 * starts one bitmap request per tile. Each response is checked against the entry hash captured at
 * bind time, so a recycled holder ignores art meant for an earlier entry. A tap pushes a filter
 * narrowed to this group and opens the feed; a long press pushes the group's period filter and
 * opens the wheel. Both save the filter handler state before pushing.
 */
package com.syvotia.android.client.ui.feed;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;

import org.json.JSONObject;

public class SpotifyGroupHolder extends DentHolder {

    /**
     * Four tiles in layout order; onBind requests art for as many as there are digests, up to
     * four.
     */
    private ImageView[] mCoverArt = new ImageView[4];
    private TextView mSongTitle;
    private TextView mArtist;

    String[] mImageDigests;
    String[] mArtists;
    int mSongCount;
    Group mGroup;

    int mSpotifyDataRequestSequenceNumber = 0;
    public SpotifyGroupHolder(ViewGroup itemView) {
        super(itemView);

        mSongTitle = (TextView) itemView.findViewById(R.id.song_name);
        mArtist = (TextView) itemView.findViewById(R.id.artist);
        mCoverArt[0] = (ImageView) itemView.findViewById(R.id.cover_art1);
        mCoverArt[1] = (ImageView) itemView.findViewById(R.id.cover_art2);
        mCoverArt[2] = (ImageView) itemView.findViewById(R.id.cover_art3);
        mCoverArt[3] = (ImageView) itemView.findViewById(R.id.cover_art4);
    }

    @Override
    protected void onClick(View view) {

        try {
            PQFViewController.filterHandler.save();
            // The period filter is narrowed to this group's id before being pushed, unlike the
            // long-press path, which pushes the period filter unchanged.
            Filter f = ((SpotifyGroupEntry) mDentEntry).getGroup().getPeriod(true);
            f = f.expandGroup(new Filter.Group(mGroup.getIdForFilter()));
            PQFViewController.filterHandler.push(f.getJSONObject());
            PQFActivity.getInstance().switchViewController(PQFActivity.ViewControllerType.FEED, true);
            Mixpanel.trackFilter(view.getContext(), "musicsession", false, "feed");
        } catch (Exception e) {
        }
    }

    @Override
    protected boolean onLongClick(View v) {
        try {
            PQFViewController.mWheelViewContent = new FeedViewController.FeedViewItem(mDentEntry);
            PQFViewController.filterHandler.save();
            PQFViewController.filterHandler.push(((SpotifyGroupEntry) mDentEntry).getGroup().getPeriod(true).getJSONObject());
            PQFActivity.getInstance().switchViewController(PQFActivity.ViewControllerType.WHEEL, true);
            Mixpanel.trackFilter(v.getContext(), "musicsession", true, "feed");
        } catch (Exception e) {
        }
        // Returning true marks the long press as handled even when the block above threw.
        return true;
    }

    int mBitmapGotCount;

    @Override
    public void onBind(FeedAdapter feedAdapter, int position) {

        super.onBind(feedAdapter, position);
        SpotifyGroupEntry e = (SpotifyGroupEntry) mDentEntry;

        mImageDigests = e.getGroup().getImageDigest();
        mArtists = e.getGroup().getArtists();
        mSongCount = e.getGroup().getCount();
        mGroup = e.getGroup();

        mFeedListViewImage.setVisibility(View.GONE);
        // Clears art from the previous binding so a recycled holder shows no old covers while
        // requests are pending.
        mCoverArt[0].setImageBitmap(null);
        mCoverArt[1].setImageBitmap(null);
        mCoverArt[2].setImageBitmap(null);
        mCoverArt[3].setImageBitmap(null);

        // Captured so each listener can tell whether the holder has since been rebound to another
        // entry.
        final int hash = mDentEntryHash;

        // Shared by all listeners of this bind; it only counts accepted bitmaps, because the
        // increment sits inside the hash check.
        mBitmapGotCount = 0;

        if (mImageDigests == null) {
            Log.d("SPOTIFYGROUPS", "no art");
        } else {
            // With six digests only indexes 0 to 3 are requested; with an empty array nothing is.
            for (int index = 0; index < mImageDigests.length && index < 4; index++) {
                final String d = mImageDigests[index];
                final int coverIndex = index;
                Presley.Listener<Bitmap> listener = new Presley.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response, boolean immediate) {

                        if (!(response == null || hash != mDentEntryHash)) {
                            mCoverArt[coverIndex].setImageBitmap(response);
                            // If the first callback, also fill the others
                            if (mBitmapGotCount++ == 0) {
                                mCoverArt[0].setImageBitmap(response);
                                mCoverArt[1].setImageBitmap(response);
                                mCoverArt[2].setImageBitmap(response);
                                mCoverArt[3].setImageBitmap(response);
                            }
                        }
                    }
                };

                OS.i().getBitmap(d, null, listener, null, OS.BitmapType.RawBitmap, true);
            }
        }

        // A group of 12 songs shows "> 12 songs".
        mSongTitle.setText(String.format("> %d songs", mSongCount));

        // Joined with ", " and no trailing separator: ["A", "B", "C"] gives "A, B, C"; a null
        // array leaves the text empty.
        String artists = "";
        if (mArtists != null) {
            for (String artist : mArtists)
                artists += (artists.isEmpty() ? "" : ", ") + artist;
        }
        mArtist.setText(artists);
    }

    @Override
    public void setDentPreviewData() {

        final int sequenceNumber = ++mSpotifyDataRequestSequenceNumber;
        mDentEntry.getSpotifyData(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // A later call has already bumped the counter, so this response belongs to an
                // older binding and is dropped.
                if (sequenceNumber != mSpotifyDataRequestSequenceNumber)
                    return;
            }
        });
    }
}
