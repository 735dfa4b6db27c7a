/*
 * Draws one topic as a 256-pixel circular bubble with a selection checkbox, a title, a divider, up
 * to four provider icons with a "+N" overflow label, a badge and a white overlay, and also gives a
 * wheel view the topic's text, colour and a circular bitmap. bind attaches a Topic and starts
 * image and provider loading; each asynchronous callback compares its captured Topic with mItem,
 * so results that arrive after the view is rebound are dropped. doSpiralLayout sets the bubble's
 * anchor on hexagonal rings around the window centre by index, and the radius helpers shrink
 * bubbles the farther they are from that centre. Children are placed by translation in onLayout,
 * and dispatchDraw paints the colour disc or the topic image beneath them.
 */
package com.syvotia.android.client.ui.topics;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.DiskCache;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.wheelviewv2.WheelViewV2;

import java.util.ArrayList;

class TopicBubbleView extends ViewGroup implements WheelViewV2.Content {

    CheckBox mIcon;
    TextView mTitleView;
    View mDivider;
    TextView mPlusView;
    BadgeView mBadgeView;
    GreyOutView mGreyOutView;

    @Override public String getContentDisplayValue() {
        return mItem.mDisplayName;
    }
    @Override public int getContentColor() {
        return mColor;
    }
    /**
     * Reports no extra properties: null for every name.
     */
    @Override public String getContentProperty(String propertyName) {
        return null;
    }

