/*
 * Shows a scrolling strip of five image slots and lets the user settle one in the centre, which
 * getJpeg and getDigest read. Slots at non-negative positions show dent images from a
 * DentEnumerator built from the filter, with onValidate skipping repeated digests and albums;
 * negative positions show the digest image, then the colour, then an end marker. doFrame runs
 * every frame while attached: it clamps scrolling at the ends, recycles slots that leave one side
 * onto the other, places the views and springs to the nearest slot. Gestures change only mScrollX,
 * its velocity and mScrolling. bindToTopic or bindToPlaylist must precede any rebinding, since
 * binding uses the enumerator and spinner they set.
 */
package com.syvotia.android.client.ui.moments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GestureDetectorCompat;

import com.android.volley.Response;
import com.syvotia.android.client.PQFFilter;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.feed.DentEntry;
import com.syvotia.android.client.ui.feed.DentEnumerator;
import com.syvotia.android.client.ui.loaders.Spinner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class ImageChooser extends ViewGroup implements Choreographer.FrameCallback, GestureDetector.OnGestureListener {

    /**
     * globalScale is the slot spacing as a fraction of the view width, and gapScale shrinks each
     * image within its slot; with width 1000 the images are 540 px wide and 600 px apart.
     */
    final float globalScale = 0.6f;
    final float gapScale = 0.9f;  // <1 implies overlap
    Spinner mSpinner;
    DentEnumerator mDentEnumeratorImages;
    int mColor, frameCount;
    String mImageDigest, mImageUrl;
    View mLeftGradient, mRightGradient;
    private GestureDetectorCompat mDetector;
    /**
     * mDentIdWhitelist holds dents already accepted by onValidate, so they pass the repeat checks
     * when scrolled back to; mDigestBlacklist holds every accepted digest, so a different dent
     * with the same picture is rejected.
     */
    HashSet<Long> mDentIdWhitelist = new HashSet<>();
    HashSet<String> mDigestBlacklist = new HashSet<>();
    /**
     * mAlbumIds and mAlbumIdsMap hold album ids fetched for music dents; mDentIdBlacklist holds
     * dents rejected because another dent of the same album was accepted.
     */
    HashSet<String> mAlbumIds = new HashSet<>();
    HashMap<Long, String> mAlbumIdsMap = new HashMap<>();
    HashSet<Long> mDentIdBlacklist = new HashSet<>();

    /**
     * mScrollX is the strip offset in pixels, where positive moves the images left; mScrolling is
     * true while a finger drags and turns off the snap spring in doFrame.
     */
    float mScrollX, mScrollX_velocity;
    boolean mScrolling;
    Bitmap mWatermark;

    /**
     * What a slot currently shows; getDigest depends on it, and only DENT and DIGEST slots end up
     * with a bitmap background.
     */
    enum Type {
        UNBOUND, COLOR, DENT, DIGEST
    };

    /**
     * One carousel slot: a child view plus the list position it is bound to. Before a dent arrives
     * mStep is the distance from mOffset; once it arrives mOffset becomes the dent's own offset
     * and mStep 0. mSequenceNumber increments on each bind so replies from an older bind are
     * dropped.
     */
    class Image {
        int mOffset, mSequenceNumber, mStep, mStepCount;
        boolean mIsEnd;
        Bitmap mBitmap;
        View mView;
        DentEntry mDentEntry;
        Type mType = Type.UNBOUND;

        Image() {
            mView = new View(getContext());
            // Laid out as a 512 px square around the origin, so translation in doFrame places its
            // centre and scaling about the centre pivot keeps it there; onLayout never lays these
            // views out again.
            mView.layout(-256,-256,256,256);
            addView(mView);
        }
        float getCenter(int index, float width) {
            // Example: width 1000, mScrollX 0, index 3 with centre index 2 gives 500 + 600 = 1100.
            return 0.5f * width - mScrollX + (index - getCenterIndex()) * globalScale * width;
        }

        int sign(int x) {
            // Zero counts as positive, so a step of 0 searches forward.
            return x < 0  ? -1 : 1;

        }

        //
        // This function finds the correct dent at the specified offset, traveling in the direction step
        //
        void bindToDent(int offset, int step) {
            mDentEntry = null;
            mType = Type.UNBOUND;

            int sequenceNumber = mSequenceNumber;
            // The enumerator searches in the direction of step, and onValidate below skips as many
            // accepted candidates as the step's size before taking one.
            mDentEnumeratorImages.getValidatedEntry(offset, sign(step), new DentEnumerator.Listener<DentEntry>() {
                @Override
                public void onResponse(DentEntry dent, boolean fromCache) {
                    // The sequence number captured before the request must still match, otherwise
                    // the slot was rebound meanwhile and this reply is stale.
                    if (mSequenceNumber != sequenceNumber) {
                        return;
                    }
                    if (dent == null) {
                        // Nothing lies in that direction, so the slot becomes an end, which
                        // doFrame uses to stop scrolling that way.
                        mIsEnd = true;
                        mView.setBackgroundColor(0x00000000);
                        return;
                    }

                    // Resetting the step makes neighbours bound from this slot count from the
                    // dent's own offset.
                    mStep = 0;
                    mOffset = dent.getOffset();
                    mDentEntry = dent;

                    if (dent.getImageDigest() == null) {
                        return;
                    }
                    OS.i().getBitmap(dent.getImageDigest(), dent.getImageUrl(), new Presley.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap, boolean fromCache) {
                            if (bitmap == null) {
                                return;
                            }
                            if (mSequenceNumber != sequenceNumber) {
                                return;
                            }
                            // Whichever slot loads a bitmap first hides the shared spinner.
                            mSpinner.setVisibility(GONE);
                            mView.setBackground(new BitmapDrawable(getResources(), bitmap));
                            mBitmap = bitmap;
                            // mBitmap is set only for dent images, so the duplicate check in
                            // doFrame compares only these.
                            mType = Type.DENT;
                        }
                    }, new OS.BitmapProcess() {
                        @Override
                        public Bitmap process(Bitmap bitmap) {

                            // Centre-crops to 512 by 512: the shorter side is scaled to 512 and
                            // the longer one shifted by half its overflow. Example: 1024 by 768
                            // gives scale 0.667, scaled width 683, offset 85, so x from 85 to 597
                            // is kept.
                            Bitmap output = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(output);

                            final Paint paint = new Paint();
                            paint.setAntiAlias(true);

                            Matrix m = new Matrix();
                            if (bitmap.getWidth() > bitmap.getHeight()) {
                                float scale = 512 / (float) bitmap.getHeight();
                                m.setScale(scale, scale);
                                float offset = scale * bitmap.getWidth() * 0.5f - 512 * 0.5f;
                                m.postTranslate(-offset, 0);
                            } else {
                                float scale = 512 / (float) bitmap.getWidth();
                                m.setScale(scale, scale);
                                float offset = scale * bitmap.getHeight() * 0.5f - 512 * 0.5f;
                                m.postTranslate(0, -offset);
                            }
                            canvas.drawBitmap(bitmap, m, paint);

                            return output;
                        }
                    }, OS.BitmapType.SpotifySquareBitmap, true);
                }

                @Override
                public boolean onValidate(DentEntry dent) {

                    // Returning false makes the enumerator skip this candidate; a dent without a
                    // digest or one blacklisted is always skipped.
                    String imageDigest = dent.getImageDigest();
                    String albumId = mAlbumIdsMap.get((Long)dent.getDentId());

                    if (imageDigest == null) {
                        return false;
                    }

                    if (mDentIdBlacklist.contains(dent.getDentId())) {
                        return false;
                    }


                    // A dent already in the whitelist passes both repeat checks, so the same dent
                    // can be shown again after scrolling away and back.
                    if (albumId != null && mAlbumIds.contains(albumId)) {
                        if (!mDentIdWhitelist.contains(dent.getDentId())) {
                            return false;
                        }
                    }
                    if (mDigestBlacklist.contains(dent.getImageDigest())) {
                        if (! mDentIdWhitelist.contains(dent.getDentId())) {
                            return false;
                        }
                    }

                    // Recorded before the step count check, so candidates skipped only to reach
                    // the requested step still mark their digests as used.
                    mDentIdWhitelist.add(dent.getDentId());
                    mDigestBlacklist.add(dent.getImageDigest());

                    if (dent.getViewHolderType() == 4) {  // Spotify Music, so check album
                        if (albumId != null) {
                            // Every other accepted dent of the same album is blacklisted and
                            // dropped from the map, so it is rejected if requested again.
                            for (Long id: mDentIdWhitelist) {
                                if (id == dent.getDentId()) {
                                    continue;
                                }
                                String aid = mAlbumIdsMap.get((Long)id);
                                if (aid != null && aid.equals(albumId)) {
                                    mAlbumIdsMap.remove(id);
                                    mDentIdBlacklist.add(id);
                                }
                            }
                        }

                        if (albumId == null) {
                            // The album is fetched asynchronously and only affects later
                            // validations, so this dent passes without an album check; a reply
                            // lacking track or album throws inside the try and is ignored.
                            dent.getSpotifyData(new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject jsonObject) {
                                    try {
                                        String id = jsonObject.optJSONObject("track").optJSONObject("album").optString("id");
                                        mAlbumIds.add(id);
                                        mAlbumIdsMap.put((Long)dent.getDentId(), id);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    }

                    // mStepCount starts at the bound step and moves one toward zero per accepted
                    // candidate; a candidate is taken only once it reaches zero. Example: step 2
                    // passes over two candidates and takes the third; step -1 passes over one
                    // going backward.
                    if (mStepCount == 0) {
                        return true;
                    }
                    mStepCount -= sign(mStep);
                    return mStep == 0;
                }
            });
        }

        /**
         * Shows the topic's own image; with no digest the slot stays UNBOUND on its placeholder
         * background.
         */
        void bindToDigest() {
            mType = Type.UNBOUND;
            int sequenceNumber = mSequenceNumber;

            if (mImageDigest == null) {
                return;
            }
            OS.i().getBitmap(mImageDigest, mImageUrl, new Presley.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap, boolean fromCache) {
                    if (bitmap == null) {
                        return;
                    }
                    if (mSequenceNumber != sequenceNumber) {
                        return;
                    }
                    mSpinner.setVisibility(GONE);
                    mView.setBackground(new BitmapDrawable(getResources(), bitmap));
                    mType = Type.DIGEST;
                }
            }, new OS.BitmapProcess() {
                @Override
                public Bitmap process(Bitmap bitmap) {
                    Bitmap output = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(output);

                    final Paint paint = new Paint();
                    paint.setAntiAlias(true);

                    Matrix m = new Matrix();
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        float scale = 512 / (float) bitmap.getHeight();
                        m.setScale(scale, scale);
                        float offset = scale * bitmap.getWidth() * 0.5f - 512 * 0.5f;
                        m.postTranslate(-offset, 0);
                    } else {
                        float scale = 512 / (float) bitmap.getWidth();
                        m.setScale(scale, scale);
                        float offset = scale * bitmap.getHeight() * 0.5f - 512 * 0.5f;
                        m.postTranslate(0, -offset);
                    }
                    canvas.drawBitmap(bitmap, m, paint);

                    return output;
                }
            }, OS.BitmapType.SquareBitmap, true);
        }

        /**
         * A colour slot has no bitmap, so getJpeg returns null for it.
         */
        void bindToColor() {
            mType = Type.COLOR;
            mView.setBackgroundColor(mColor);
        }

        //
        // This function returns true if there are no more images at offset+step
        //
        boolean bind(int offset, int step) {
            // Bumping the sequence number first invalidates replies to the previous bind; the
            // faint white background is the placeholder until an image arrives.
            mSequenceNumber++;
            mIsEnd = false;
            mOffset = offset;
            mStep = step;
            mStepCount = step;
            mDentEntry = null;
            mBitmap = null;
            mView.setBackground(null);
            mView.setBackgroundColor(0x20ffffff);
            // value walks down one step per case present: positions from 0 take dents, then the
            // digest if set, then the colour if set, then the end marker. Example: with both, -1
            // is digest, -2 colour, -3 end; with neither, -1 is the end and -2 matches no case and
            // keeps the placeholder.
            int value = 0;
            if ((offset + step) >= value--) {
                bindToDent(offset, step);
            }
            if (mImageDigest != null) {
                if ((offset + step) == value--) {
                    bindToDigest();
                }
            }
            if (mColor != 0) {
                if ((offset + step) == value--) {
                    bindToColor();
                }
            }
            if ((offset + step) == value--) {
                mType = Type.UNBOUND;
                mView.setBackgroundColor(0x00000000);
                mIsEnd = true;
            }

            // For dent slots this is still false, since an end is only detected later in the
            // enumerator callback.
            return mIsEnd;
        }
    }

    /**
     * With five slots this is index 2.
     */
    int getCenterIndex() { return (mImages.size() - 1) / 2; }

    public String getJpeg() {
        try {
            // Only bitmap backgrounds work: a colour or empty slot fails the cast or has no
            // background, and the catch returns null. The JPEG uses quality 50 and is Base64
            // encoded on one line without padding.
            Bitmap bitmap = ((BitmapDrawable) mImages.get(getCenterIndex()).mView.getBackground()).getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            byte[] byteArrayImage = baos.toByteArray();
            return Base64.encodeToString(byteArrayImage, Base64.NO_CLOSE | Base64.NO_WRAP | Base64.NO_PADDING);
        }catch (Exception e) {
        }
        return  null;
    }

    public String getDigest() {
        Image image = mImages.get(getCenterIndex());

        switch (image.mType) {
            case DENT:
                // mDentEntry is always set when the type is DENT, since the type changes only
                // after the entry is stored.
                return image.mDentEntry.getImageDigest();
            case DIGEST:
                return mImageDigest;
            default:
                // Colour, unbound and end slots all report "-".
                return "-";

        }
    }

    /**
     * Filled with five slots in the constructor; doFrame pairs every remove with an add, so the
     * count stays five.
     */
    ArrayList<Image> mImages = new ArrayList<>();

    public ImageChooser(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDetector = new GestureDetectorCompat(context, this);
        mImages.add(new Image());
        mImages.add(new Image());
        mImages.add(new Image());
        mImages.add(new Image());
        mImages.add(new Image());
        // The gradients are added after the slots, so they draw on top of the images.
        mLeftGradient = new View(getContext());
        mLeftGradient.setBackgroundResource(R.drawable.create_playlist_left_gradient);
        addView(mLeftGradient);

        mRightGradient = new View(getContext());
        mRightGradient.setBackgroundResource(R.drawable.create_playlist_right_gradient);
        addView(mRightGradient);
    }

    /**
     * Media is always included in the image filter, and music too when the topic filter's
     * categories include it.
     */
    public void bindToTopic(Spinner spinner, String filter, String digest, String url, String color, int offset) {
        Filter parsedFilter = new Filter(filter);
        Filter categoryFilter = parsedFilter.findOperator(Filter.Operator.inCategories);
        HashSet<ZynappStyle.Category> categories;
        if (categoryFilter == null) {
            categories = new HashSet<>();
        } else {
            categories = categoryFilter.getCategories();
        }

        if (categories.contains(ZynappStyle.Category.music)) {
            categories.clear();
            categories.add(ZynappStyle.Category.music);
            categories.add(ZynappStyle.Category.media);
        } else {
            categories.clear();
            categories.add(ZynappStyle.Category.media);
        }

        PQFFilter imagesFilter = new PQFFilter();
        imagesFilter.push(filter);
        imagesFilter.setCategories(categories);

        mSpinner = spinner;
        mImageDigest = digest;
        mImageUrl = url;
        if (color != null) {
            // When color is null mColor keeps its value, and a nonzero mColor shifts every slot
            // one step left so the colour slot fits.
            mColor = ZynappStyle.Colors(color);
        }
        mDentEnumeratorImages = new DentEnumerator(imagesFilter.toString());
        for (int i = 0; i < mImages.size(); i++) {
            // Example: colour set, offset 0 gives steps -3 to 1, so the centre slot gets -1.
            mImages.get(i).bind(0, i - getCenterIndex() - (mColor == 0 ? 0 : 1) + offset);
        }
    }

    /**
     * Sets neither digest nor colour, so while those are unset, step -1 becomes the end marker.
     */
    public void bindToPlaylist(Spinner spinner, String filter) {
        HashSet<ZynappStyle.Category> categories;
        categories = new HashSet<>();
        categories.clear();
        categories.add(ZynappStyle.Category.music);
        categories.add(ZynappStyle.Category.media);

        PQFFilter imagesFilter = new PQFFilter();
        imagesFilter.push(filter);
        imagesFilter.setCategories(categories);

        mSpinner = spinner;
        mDentEnumeratorImages = new DentEnumerator(imagesFilter.toString());
        for (int i = 0; i < mImages.size(); i++) {
            mImages.get(i).bind(0, i - getCenterIndex());
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Gradients cover 48 dp at each edge over the images.
        mLeftGradient.layout(0, 0, (int) ImageUtils.pxFromDp(48), getHeight());
        mRightGradient.layout(getWidth() - (int) ImageUtils.pxFromDp(48), 0 , getWidth(), getHeight());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the frame loop; doFrame reposts itself until the view is detached.
        Choreographer.getInstance().postFrameCallback(this);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Choreographer.getInstance().removeFrameCallback(this);

    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Reposting before any return keeps the loop running even while width is 0.
        Choreographer.getInstance().postFrameCallback(this);
        float width = getWidth();
        if (width == 0) {
            return;
        }

        //
        // Don't scroll past the ends of the image array if there are no more images in the direction
        // of scrolling
        //
        if (mImages.get(getCenterIndex()-1).mIsEnd && mScrollX < 0) {
            // A negative mScrollX moves the strip right, toward the left neighbour, so it is
            // cancelled when that neighbour is an end.
            mScrollX = 0;
        }
        if (mImages.get(getCenterIndex()+1).mIsEnd && mScrollX > 0) {
            mScrollX = 0;
        }

        //
        // Shift/unshift images to save space at the ends.  The offsets are updated to know
        // which dent is next along.
        //
        if (mScrollX > width * 0.5f * globalScale) {
            // Subtracting one slot keeps every image in place as indices shift. Example: width
            // 1000, scroll 310 becomes -290, and the image at index 3 moves to index 2 with its
            // centre staying at 790.
            mScrollX = mScrollX - globalScale * width;
            Image image = mImages.remove(0);
            Image last = mImages.get(mImages.size() - 1);
            // Rebinds the recycled slot one step past the current last slot.
            image.bind(last.mOffset, last.mStep + 1);
            mImages.add(image);
        } else if (mScrollX < -0.5f * width * globalScale){
            mScrollX = mScrollX + globalScale * width;
            Image image = mImages.remove(mImages.size() - 1);
            Image first = mImages.get(0);
            // Mirror case: the last slot is rebound one step before the first.
            image.bind(first.mOffset, first.mStep - 1);
            mImages.add(0, image);
        }

        //
        // Place the bitmaps on the screen.
        //
        for (int i = 0; i < mImages.size(); i++) {
            Image image = mImages.get(i);
            image.mView.setTranslationX(image.getCenter(i, width));
            image.mView.setTranslationY(getHeight() * 0.5f);
            // Scales the 512 px view to 0.54 of the width.
            image.mView.setScaleX(globalScale * gapScale * width / 512);
            image.mView.setScaleY(globalScale * gapScale * width / 512);
        }
        frameCount++;
        if (mScrolling == false) {
            // Snap spring: the offset within a slot pulls back toward 0 when under half a slot,
            // else toward the next slot. Example: slot 600, scroll 100 adds 50 to the velocity;
            // scroll -200 gives mod 400 and adds -100, moving scroll up toward 0.
            float mod = (mScrollX + globalScale * width) % (globalScale * width);
            float velocity = 0;
            if (mod < globalScale * 0.5f * width) {
                velocity = mod;
            } else {
                velocity = -(globalScale * width - mod);
            }
            mScrollX_velocity += velocity * 0.5f;
        }
        // Each frame moves by 1% of the velocity and keeps 90% of it; tiny values are zeroed so
        // motion comes to rest.
        mScrollX = mScrollX - 0.01f * mScrollX_velocity;
        mScrollX_velocity = mScrollX_velocity * 0.9f;
        if (mScrollX_velocity > -0.001f && mScrollX_velocity < 0.001f) {
            mScrollX_velocity = 0;
        }

        //
        // Remove duplicated images that are adjacent.  The Spotify track images are often an album image,
        // so they compare identically.
        //
        for (int i = 0; i < mImages.size() - 1; i++) {
            Bitmap b1 = mImages.get(i).mBitmap;
            Bitmap b2 = mImages.get(i+1).mBitmap;
            // sameAs compares pixel data, and the break limits this to one removal per frame.
            if (b1 == null | b2 == null) {
                continue;
            }
            if (b1.sameAs(b2)) {
                Image image = mImages.remove(i+1);
                Image last = mImages.get(mImages.size() - 1);
                image.bind(last.mOffset, last.mStep + 1);
                mImages.add(image);
                break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                event.getAction() == MotionEvent.ACTION_UP) {
            // Releasing clears mScrolling so the snap spring resumes.
            mScrolling = false;
        }
        this.mDetector.onTouchEvent(event);
        // Always true so the view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Touching stops any coasting at once.
        mScrollX_velocity = 0;
        mScrolling = true;
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The fling velocity is copied directly into the damping loop in doFrame.
        mScrollX_velocity = velocityX;
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        mScrolling = true;
        // distanceX is positive when the finger moves left, so the strip follows the finger.
        mScrollX = mScrollX + distanceX;
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = MeasureSpec.getSize(widthMeasureSpec);
        int height_mode = MeasureSpec.getMode(heightMeasureSpec);
        // The height becomes 0.54 of the width, matching the image size; width 1000 gives height
        // 540.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(width * globalScale * gapScale), height_mode));

    }

}
