/*
 * Shows the moments screen over a blurred snapshot of the main screen. startActivity stores the
 * filter and counts in static fields, renders the drawer layout to a bitmap, blurs a copy with
 * RenderScript and only then launches the activity without animation; onCreate reads those statics
 * to fill its views, and finish clears the bitmaps. Back presses set MomentsView's state to
 * POPPING_DOWN instead of finishing.
 */
package com.syvotia.android.client.ui.moments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.syvotia.android.client.R;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;

public class MomentsActivity extends AppCompatActivity {

    /**
     * Static because onCreate reads them after startActivity returns; each call overwrites the
     * previous values.
     */
    public static String mFilter;
    public static int mDentCount;
    public static int mSongCount;
    MomentsView mMomentsView;
    static Bitmap mBackgound;
    static Bitmap mBackgroundBlurred;

    public static void startActivity(final Context context, String filter, int dentCount, int songCount) {
        mFilter = filter;
        mDentCount = dentCount;
        mSongCount = songCount;

        // The activity is launched only inside the snapshot callback, so both bitmaps exist before
        // onCreate reads them.
        PQFActivity.getInstance().renderViewToBitmap(PQFActivity.getInstance().findViewById(R.id.drawer_layout), 4, new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                mBackgound = bitmap;

                mBackgroundBlurred = Bitmap.createBitmap(mBackgound.getWidth(),  mBackgound.getHeight(), Bitmap.Config.ARGB_8888);
                RenderScript rs = RenderScript.create(context);
                Allocation inputAlloc = Allocation.createFromBitmap(rs, mBackgound);
                Allocation outputAlloc = Allocation.createTyped(rs, inputAlloc.getType());
                ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                float radius = ImageUtils.pxFromDp(8);
                // ScriptIntrinsicBlur accepts radii only up to 25, so larger values are clamped.
                if (radius > 25) {
                    radius = 25;
                }
                theIntrinsic.setRadius(radius);
                theIntrinsic.setInput(inputAlloc);
                theIntrinsic.forEach(outputAlloc);
                outputAlloc.copyTo(mBackgroundBlurred);
                // Native resources are released once the result is copied out.
                theIntrinsic.destroy();
                inputAlloc.destroy();
                outputAlloc.destroy();
                rs.destroy();

                Intent intent = new Intent(context, MomentsActivity.class);
                // The flag and the zero transition let the screen appear over its identical
                // snapshot with no visible switch.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                PQFActivity.getInstance().startActivity(intent);
                PQFActivity.getInstance().overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    public void finish() {
        // Releasing the static bitmaps lets them be freed once the screen closes.
        mBackgound = null;
        mBackgroundBlurred = null;
        super.finish();
        overridePendingTransition(0, 0);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.momentsactivity);
        mMomentsView = (MomentsView) findViewById(R.id.moments);
        // Starts in POPPING_UP.
        mMomentsView.mState = MomentsView.State.POPPING_UP;
        findViewById(R.id.background).setBackground(new BitmapDrawable(getResources(), mBackgound));
        findViewById(R.id.blurred).setBackground(new BitmapDrawable(getResources(), mBackgroundBlurred));
        mMomentsView.mMomentsActivity = this;
        ((TextView) findViewById(R.id.description)).setText(new Filter(mFilter).getFilterDescription());
        ((TextView) findViewById(R.id.song_count)).setText(String.format("- %d songs", mSongCount));
        ((TextView) findViewById(R.id.dent_count)).setText(String.format("- %d items", mDentCount));

        findViewById(R.id.chooser_share).setVisibility(View.VISIBLE);

        // With no songs, the open button and its separator are hidden.
        if (mSongCount == 0) {
            findViewById(R.id.chooser_open).setVisibility(View.GONE);
            findViewById(R.id.seperator).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back only changes the view's state; mMomentsView holds this
        // activity through mMomentsActivity.
        mMomentsView.mState = MomentsView.State.POPPING_DOWN;
    }
}