    /**
     * Fetches the topic image through OS, cut to a 512 circle for the wheel, and passes it to the
     * Volley listener; when the topic has no image digest the listener is never called.
     */
    @Override public void getContentBitmap(final Response.Listener<Bitmap> listener) {
        if (mItem.mImageDigest != null) {
            OS.i().getBitmap(mItem.mImageDigest, mItem.mImageUrl,
                    new Presley.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response, boolean immediate) {
                    listener.onResponse(response);
                }
            },
            new OS.BitmapProcess() {
                @Override
                public Bitmap process(Bitmap bitmap) {
                    return ImageUtils.getCircularBitmap(bitmap, 512);
                }
            }, OS.BitmapType.WheelViewBitmap, true);
        }
    }

    /**
     * Draws a filled circle in the badge colour with a white outline whose stroke is 8% of the
     * width, both at 90% of the half-width; the width is used for both centre coordinates, so the
     * view is expected to be square.
     */
    class BadgeView extends View {
        BadgeView(Context context) {
            super(context);
        }
        @Override protected void onDraw(Canvas canvas) {
            Paint p = new Paint();
            p.setColor(0xFFF65334);
            p.setStrokeWidth(getWidth() * 0.08f);
            p.setStyle(Paint.Style.FILL);
            canvas.drawCircle(getWidth()*0.5f, getWidth()*0.5f, getWidth()*0.5f * 0.9f, p);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(0xFFFFFFFF);
            canvas.drawCircle(getWidth()*0.5f, getWidth()*0.5f, getWidth()*0.5f * 0.9f, p);
        }
    };

    /**
     * White disc over the whole bubble; it starts fully transparent, so it has no visible effect
     * until its alpha is raised.
     */
    class GreyOutView extends View {
        GreyOutView(Context context) {
            super(context);
            setAlpha(0f);
        }
        @Override protected void onDraw(Canvas canvas) {
            Paint p = new Paint();
            p.setColor(0xFFFFFFFF);
            canvas.drawCircle(getWidth()*0.5f, getWidth()*0.5f, getWidth()*0.5f, p);
        }
    };

    /**
     * Distance from the window centre at which getRadius reaches its minimum of 75.
     */
    static final float getRadiusMagicNumber = 450f;
    float mSmoothRadius = 150f;
    /**
     * Linear interpolation with t clamped to [0,1], so the result never leaves the range between a
     * and b.
     */
    private static float clamped_interpolate(float a, float b, float t) {
        if (t > 1f) {
            t = 1f;
        }
        else if (t < 0f) {
            t = 0f;
        }
        return (1f-t)*a + b*t;
    }
    /**
     * Radius 150 at the centre, falling linearly to 75 at distance 450 or more; for example,
     * distance 225 gives t = 0.5 and radius 112.5.
     */
    static float getRadius(float distance) {
        return clamped_interpolate(150f, 75f, distance/getRadiusMagicNumber);
    }
    /**
     * Uses the straight-line distance from the window centre; in a 1080x1920 window the point
     * (540, 1185) is 225 away, which gives radius 112.5.
     */
    float getRadius(int window_width, int window_height, float position_x, float position_y) {
        float distance_x = position_x - 0.5f*window_width;
        float distance_y = position_y - 0.5f*window_height;
        float distance = (float) Math.sqrt(distance_x*distance_x + distance_y*distance_y);

        return getRadius(distance);
    }
    /**
     * Exponential moving average: each call moves mSmoothRadius 0.1% of the way toward the radius
     * at the current on-screen position (position minus the container's static scroll offsets).
     * From 150 with a target of 75, one call gives 149.925, so size changes gradually over many
     * frames.
     */
    float getSmoothRadius(int window_width, int window_height) {
        mSmoothRadius = mSmoothRadius * 0.999f +
                        getRadius(window_width, window_height,
                                mPosition_x - TopicsContainerView.mScrollX,
                                mPosition_y - TopicsContainerView.mScrollY) * 0.001f;
        return mSmoothRadius;
    }

    /**
     * Rest position and radius set by doSpiralLayout; moveToAnchor copies them into the live
     * state.
     */
    float mAnchor_x;
    float mAnchor_y;
    float mAnchor_r;
    private void setAnchor(float anchor_x, float anchor_y, float anchor_r) {
        mAnchor_x = anchor_x;
        mAnchor_y = anchor_y;
        mAnchor_r = anchor_r;
    }
    /**
     * Also resets the smoothed radius, so the bubble does not ease in from an older size.
     */
    public void moveToAnchor() {
        mPosition_x = mAnchor_x;
        mPosition_y = mAnchor_y;
        mSmoothRadius = mAnchor_r;
        mVelocity_x = 0f;
        mVelocity_y = 0f;
    }

    /**
     * Fill colour taken from the topic type, used for the plain disc and reported to the wheel.
     */
    int mColor;
    /**
     * Position in the spiral; 0 is the centre bubble.
     */
    int mIndex;

    /**
     * Live centre and velocity before scrolling; getSmoothRadius subtracts the scroll offsets to
     * get the on-screen position.
     */
    float mPosition_x;
    float mPosition_y;
    float mVelocity_x;
    float mVelocity_y;

    /**
     * Circular topic image for dispatchDraw; null means the plain colour disc is drawn.
     */
    Bitmap mBitmap;

    void doSpiralLayout(int width, int height) {
        if (mIndex == 0) {
            setAnchor(0.5f*width, 0.5f*height, 150f);
        } else {
            // Ring r holds 6(r+1) bubbles and starts at index 3r²+3r+1, and this inverts that:
            // indices 1 to 6 are ring 0, 7 to 18 are ring 1, and 19 onward begin ring 2.
            int ring = (int) ((Math.sqrt(12*mIndex - 3) - 3) / 6.0);
            int base = ring*ring*3 + ring*3 + 1;
            int index = mIndex - base;
            int ringLength = (ring+1)*6;
            // The shift by one puts the first bubble of each ring one step along side 0 and the
            // last at side 0's start. Example: index 7 is ring 1 with base 7, offset 0 shifted to
            // 1, side 0, spot 1, which gives factor (0,-2)+(1,0.5) = (1,-1.5).
            index = (index+1) % ringLength;
            int side = index / (ring+1);
            int spot = index - side*(ring+1);

            float factor_x = sideStart[side][0]*(ring+1) + sideDelta[side][0]*spot;
            float factor_y = sideStart[side][1]*(ring+1) + sideDelta[side][1]*spot;

            // Each ring further out is scaled by another 0.85 (ring 0 uses 0.85, ring 1 uses
            // 0.7225), so outer rings pack more tightly.
            float spiral_decay = (float) Math.pow(1f - 0.15f, ring+1);
            float full_size = 312f;

            // The sqrt(3)/2 factor on x turns the half-step grid into hexagon spacing; for index
            // 1, with factor (1,-0.5), the anchor sits about 229.7 right of and 132.6 above the
            // centre.
            float anchor_x = 0.5f * spiral_decay * (float) Math.sqrt(3) * factor_x * full_size + 0.5f * width;
            float anchor_y = spiral_decay * factor_y * full_size + 0.5f * height;

            // The radius comes from the anchor after it passes through the container's translation
            // helpers at the current zoom and scroll, not from the raw anchor.
            float y_translate = TopicsContainerView.calcTranslationY(TopicsContainerView.mZoom, anchor_y,
                                                                 TopicsContainerView.mScrollY, height);
            float x_translate = TopicsContainerView.calcTranslationX(TopicsContainerView.mZoom, anchor_x,
                    TopicsContainerView.mScrollX, width);
            float r;
            r = getRadius(width, height, x_translate, y_translate);
            setAnchor(anchor_x, anchor_y, r);
        }
    }

    // Hexagonal ring walk: for each of the six sides, the start offset
    // (scaled by ring number) and the step taken per item along that side.

    static float sideDelta[][] = new float[][] {
            { +1f,  0.5f },
            {  0f,  1.0f },
            { -1f,  0.5f },
            { -1f, -0.5f },
            {  0f, -1.0f },
            { +1f, -0.5f }
    };

    /**
     * For side k, sideStart[k] times (ring+1) is the corner where the side begins, and
     * sideDelta[k] steps toward the next corner; with ring+1 steps per side the corners join up.
     * For example, side 0 of ring 1 runs from (0,-2) to (2,-1), which is side 1's start.
     */
    static float sideStart[][] = new float[][] {
            {  0f, -1.0f },
            { +1f, -0.5f },
            { +1f,  0.5f },
            {  0f,  1.0f },
            { -1f,  0.5f },
            { -1f, -0.5f }
    };

    /**
     * Provider icon size and gap in pixels; iconSize matches the 36-pixel box each icon slot gets
     * in the constructor.
     */
    final float iconSize = 36;
    final float iconSpace = 8;

    /**
     * Rebinds this reused view to item at the given spiral index; the checkbox shows only in
     * select mode.
     */
    void bind(final Topic item, boolean in_select_mode, int index) {
        mIndex = index;
        mState = item.mState;

        mItem = item;
        mIcon.setBackgroundResource(R.drawable.topics_checkbox_selector);

        mIcon.setVisibility(in_select_mode ? View.VISIBLE : View.GONE);

        mColor = ZynappStyle.Colors(mItem.mTopicType);
        mTitleView.setText(mItem.mDisplayName);

        if (mItem.mImageDigest == null) {
            mBitmap = null;
            invalidate();
        } else {
            // DiskCache reports by its return value whether it has the image; the listener ignores
            // results once the view shows another topic.
            boolean got_it = DiskCache.getBitmap(mItem.mImageDigest, new Presley.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap, boolean is_final) {
                    if (mItem != item) {
                        return;
                    }
                    mBitmap = bitmap;
                    invalidate();
                }
            });
            // On a miss the old image is cleared at once, so the previous topic's picture is not
            // shown. The image is then fetched and cut to a 248-pixel circle, which is drawn at
            // offset 4 inside the 256 bubble. It is stored in the disk cache even if the view has
            // moved on, so a later bind finds it.
            if (!got_it) {
                mBitmap = null;
                invalidate();
                OS.i().getBitmap(mItem.mImageDigest, mItem.mImageUrl,
                        new Presley.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap, boolean is_final) {
                                if (bitmap == null) {
                                    return;
                                } else if (mItem == item) {
                                    mBitmap = bitmap;
                                }
                                DiskCache.storeBitmap(item.mImageDigest, bitmap);
                                invalidate();
                            }
                        },
                        new OS.BitmapProcess() {
                            @Override
                            public Bitmap process(Bitmap bitmap) {
                                return TopicsContainerView.getCircularBitmap(bitmap, 248);
                            }
                        }, OS.BitmapType.TopicBitmap, true);
            }
        }
        // The deferred runnable reads mItem when it runs, so if the view is rebound first,
        // providers are requested for the new topic.
        RateLimit.post(new Runnable () {
            @Override
            public void run() {
                mItem.getProviders(TopicBubbleView.this);
            }
        }, 200);

        // Gives the bubble a 256x256 box centred on its own origin, so onLayout can place the
        // children for that size.
        layout(-128, -128, 128, 128);
    }

    /**
     * Shows at most four provider icons. All slots are hidden first; a slot whose tag already
     * holds the provider's digest is shown again without refetching. The others are fetched after
     * a RateLimit delay, skipped if the view was rebound, then tagged with the digest and re-laid
     * out.
     */
    void gotProviders() {
        Log.d("GOT_PROVIDERS", "GOT_PROVIDERS");
        final Topic item = mItem;
        int end = 0;
        if (mItem.mProviders.length > 4) {
           end = 4;
        } else {
            end = mItem.mProviders.length;
        }
        for (int i = 0; i < 4; i++) {
            mIcons[i].setVisibility(View.GONE);
        }
        for (int i = 0; i < end; i++) {
            final Provider p = mItem.mProviders[i];
            final int iconIndex = i;
            if (mIcons[i].getTag() != null && mIcons[i].getTag().equals(p.digest)) {
                mIcons[i].setVisibility(View.VISIBLE);
            } else {
                RateLimit.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                OS.i().getBitmap(p.digest, p.url,
                                        new Presley.Listener<Bitmap>() {
                                            @Override
                                            public void onResponse(Bitmap bitmap, boolean immediate) {
                                                if (bitmap == null || mItem != item) {
                                                    return;
                                                }
                                                mIcons[iconIndex].setBackground(new BitmapDrawable(getResources(), bitmap));
                                                mIcons[iconIndex].setVisibility(View.VISIBLE);
                                                mIcons[iconIndex].setTag(p.digest);

                                                doIconLayout();
                                            }
                                        }, null, OS.BitmapType.RawBitmap, true);
                            }
                        },
                        250);
            }
        }
    }

    /**
     * Fixed provider icon slots; icons is scratch space that doIconLayout refills with the visible
     * slots in slot order.
     */
    View mIcons[] = new View[4];
    ArrayList<View> icons = new ArrayList<>();

    void doIconLayout() {
        icons.clear();
        for (View v : mIcons) {
            if (v.getVisibility() == View.VISIBLE) {
                icons.add(v);
            }
        }

        int end = 0;
        if (mItem.mProviders.length > 4) {
            end = 4;
        } else {
            end = mItem.mProviders.length;
        }

        // Centres the visible icons in a row at 65% of the height. With three icons and width 256
        // the row is 3*36+2*8 = 124 wide, so the icons' left edges are at 66, 110 and 154.
        for (int i = 0; i < icons.size(); i++) {
            View v = icons.get(i);
            v.setTranslationY( getHeight() * 0.65f);
            v.setTranslationX(
                    (i) * (iconSize + iconSpace) -
                            (iconSize*icons.size() + iconSpace*(icons.size()-1)) * 0.5f +
                            getWidth() * 0.5f);
        }
        // Providers beyond four are summed up below the icon row, e.g. seven providers show "+3";
        // measure(0,0) sizes the label with no constraints before it is centred.
        if (mItem.mProviders != null && mItem.mProviders.length > 4) {
            int plus = mItem.mProviders.length - 4;
            mPlusView.setText(String.format("+%d", plus));
            mPlusView.measure(0,0);
            mPlusView.layout(0,0, (int)mPlusView.getMeasuredWidth(), (int)mPlusView.getMeasuredHeight());
            mPlusView.setTranslationX((getWidth()-mPlusView.getMeasuredWidth())*0.5f);
            mPlusView.setTranslationY(getHeight() * 0.65f + iconSize + iconSpace);
            mPlusView.setVisibility(View.VISIBLE);
        } else {
            mPlusView.setVisibility(View.GONE);
        }

    }

    /**
     * Places children by fixed bounds plus translation: the 48-pixel checkbox centred 24 pixels
     * from the top, the title centred below it with 12 pixels of margin each side, then the
     * divider and the icons.
     */
    void doLayout() {
        float icon_width = 48f;
        float icon_height = 48f;
        float icon_top = 24f;
        float icon_left = ((float)getWidth() - icon_width)*0.5f;
        mIcon.layout((int)icon_left, (int)icon_top,
                     (int)(icon_left+icon_width), (int)(icon_top+icon_height));

        mTitleView.setMaxWidth((int)(getWidth() - 24f));
        // With unspecified specs, the max width set just above is what wraps the title onto at
        // most two lines.
        mTitleView.measure(0,0);
        mTitleView.layout(0, 0,
                (int)mTitleView.getMeasuredWidth(),
                (int)mTitleView.getMeasuredHeight());
        mTitleView.setTranslationX((getWidth()-mTitleView.getWidth())*0.5f);
        // Uses the checkbox's bottom (72) even when the checkbox is gone, so the title keeps its
        // place in and out of select mode.
        mTitleView.setTranslationY(mIcon.getBottom());

        // A 3-pixel line inset 32 pixels each side, at 57.5% of the height (about 147 on a 256
        // bubble), between the title and the icon row.
        mDivider.layout(32,0,getWidth()-32, 3);
        mDivider.setTranslationY(getHeight()*0.575f);

        doIconLayout();
    }

    /**
     * Ignores the given bounds and lays out from the current width and height.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        doLayout();
    }

    /**
     * Child order is drawing order, so the badge and the grey-out disc paint over the title and
     * icons. The LayoutTransition animates children as they appear and disappear.
     */
    TopicBubbleView(Context context) {
        super(context);
        mIcon = new CheckBox(context);
        mIcon.setButtonDrawable(null);
        mIcon.setClickable(false);
        mIcon.setVisibility(View.GONE);
        addView(mIcon);

        mTitleView = new TextView(context);

        mTitleView.setTypeface(ZynappStyle.FontSemiBold());
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36);
        mTitleView.setTextColor(0xFFFFFFFF);
        mTitleView.setMaxLines(2);
        mTitleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mTitleView.setLineSpacing(0f, 0.85f);
        mTitleView.setGravity(Gravity.CENTER);
        addView(mTitleView);

        mDivider = new View(context);
        mDivider.setBackgroundColor(0xEEFFFFFF);
        addView(mDivider);

        // Each slot's background later holds a provider bitmap; it gets a fixed 36-pixel box here
        // and is moved only by translation.
        for (int i = 0; i < mIcons.length; i++) {
            mIcons[i] = new FrameLayout(context);
            addView(mIcons[i]);
            mIcons[i].layout(0, 0, 36, 36);
            mIcons[i].setVisibility(View.GONE);
        }

        mPlusView = new TextView(context);
        mPlusView.setText("+1");
        mPlusView.setTypeface(ZynappStyle.FontSemiBold());
        mPlusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
        mPlusView.setTextColor(0xFFFFFFFF);
        mPlusView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mPlusView.setGravity(Gravity.CENTER);
        addView(mPlusView);

        mBadgeView = new BadgeView(context);
        mBadgeView.layout(-16,-16,16,16);
        addView(mBadgeView);
        mBadgeView.setTranslationX(39.68f);
        mBadgeView.setTranslationY(39.68f);
        // Zero scale keeps the badge invisible until it is scaled up.
        mBadgeView.setScaleX(0f);
        mBadgeView.setScaleY(0f);

        mGreyOutView = new GreyOutView(context);
        mGreyOutView.layout(0,0,256,256);
        addView(mGreyOutView);
        setLayoutTransition(new LayoutTransition());
    }

    /**
     * Paints the bubble before its children: either the plain colour disc, or the topic image at
     * offset 4 with a 2-pixel white ring of radius half-width minus 4 (124 on a 256 bubble). A
     * recycled bitmap is dropped first, because drawing one throws.
     */
    @Override protected void dispatchDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(mColor);
        if (mBitmap != null && mBitmap.isRecycled()) {
            mBitmap = null;
        }
        if (mBitmap == null) {
            canvas.drawCircle(getWidth() * 0.5f, getWidth() * 0.5f, getWidth() * 0.5f, paint);
        } else {
            canvas.drawBitmap(mBitmap, 4f, 4f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(getWidth() * 0.5f, getWidth() * 0.5f, getWidth() * 0.5f-4f, paint);
        }
        super.dispatchDraw(canvas);
    }

    Topic.State mState;
    /**
     * The topic now bound; async callbacks compare against it to discard stale results.
     */
    Topic mItem;


}
