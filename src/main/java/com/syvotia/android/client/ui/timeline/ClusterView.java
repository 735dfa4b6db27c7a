/*
 * Draws one timeline cluster as a 64-pixel circle that cross-fades through up to four item
 * thumbnails, or shows a category icon when the cluster has no images. bind fetches one circular
 * thumbnail per child asynchronously and uses a sequence number so that late answers from an
 * earlier bind are dropped. dispatchDraw rebinds whenever the cluster's granularity has changed
 * since the last bind. While the view is attached it registers with Choreographer, and doFrame
 * reposts itself each frame to step the fade. bind must run before the view draws or is asked for
 * its color or bitmap, since those read mCluster.
 */
package com.syvotia.android.client.ui.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.data.TimelineData;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.wheelviewv2.WheelViewV2;

import java.util.ArrayList;

public class ClusterView extends ViewGroup implements WheelViewV2.Content, Choreographer.FrameCallback {
    /**
     * Shared by every instance; built once by the first constructor, while mSmallIcons is still
     * null.
     */
    private static Bitmap mMusicTransparent;
    /**
     * Indexed by Category ordinal, so the add order in the constructor (media, event, document,
     * message, contact, music) must match the enum order; the large set is used when the cluster
     * counts more than one item.
     */
    private static ArrayList<Bitmap> mSmallIcons;
    private static ArrayList<Bitmap> mLargeIcons;
    /**
     * One paint shared by all cluster views and their children; each draw sets the style, color
     * and alpha it needs.
     */
    static Paint mPaint = new Paint();

    /**
     * Number of children in use: the image count capped at 4, matching the four ClusterViewChild
     * views.
     */
    int mChildCount;
    /**
     * Incremented on each bind that needs new bitmaps; responses carrying an older value are
     * ignored.
     */
    int mBindSequence;

    /**
     * Granularity at the last bind, compared in dispatchDraw to detect a change.
     */
    int mGranularity;

    ArrayList<ClusterViewChild> mChildren = new ArrayList<>();

    @Override
    public String getContentDisplayValue() {
        return null;
    }

    @Override
    public String getContentProperty(String name) {
        return null;
    }

    @Override
    public int getContentColor() {
        return ZynappStyle.mColorsArray[mCluster.mCategory.ordinal()];
    }

