package com.syvotia.android.client.ui.feed;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.remote.ThumbnailFromDigest;

/**
 * Shows an image dent. Callbacks check the digest against the current entry, so a bitmap for a
 * dent the holder no longer shows is ignored.
 */
public class ImageHolder extends DentHolder {
    private AspectImageView mImageView;

    ImageHolder(ViewGroup view) {
        super(view);
        mImageView = (AspectImageView)view.findViewById(R.id.image_preview);
    }

    // Return true if the image was shown.
    private boolean gotBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return false;

        // Ratio is width over height, e.g. 1600x900 gives about 1.78. The card image and the list
        // thumbnail get the same bitmap.
        mImageView.setAspectRatio((float)bitmap.getWidth() / bitmap.getHeight());
        mImageView.setImageBitmap(bitmap);
        mFeedListViewImage.setImageBitmap(bitmap);
        return true;
    }

    @Override
    public void setDentPreviewData() {
        // Use the sender-supplied ratio so the card is sized before any bitmap arrives.
        mImageView.setAspectRatio(mDentEntry.getAspectRatio());
        final String imageDigest = mDentEntry.getImageDigest();         // This is the digest and URL provided by sender.
        final String imageUrl = mDentEntry.getImageUrl();               // This is the digest and URL provided by sender.
        final String digest = mDentEntry.getDigest();                   // This is the envelope digest, i.e. of the JSON, NOT the image.
        final String url = mDentEntry.getUrl();                         // This is the digest and URL of the envelope/JSON, NOT the image.

        // Clear both images and set a flat background so a recycled holder doesn't show the
        // previous dent's picture while loading.
        mImageView.setImageBitmap(null);
        mImageView.setBackgroundColor(0xffd7d7d7);

        mFeedListViewImage.setImageBitmap(null);
        mFeedListViewImage.setBackgroundColor(0xffd7d7d7);

        if (imageDigest == null) {
            // The sender has not provided the digest/URL of a thumbnail, so fetch a
            // thumbnail using the envelope digest/URL.
            ThumbnailFromDigest.getThumbnail(digest, url, new Presley.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap, boolean immediate) {
                    // Ensure the envelope digest is still correct for this DentHolder.
                    if (digest.equals(mDentEntry.getDigest()))
                        gotBitmap(bitmap);
                }
            });
            return;
        }

        // Fetch the thumbnail image from OS.
        OS.i().getBitmap(imageDigest, imageUrl, new Presley.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap, boolean immediate) {
                // Ensure the thumbnail digest/url are still correct for this DentHolder.
                if (imageDigest.equals(mDentEntry.getImageDigest()))
                    gotBitmap(bitmap);
            }
        }, null, OS.BitmapType.RawBitmap, true);
    }

    @Override
    void setSubViewType(FeedAdapter.SubviewType subViewType, DentEntry dentEntry, int pos) {
        super.setSubViewType(subViewType, dentEntry, pos);
        // LIST mode shows only the small list image; SIMPLE mode also hides the title.
        mFeedListViewImage.setVisibility(subViewType == FeedAdapter.SubviewType.LIST ? View.VISIBLE : View.GONE);
        mTitle.setVisibility(subViewType == FeedAdapter.SubviewType.SIMPLE ? View.GONE : View.VISIBLE);
        mImageView.setVisibility(subViewType == FeedAdapter.SubviewType.LIST ? View.GONE : View.VISIBLE);
    }
}
