/*
 * ResultView for people. It supplies the item and button layouts, a green colour and the dot
 * position, and binds each row. Binding sets the name and initials over a plain circle, then, if
 * the entry has an image digest, asks OS for the picture cropped to a 64dp circle. When the
 * picture arrives, it replaces the initials unless the row has since been bound to another entry.
 */
package com.syvotia.android.client.ui.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.ui.ImageUtils;

public class PeopleResultView extends ResultView {
    @Override
    void onBind(final ViewHolder holder, DeetEntry entry) {
        // The circle and initials are reset on every bind, because a recycled row may still show a
        // previous person's photo.
        holder.mView.findViewById(R.id.circle).setBackgroundResource(R.drawable.shape_circle_d32);
        ((TextView) holder.mView.findViewById(R.id.name)).setText(holder.mEntry.mFullName);
        ((TextView) holder.mView.findViewById(R.id.initials)).setText(holder.mEntry.mAbbreviatedName);
        holder.mView.findViewById(R.id.initials).setVisibility(View.VISIBLE);

        // Captured so the callback can compare by identity and skip rows that were rebound while
        // the image loaded.
        final DeetEntry boundEntry = holder.mEntry;
        if (holder.mEntry.mImageDigest != null) {
            OS.i().getBitmap(holder.mEntry.mImageDigest, holder.mEntry.mImageURL, new Presley.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap, boolean immediate) {
                    // A null bitmap, or a row since rebound to another entry, leaves the initials in place.
                    if (bitmap == null || holder.mEntry != boundEntry)
                        return;

                    holder.mView.findViewById(R.id.initials).setVisibility(View.GONE);
                    holder.mView.findViewById(R.id.circle).setBackground(new BitmapDrawable(bitmap));
                }
            }, new OS.BitmapProcess() {
                @Override
                public Bitmap process(Bitmap bitmap) {
                    // Crops to a circle whose diameter is 64dp converted to pixels, before the
                    // image reaches the listener.
                    return ImageUtils.getCircularBitmap(bitmap, (int) ImageUtils.pxFromDp(64));
                }
            }, OS.BitmapType.DeetBitmap, true);
        }
    }

    @Override
    float getDotVerticalPosition() {
        // Dot position as a fraction of the row height; ResultView consumes it.
        return 0.3902439f;
    }

    @Override
    int getButtonLayoutId() {
        return R.layout.people_item_button;
    }

    @Override
    int getItemViewId() {
        return R.layout.people_result_item;
    }

    @Override
    int getColor() {
        return 0xff7cb93c;
    }

    public PeopleResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