    @Override
    public void getContentBitmap(Response.Listener<Bitmap> bitmapListener) {
        // Only the first image is used, made circular at 512 px for the wheel; with no images the
        // listener gets null at once.
        TimelineData.Block.Cluster.OS[] images = mCluster.getImages(mCluster.mGranularity);
        if (images.length == 0) {
            bitmapListener.onResponse(null);
            return;
        }

        final TimelineData.Block.Cluster.OS os = images[0];

        OS.i().getBitmap(os.mDigest, os.mURL, new Presley.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response, boolean immediate) {
                bitmapListener.onResponse(response);
            }
        }, new OS.BitmapProcess() {
            @Override
            public Bitmap process(Bitmap b) {
                return ImageUtils.getCircularBitmap(b, 512);
            }
        }, OS.BitmapType.WheelViewBitmap, true);
    }

    /**
     * One thumbnail slot; it draws nothing until a bitmap is bound, and only the alpha set by
     * doFrame decides whether it shows.
     */
    class ClusterViewChild extends View {
        int mBindSequence;

        Bitmap mBitmap;
        String mDigest;

        ClusterViewChild(Context context) {
            super(context);

            // Fixed 64x64 bounds set here, which is why the parent's onLayout does nothing.
            layout(0, 0, 64, 64);

            // Starts invisible so nothing shows before doFrame assigns the alphas.
            setAlpha(0.0f);
        }

        void bind(String digest, int bindSequence, Bitmap bitmap) {
            mDigest = digest;
            mBindSequence = bindSequence;
            mBitmap = bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mBitmap == null)
                return;

            canvas.drawBitmap(mBitmap, 0, 0, mPaint);

            // Dims the thumbnail with a translucent filled circle, then draws a faint ring in the
            // category color.
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0x342f49);
            mPaint.setAlpha(85);
            canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, getWidth() * 0.5f, mPaint);

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(4);
            mPaint.setColor(ZynappStyle.mColorsArray[mCluster.mCategory.ordinal()]);
            mPaint.setAlpha(51);
            // A radius of width/2 - 2 with a 4 px stroke keeps the ring inside the view: for width
            // 64 the stroke spans radius 28 to 32.
            canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, getWidth() * 0.5f - 2, mPaint);
            // Restores full alpha because mPaint is shared with every other cluster view.
            mPaint.setAlpha(255);
        }
    }

    private TimelineData.Block.Cluster mCluster;

    public ClusterView(Context context) {
        super(context);

        if (mSmallIcons == null) {
            mPaint.setFilterBitmap(true);
            mPaint.setAntiAlias(true);

            mSmallIcons = new ArrayList<>();
            mSmallIcons.add(Bitmap.createScaledBitmap(ZynappStyle.
                    getCategoryBitmap(ZynappStyle.Category.media, false), 64, 64, true));
            mSmallIcons.add(Bitmap.createScaledBitmap(ZynappStyle.
                            getCategoryBitmap(ZynappStyle.Category.event, false), 64 , 64 , true));
            mSmallIcons.add(Bitmap.createScaledBitmap(ZynappStyle.
                            getCategoryBitmap(ZynappStyle.Category.document, false), 64,
                    64 , true));
            mSmallIcons.add(Bitmap.createScaledBitmap(ZynappStyle.
                            getCategoryBitmap(ZynappStyle.Category.message, false), 64,
                    64 , true));
            mSmallIcons.add(Bitmap.createScaledBitmap(ZynappStyle.
                            getCategoryBitmap(ZynappStyle.Category.contact, false), 64 ,
                    64 , true));
            mSmallIcons.add(Bitmap.createScaledBitmap(ZynappStyle.
                            getCategoryBitmap(ZynappStyle.Category.music, false), 64 , 64 ,
                    true));

            mLargeIcons = new ArrayList<>();
            mLargeIcons.add(Bitmap.createScaledBitmap(ZynappStyle.
                    getCategoryBitmap(ZynappStyle.Category.media, true), 64, 64, true));
            mLargeIcons.add(Bitmap.createScaledBitmap(ZynappStyle.
                    getCategoryBitmap(ZynappStyle.Category.event, true), 64, 64, true));
            mLargeIcons.add(Bitmap.createScaledBitmap(ZynappStyle.
                    getCategoryBitmap(ZynappStyle.Category.document, true), 64, 64, true));
            mLargeIcons.add(Bitmap.createScaledBitmap(ZynappStyle.
                    getCategoryBitmap(ZynappStyle.Category.message, true), 64, 64, true));
            mLargeIcons.add(Bitmap.createScaledBitmap(ZynappStyle.
                    getCategoryBitmap(ZynappStyle.Category.contact, true), 64, 64, true));
            mLargeIcons.add(Bitmap.createScaledBitmap(ZynappStyle.
                    getCategoryBitmap(ZynappStyle.Category.music, true), 64, 64, true));

            mMusicTransparent = Bitmap.createScaledBitmap(ImageUtils.getBitmapFromResource(R.drawable.music_icon_transparent), 64, 64, true);
        }

        // Gives the group 64x64 bounds before any parent layout.
        layout(0, 0, 64, 64);

        mChildren.add(new ClusterViewChild(getContext()));
        mChildren.add(new ClusterViewChild(getContext()));
        mChildren.add(new ClusterViewChild(getContext()));
        mChildren.add(new ClusterViewChild(getContext()));

        // Children are added in list order, so getChildAt(i) in doFrame is the same view as
        // mChildren.get(i).
        for (android.view.View view : mChildren) {
            addView(view);
        }
    }

    void bind(final TimelineData.Block.Cluster cluster) {
        mCluster = cluster;
        mGranularity = mCluster.mGranularity;

        final TimelineData.Block.Cluster.OS[] images = mCluster.getImages(mCluster.mGranularity);
        // Example: 7 images give 4 children in use; 2 images give 2, and the other two stay at
        // alpha 0.
        mChildCount = images.length <= 4 ? images.length : 4;

//          Fast path: Let's check digests and not bother with it if we don't have to

        boolean same = true;
        // Compares digests only for the first mChildCount slots; with zero images the loop does
        // not run and bind returns without any request.
        for (int i = 0; i < mChildCount; i++) {
            if (images[i].mDigest.equals(mChildren.get(i).mDigest))
                continue;

            same = false;
            break;
        }

        if (same)
            return;

//           For every old bind that has not been finished we want the onResponse to do nothing, so for every new bind, we increment
//           the bind sequence.

        final int bindSequence = ++mBindSequence;

        for (int i = 0; i < mChildCount; i++) {
            final int ii = i;

            final TimelineData.Block.Cluster.OS os = images[i];
            OS.i().getBitmap(os.mDigest, os.mURL,
                new Presley.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response, boolean immediate) {
                        // Example: a bind with sequence 3 is followed by one with 4; a response to
                        // the first arrives carrying 3 and is dropped, so it cannot overwrite the
                        // newer thumbnail.
                        if (bindSequence != mBindSequence)
                            return;

                        mChildren.get(ii).bind(os.mDigest, bindSequence, response);
                        // Invalidates both the child and this group so that the new bitmap
                        // appears.
                        mChildren.get(ii).invalidate();
                        invalidate();
                    }
                },
                new OS.BitmapProcess() {
                    @Override
                    public Bitmap process(Bitmap b) {
                        // Thumbnails are made circular at 64 px, the size of each child.
                        return ImageUtils.getCircularBitmap(b, 64);
                    }
                }, OS.BitmapType.TimelineBitmap, true);
        }
    }

    int mCurrentViewIndex;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Reposts before anything else, so the animation runs every frame until
        // onDetachedFromWindow removes the callback; the return for zero children does not stop
        // it.
        Choreographer.getInstance().postFrameCallback(this);

        mCurrentViewIndex += 1;

