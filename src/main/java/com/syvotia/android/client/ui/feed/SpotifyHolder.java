/*
 * Shows a feed card for a single track: cover art, title, first artist and a play button that
 * switches between play and pause icons. setDentPreviewData starts the cover bitmap load, which on
 * success loads the same image's raw bytes, and the track JSON load. Each of these loads ignores
 * responses meant for a previous entry. Tapping the play area sends the track's uri to
 * SpotifyRemoteSdk. The icon shows pause when that uri equals the song currently playing; this is
 * set when the JSON arrives and again by updatePlayPauseButton.
 */
package com.syvotia.android.client.ui.feed;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.spotify.SpotifyRemoteSdk;

import org.json.JSONObject;

public class SpotifyHolder extends DentHolder {
    private AspectImageView mImageView;
    private TextView mSongTitle;
    private TextView mArtist;
    private View mPlayButtonImage, mPlayButtonClickArea;
    /**
     * Null until the track JSON for the current entry arrives; the play tap and
     * updatePlayPauseButton do nothing while it is null.
     */
    private JSONObject mSpotifyJson;

    int mSpotifyDataRequestSequenceNumber = 0;
    byte [] mCoverArtBytes;

    public SpotifyHolder(ViewGroup itemView) {
        super(itemView);
        mImageView = (AspectImageView) itemView.findViewById(R.id.image_preview);
        mSongTitle = (TextView) itemView.findViewById(R.id.song_name);
        mArtist = (TextView) itemView.findViewById(R.id.artist);
        mPlayButtonImage = itemView.findViewById(R.id.play_button);

        mPlayButtonClickArea = itemView.findViewById(R.id.play);
        mPlayButtonClickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mSpotifyJson == null)
                    return;

                JSONObject track = mSpotifyJson.optJSONObject("track");
                if (track != null) {
                    String uri = track.optString("uri");
                    // optString gives an empty string when the track has no uri, and that string
                    // is still passed to play.
                    SpotifyRemoteSdk.play(uri);
                }
            }
        });
    }

    @Override
    public void setDentPreviewData() {
        mImageView.setAspectRatio(mDentEntry.getAspectRatio());
        final String digest = mDentEntry.getImageDigest();
        final String url = mDentEntry.getImageUrl();

        // Cleared first so a recycled card shows no previous cover; with a null digest no request
        // is made and it stays empty.
        mImageView.setImageBitmap(null);

        if (digest != null) {
            OS.i().getBitmap(digest, url, new Presley.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response, boolean isImmediate) {
                    // The digest comparison drops bitmaps that arrive after the holder is bound to
                    // another entry.
                    if (response == null ||  !digest.equals(mDentEntry.getImageDigest())) {
                        return;
                    } else {
                        mImageView.setImageBitmap(response);
                        gotBitmap(digest, url);
                        mFeedListViewImage.setImageBitmap(response);
                    }

                }
            }, null, OS.BitmapType.RawBitmap, true);
        }

        mSongTitle.setText(mDentEntry.getTitle());
        try {
            // Any failure reading the first artist, such as a missing or empty array, leaves the
            // field blank.
            mArtist.setText(mDentEntry.getArtists().getString(0));
        } catch (Exception e) {
            mArtist.setText("");
        }
        // Reset before the request so taps made before the new data arrives do nothing rather than
        // play the previous track.
        mSpotifyJson = null;

        final int sequenceNumber = ++mSpotifyDataRequestSequenceNumber;

        mDentEntry.getSpotifyData(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A later call has bumped the counter, so this response belongs to an older
                // binding.
                if (sequenceNumber != mSpotifyDataRequestSequenceNumber)
                    return;

                mSpotifyJson = response;

                if (mSpotifyJson.optJSONObject("track") != null) {
                    String cur = mSpotifyJson.optJSONObject("track").optString("uri");
                    String playing = SpotifyRemoteSdk.getCurrentSongPlaying();

                    // A null playing uri never equals cur, so the play icon shows.
                    setPlayNotPaused(cur.equals(playing));
                }
            }
        });
    }

    void gotBitmap(String digest, String url) {
        OS.i().getData(digest, url, new Presley.Listener<OS.Data>() {
            @Override
            public void onResponse(OS.Data response, boolean isImmediate) {
                // Same digest check as the bitmap listener, so bytes for an earlier entry are not
                // kept.
                if (!digest.equals(mDentEntry.getImageDigest()))
                    return;
                mCoverArtBytes = response.getBytes();
            }
        });
    }

    private void setPlayNotPaused(boolean play) {
        // True means this track is playing, so the button offers pause.
        if (play) {
            mPlayButtonImage.setBackgroundResource(R.drawable.spotify_pause_72x72);
        } else {
            mPlayButtonImage.setBackgroundResource(R.drawable.spotify_play_72x72);
        }
    }

    protected void updatePlayPauseButton() {

        if (mSpotifyJson == null)
            return;

        if (mSpotifyJson.optJSONObject("track") != null) {
            String cur = mSpotifyJson.optJSONObject("track").optString("uri");
            String playing = SpotifyRemoteSdk.getCurrentSongPlaying();

            setPlayNotPaused(cur.equals(playing));
        }
    }
}