//           Lets change the alphas so we cross-fade from one view to the next.
//           First we determine the index of the view we would like to see. We change our current view whenever the mCurrentViewIndex has crawled all over 256
//           which is the maximum value of alpha.

        int currentViewIndex = mCurrentViewIndex / 256;

        if (currentViewIndex >= mChildCount) {
            mCurrentViewIndex = 0;
            currentViewIndex = 0;
        }

//           Lets set all the views to alpha 0.

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(0);
        }

        switch (mChildCount) {
            case 0:
                return;

            case 1:
                getChildAt(0).setAlpha(1);
                break;

            default:
                android.view.View view1 = getChildAt(currentViewIndex);
                // With more than one child the next view wraps around: for 3 children, index 2
                // fades into index 0.
                android.view.View view2 = getChildAt((currentViewIndex + 1) % mChildCount);

                // Within each 256-frame step, the first 64 frames show view1 alone, the next 128
                // cross-fade and the last 64 show view2 alone. Example: counter 128 gives (128 -
                // 64) * 2 = 128, about half each; 191 gives 254.
                int alpha = mCurrentViewIndex % 256;
                if (alpha < 64)
                    alpha = 0;
                else if (alpha > 191)
                    alpha = 255;
                else
                    alpha = (alpha - 64) * 2;

                view1.setAlpha((255.0f - alpha) / 255.0f);
                view2.setAlpha(alpha / 255.0f);
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the self-reposting frame callback; otherwise doFrame would keep running after the
        // view is removed.
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
//            If the granularity has changed we rebind first.

        if (mCluster.mGranularity != mGranularity) {
            bind(mCluster);
        }

        // With no images, draws the category icon and a full-alpha ring directly on the group;
        // doFrame keeps every child at alpha 0 in that case.
        if (mCluster.getImages(mCluster.mGranularity).length == 0) {
            ArrayList<Bitmap> categoryBitmaps = mCluster.getCount(mCluster.mGranularity) > 1 ? mLargeIcons : mSmallIcons;
            Bitmap bmp = categoryBitmaps.get(mCluster.mCategory.ordinal());

            canvas.drawBitmap(bmp, 0, 0, mPaint);

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(4);
            mPaint.setColor(ZynappStyle.mColorsArray[mCluster.mCategory.ordinal()]);
            canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, getWidth() * 0.5f - 2, mPaint);
        }

        // Children draw after the icon and before the overlays below.
        super.dispatchDraw(canvas);

        if (mCluster.mCategory == ZynappStyle.Category.music &&
            mCluster.getImages(mCluster.mGranularity).length > 0)
        {

            // A 32x32 music glyph drawn over the thumbnails, spanning 14 to 46 horizontally and 12
            // to 44 vertically in the 64 px view.
            RectF rect = new RectF();
            rect.left = 14;
            rect.right = 46;
            rect.top = 12;
            rect.bottom = 44;

            canvas.drawBitmap(mMusicTransparent, null, rect, mPaint);
        }

        if (mCluster.getCount(mCluster.mGranularity) > 1) {
            mPaint.setTypeface(ZynappStyle.FontRegular());
            mPaint.setColor(0xffffffff);
            mPaint.setStyle(Paint.Style.FILL);

            float textSize = 1.0f / mCluster.getTargetRadius(1);

            mPaint.setTextSize(textSize);
            mPaint.setTextAlign(Paint.Align.CENTER);

            // The count is centered horizontally, with its baseline at 0.835 of the width, which
            // is 53.44 px for a 64 px view.
            canvas.drawText(String.format("%d", mCluster.getCount(mCluster.mGranularity)), getWidth() * 0.5f, getWidth() * 0.835f, mPaint);
        }
    }
}
