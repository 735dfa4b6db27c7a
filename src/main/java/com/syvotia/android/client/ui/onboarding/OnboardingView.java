/*
 * Builds the first onboarding screen in code: a two-tone background, two layered artwork bitmaps,
 * a logo with a vault icon, a tagline, Continue and Learn More buttons, and a full-screen intro
 * video that sits above them. onLayout places every child by hand, using translations rather than
 * layout params. While the view is attached, an accelerometer listener shifts the logo and artwork
 * with device tilt, and a per-frame callback drives the logo and the video overlay. showVideo and
 * hideVideo switch between the normal screen and the video, and doFrame starts, reveals and ends
 * playback by polling the player position. Learn More opens a privacy dialog from
 * showPrivacyDetails.
 */
package com.syvotia.android.client.ui.onboarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.ButtonFrame;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappButton;
import com.syvotia.android.client.ui.ZynappStyle;

public class OnboardingView extends FrameLayout implements SensorEventListener , Choreographer.FrameCallback {
    BitmapView mLogo;
    BitmapView mVaultIcon;
    BitmapView mLayer1;
    BitmapView mLayer2;

    public ZynappButton mContinue;
    LearnMoreButton mLearnMoreFrame;
    public FrameLayout mVideoFrameLayout;

    View mVideoFrameBacking;
    VideoView mVideoView;
    CenteredTextView mCenteredTextView;
    TextView mTextView;

    /**
     * Reused by dispatchDraw for both background halves, with its colour switched between the two
     * fills.
     */
    Paint mPaint = new Paint();

    /**
     * Low-pass filtered accelerometer readings. Only mZ is given an initial value; mX and mY start
     * at 0.
     */
    float mX, mY, mZ = 10f;

    enum State {NORMAL, GAME,}

    /**
     * The logo scale computed in onLayout. doFrame grows mLogoScale only while it is below this
     * value.
     */
    private float mInitialLogoScale;
    private float mLogoScale;
    private float mLogoX;
    private float mLogoY;

    MediaController mediaController;
    View mCloseVideoButton;
    FrameLayout mCloseVideoButtonContainer;
    /**
     * Set by a tap on the video. It forces the close button to full opacity before the fade-in
     * would finish.
     */
    boolean screenTapped;

    View mDebugView;

    /**
     * Returns to the normal screen: it hides both video layers and pauses playback, so a later
     * showVideo resumes from the seek it sets.
     */
    public void hideVideo() {
        mediaController.hide();
        mVideoFrameBacking.setVisibility(View.INVISIBLE);
        mVideoFrameLayout.setVisibility(View.INVISIBLE);
        mVideoView.pause();
        mContinue.setVisibility(View.VISIBLE);
        mLearnMoreFrame.setVisibility(View.VISIBLE);
    }
    /**
     * Frames left before the video closes. It starts at 0, so until showVideo sets it, each
     * doFrame calls hideVideo and keeps the overlay hidden.
     */
    int mPauseAtEnd;


    public void showVideo() {
        Mixpanel.trackOnboarding(getContext(), "movie");

            screenTapped = false;
            mVideoFrameBacking.setVisibility(View.VISIBLE);
            // The frame holding the player stays invisible here. doFrame starts playback and
            // reveals the frame once the position moves past 0, so the white backing covers the
            // screen until then.
            mVideoFrameLayout.setVisibility(View.INVISIBLE);
            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.seekTo(0);
            mContinue.setVisibility(View.INVISIBLE);
            mLearnMoreFrame.setVisibility(View.INVISIBLE);
            // doFrame counts this down once the clip reaches its end, so the last frame stays on
            // screen for 60 callbacks before hideVideo runs.
            mPauseAtEnd = 60;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // A Choreographer callback fires only once, so it posts itself again to run on every frame
        // until onDetachedFromWindow removes it.
        Choreographer.getInstance().postFrameCallback(this);

        if(mLogoScale < mInitialLogoScale)
            mLogoScale *= 1.001f;

        // setTrans records the base position. The next two lines then add the tilt offset in the
        // same way onSensorChanged does, so neither path adds to the other's result.
        mLogo.setTrans(mLogoX, mLogoY);
        mLogo.setTranslationX(mLogoX - (mX * 2.5f));
        mLogo.setTranslationY(mLogoY + (mY * 2.5f));
        mLogo.setScale(mLogoScale, mLogoScale);

        // Places the vault icon 0.14 of the view width to the right of and below the logo centre,
        // at 90% of the logo's scale.
        mVaultIcon.setTrans(mLogoX + getWidth() * .14f, mLogoY + getWidth() * .14f);
        mVaultIcon.setScale(mLogoScale * .9f, mLogoScale * .9f);

        boolean mVideoFrameVis = false;
        boolean mVideoViewVis = false;
        boolean mVideoBackingVis = false;

        // A position of 0 means playback has not started (or was reset by seekTo(0)), so the frame
        // stays hidden. The frame is shown only while the player reports that it is playing.
        int pos = mVideoView.getCurrentPosition();
        if(pos == 0)
            mVideoFrameLayout.setVisibility(INVISIBLE);
        else if (mVideoView.isPlaying()) {
            mVideoFrameLayout.setVisibility(VISIBLE);
        }
        if(mVideoFrameLayout.getVisibility() == View.VISIBLE)
            mVideoFrameVis = true;
        if(mVideoView.getVisibility() == View.VISIBLE)
            mVideoViewVis = true;
        if(mVideoFrameBacking.getVisibility() == View.VISIBLE)
            mVideoBackingVis = true;

        // The player's own flag stays VISIBLE even while its parent frame is hidden, so this
        // condition holds exactly between showVideo and the first rendered position. During that
        // time, start() is called on each frame.
        if(mVideoFrameVis == false && (mVideoViewVis) && mVideoBackingVis)
        {
            mVideoView.start();
        }

        float alpha;
        // Fades in the close button between 2 s and 3 s of playback. For example, pos 2500 gives
        // (2500 - 2000) / 1000 = 0.5.
        if(pos < 2000)
            alpha = 0;
        else if(pos <= 3000)
            alpha = (pos - 2000) / 1000.f;
        else
            alpha = 1;

        if(screenTapped)
            alpha = 1;

        mCloseVideoButtonContainer.setAlpha(alpha);
        if(mVideoFrameVis == true) {
            // Treats a position of 49880 ms or more as the end of the clip and counts down only
            // while the frame is showing.
            if(pos >= 49880) {
                mPauseAtEnd--;
            }
        }

        if(mPauseAtEnd <= 0) {
            hideVideo();
        }
    }
    /**
     * Shows the privacy manifesto in a dialog after recording an onboarding event. Its neutral
     * button hands a video link to any app that handles ACTION_VIEW.
     */
    public static void showPrivacyDetails(final Context context) {
        Mixpanel.trackOnboarding(context, "learn more");

        new AlertDialog.Builder(context)
                .setTitle(R.string.onboarding_privacy_title)
                .setView(R.layout.onboarding_manifesto)
                .setNeutralButton(R.string.onboarding_watch_video, (dialog, which) -> {
                    // If no installed app can open the link, startActivity throws
                    // ActivityNotFoundException, and a toast is shown in place of the video.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://media.onboarding.example/video/WaysToUse1.mp4"));
                    try {
                        context.startActivity(browserIntent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(context, R.string.onboarding_no_video_app , Toast.LENGTH_SHORT).show();
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
    public OnboardingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    /**
     * Children are drawn in the order they are added. The video backing, the video frame and the
     * debug view are added last, so they cover all of the onboarding content.
     */
    void init() {
        mLayer1 = new BitmapView(getContext());
        mLayer1.bind(ImageUtils.getBitmapFromResource(R.drawable.ob_startscreen_layer1_));
        addView(mLayer1);
        // Sizes each bitmap view by hand to its bitmap. onLayout then moves it only through
        // translation and scale.
        mLayer1.layout(0, 0, mLayer1.mBitmap.getWidth(), mLayer1.mBitmap.getHeight());

        mLayer2 = new BitmapView(getContext());
        mLayer2.bind(ImageUtils.getBitmapFromResource(R.drawable.ob_startscreen_layer2_));
        addView(mLayer2);
        mLayer2.layout(0, 0, mLayer2.mBitmap.getWidth(), mLayer2.mBitmap.getHeight());

        // The constructor adds the view to this parent itself. Because it is created before the
        // logo, the logo draws on top of it.
        mCenteredTextView = new CenteredTextView(this, 0xff372c4b, "Collect, find and share your digital life, secured by your private Vault.", 1.1f);
        mLogo = new BitmapView(getContext());
        mLogo.bind(ImageUtils.getBitmapFromResource(R.drawable.ob_zynapplogo_onboarding_startscreen));
        addView(mLogo);
        // Lays out the logo around the origin, so a translation to (mLogoX, mLogoY) puts its
        // centre there.
        mLogo.layout(-mLogo.mBitmap.getWidth() / 2, -mLogo.mBitmap.getHeight() / 2, mLogo.mBitmap.getWidth() / 2, mLogo.mBitmap.getHeight() / 2);

        mVaultIcon = new BitmapView(getContext());
        mVaultIcon.bind(ImageUtils.getBitmapFromResource(R.drawable.vault_icon_intro_3x));
        addView(mVaultIcon);
        mVaultIcon.layout(-mVaultIcon.mBitmap.getWidth() / 2, -mVaultIcon.mBitmap.getHeight() / 2, mVaultIcon.mBitmap.getWidth() / 2, mVaultIcon.mBitmap.getHeight() / 2);

        mContinue = new ZynappButton(getContext(), null);
        mContinue.init(0xff53bab5, -1, "Continue", -1, 5, getResources().getDimension(R.dimen._17sdp));
        addView(mContinue);

        // Adds itself to this view in its constructor, as CenteredTextView does.
        mLearnMoreFrame = new LearnMoreButton(this,  0xff36314c, "Learn More", 1.0f);

        mTextView = new TextView(getContext());
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._12sdp));
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextColor(0x8036314c);
        mTextView.setTypeface(ZynappStyle.FontRegular());

        mTextView.setText("Everything stored is encrypted and private for you");
        addView(mTextView);

        mLogo.setClipToOutline(false);


        // A full-screen white layer that showVideo turns on before the player has a frame to show.
        mVideoFrameBacking = new View(getContext());
        mVideoFrameBacking.setBackgroundColor(Color.WHITE);
        mVideoFrameBacking.setVisibility(View.INVISIBLE);
        addView(mVideoFrameBacking);


        mVideoFrameLayout = new FrameLayout(getContext());
        mVideoFrameLayout.setBackgroundColor(Color.WHITE);
        mVideoFrameLayout.setVisibility(View.INVISIBLE);
        addView(mVideoFrameLayout);


        mVideoView = new VideoView(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        mVideoView.setLayoutParams(lp);
        mVideoFrameLayout.addView(mVideoView);
        mVideoView.seekTo(0);
        // Plays the clip bundled as a raw resource, addressed through an android.resource URI
        // built from the package name.
        Uri uri=Uri.parse("android.resource://"+ getContext().getApplicationContext().getPackageName() +"/" + R.raw.waystouse);

        mVideoView.setVideoURI(uri);
        // Uses a controller whose show() does nothing, so playback controls never appear on the
        // video. hideVideo can still call hide().
        mediaController = new MediaControllerNoShow(getContext());
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);


        mCloseVideoButton = new View(getContext());
        mCloseVideoButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.close_video_button));
        mCloseVideoButtonContainer = new FrameLayout(getContext());
        mCloseVideoButtonContainer.addView(mCloseVideoButton);
        mVideoFrameLayout.addView(mCloseVideoButtonContainer);

        // Closing the video goes through the host's back handling. This cast requires the view's
        // context to be an Activity.
        mCloseVideoButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity)getContext()).onBackPressed();
            }
        });


        // Taps anywhere on the video only set the flag that makes the close button fully visible.
        mVideoFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screenTapped = true;

            }
        });


        // A red layout aid. onLayout sizes it to the gap between the tagline and the bottom text,
        // but it stays GONE.
        mDebugView = new View(getContext());
        mDebugView.setBackgroundColor(0xFFFF0000);
        addView(mDebugView);
        mDebugView.setVisibility(View.GONE);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers at game rate while attached. onDetachedFromWindow unregisters it and removes
        // the frame callback, so neither keeps running after the view leaves the window.
        SensorManager sm = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
        sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SensorManager sm = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
        sm.unregisterListener(this);
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Paints the background before the children draw: the top half is teal and the bottom half
        // is white.
        mPaint.setColor(0xff53bab5);
        canvas.drawRect(0, 0, getWidth(), getHeight() / 2, mPaint);
        mPaint.setColor(0xFFFFFFFF);
        canvas.drawRect(0, getHeight() / 2, getWidth(), getHeight(), mPaint);

        super.dispatchDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Sizes the logo to a third of the view width. For example, a width of 1080 and a logo
        // width of 540 give 360 / 540 ≈ 0.667.
        mLogoScale = (getWidth() * ( .33333333f )) / mLogo.getWidth();
        mInitialLogoScale = mLogoScale;
        mLogoX = getWidth() * 0.5f;
        mLogoY = getHeight() * 0.5f;

        // Centres each layer horizontally, with its centre a quarter of the way down the view.
        // Layer 2 sits an extra 50 dp higher.
        mLayer1.setTrans((getWidth() - mLayer1.getWidth()) / 2.0f, getHeight() / 4 - mLayer1.getHeight() / 2.0f);
        mLayer2.setTrans((getWidth() - mLayer2.getWidth()) / 2.0f, getHeight() / 4 - mLayer2.getHeight() / 2.0f - ImageUtils.pxFromDp(50));

        // Both layers use the scale that makes layer 1 1.2 times the view width. The pivot is the
        // view centre, so scaling keeps them centred.
        float scale = (1.2f * getWidth()) / mLayer1.getWidth();
        mLayer1.setScale(scale, scale);
        mLayer2.setScale(scale, scale);

        // Lays the button out from -0.33W to 0.33W, then shifts it by 0.5W. For W = 1000, it spans
        // 170 to 830.
        mContinue.layout((int) (-getWidth() * .33f), 0, (int) (getWidth() * .33f), (int)getResources().getDimension(R.dimen._36sdp));
        mContinue.setTranslationX(getWidth() * 0.5f);

        mLearnMoreFrame.layout((int) (-getWidth() * .33f), 0, (int) (getWidth() * .33f), (int)getResources().getDimension(R.dimen._36sdp));
        mLearnMoreFrame.setTranslationX(getWidth() * 0.5f);

        // Measures the footer text at most as wide as the view. It is then centred and placed 8sdp
        // above the bottom edge.
        mTextView.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        mTextView.layout(0, 0, mTextView.getMeasuredWidth(), mTextView.getMeasuredHeight());
        mTextView.setTranslationX((getWidth() - mTextView.getWidth()) * 0.5f);
        mTextView.setTranslationY(getHeight() - mTextView.getMeasuredHeight() - getResources().getDimension(R.dimen._8sdp));

        // Center Text View
        int viewWidth = (int) (getWidth() * 0.75f);
        int viewHeight = (int) (getResources().getDimension(R.dimen._80sdp));
        // The tagline box is 75% of the width and 80sdp tall. It is laid out at top 0 and moved
        // down by its translation.
        mCenteredTextView.setLayoutParams(new LayoutParams(viewWidth, viewHeight));
        mCenteredTextView.measure(0, 0);
        mCenteredTextView.layout(
                (getWidth() - viewWidth) / 2, 0, (getWidth() - viewWidth) / 2 + viewWidth, viewHeight);
        // For example, H = 2000 and W = 1000 put the tagline's top at 1000 + 180 = 1180.
        mCenteredTextView.setTranslationY(getHeight() * 0.5f + getWidth() * 0.18f);

        int centeredTextBottom = mCenteredTextView.getBottom();

        // Debug View
        mDebugView.layout(0, mCenteredTextView.getBottom() + (int)mCenteredTextView.getTranslationY(), getWidth(), mTextView.getTop() + (int)mTextView.getTranslationY());

        // Location for Continue

        int continueTranslationY = mCenteredTextView.getBottom() + (int)mCenteredTextView.getTranslationY();
        // Continue starts directly below the tagline box, at its bottom plus its translation.
        mContinue.setTranslationY(continueTranslationY);

        // Learn More sits 44sdp below that point. With a 36sdp button height, this leaves an 8sdp
        // gap between the two buttons.
        int learnMoreTranslation = mCenteredTextView.getBottom() + (int)mCenteredTextView.getTranslationY() + (int)getResources().getDimension(R.dimen._44sdp);
        mLearnMoreFrame.setTranslationY(learnMoreTranslation);

        mVideoFrameBacking.layout(0, 0, getWidth(), getHeight());
        mVideoFrameLayout.layout(0, 0, getWidth(), getHeight());

        // Close button in the top right corner of the video
        int buttonLength = (int) ImageUtils.pxFromDp(48);
        // A 48 dp square tap target in the top-right corner of the video.
        mCloseVideoButtonContainer.layout(0, 0, buttonLength, buttonLength);
        mCloseVideoButton.layout(0, 0, buttonLength, buttonLength);
        mCloseVideoButtonContainer.setTranslationX(getWidth() - mCloseVideoButtonContainer.getWidth());

        // Halves only the drawn icon around its centre, so the container keeps the full 48 dp
        // touch area.
        mCloseVideoButton.setScaleX(.5f);
        mCloseVideoButton.setScaleY(.5f);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float r = .95f, l = .05f;
        // Each reading moves the filtered value 5% of the way to it. For example, mX = 0 and x =
        // 10 give 0.5.
        mX = r * mX + l * x;
        mY = r * mY + l * y;
        mZ = r * mZ + l * z;

        mLogo.setTranslationX(mLogo.mTransX - (mX * 2.5f));
        mLogo.setTranslationY(mLogo.mTransY + (mY * 2.5f));

        // Both layers move against the tilt on both axes, while the logo follows Y. Layer 2 moves
        // twice as far as layer 1, which gives a depth effect.
        mLayer1.setTranslationX(mLayer1.mTransX - (mX * 2.5f));
        mLayer1.setTranslationY(mLayer1.mTransY - (mY * 2.5f));

        mLayer2.setTranslationX(mLayer2.mTransX - (mX * 5f));
        mLayer2.setTranslationY(mLayer2.mTransY - (mY * 5f));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches this view, so none pass through to views behind it.
        return true;
    }

    /**
     * Draws one bitmap at its own origin. setScale and setTrans keep copies of the values applied,
     * so tilt code can add offsets to the stored base.
     */
    class BitmapView extends View {
        Bitmap mBitmap;
        Paint mPaint = new Paint();
        float mScaleX = 1, mScaleY = 1, mTransX = 0, mTransY = 0;

        BitmapView(Context context) {
            super(context);
        }

        void bind(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        void setScale(float x, float y) {
            mScaleX = x;
            mScaleY = y;
            setScaleX(x);
            setScaleY(y);
        }

        /**
         * mTransX and mTransY keep the base position after setTranslationX/Y are later overwritten
         * with tilt offsets.
         */
        void setTrans(float x, float y) {
            mTransX = x;
            mTransY = y;
            setTranslationX(x);
            setTranslationY(y);
        }

        void setRotX(float x) {
            setRotationX(x);
        }

        @Override
        protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
        }
    }


    /**
     * Centres a single line-spaced TextView vertically within whatever bounds the parent gives it.
     */
    public class CenteredTextView extends ViewGroup {
        TextView mTextView;

        CenteredTextView(ViewGroup parent, int color, String text, float f) {
            super(parent.getContext());

            mTextView = new TextView(parent.getContext());
            mTextView.setText(text);
            mTextView.setTypeface(ZynappStyle.FontRegular());
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._18sdp));
            mTextView.setTextColor(color);
            mTextView.setGravity(Gravity.CENTER);
            mTextView.setLineSpacing(0.0f, f);
            parent.addView(this);
            addView(mTextView);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The text fills the full width and at most the full height. It is then offset by half
            // the leftover height; for example, 100 - 40 gives a top of 30.
            mTextView.measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));

            mTextView.layout(0,
                    (getHeight() - mTextView.getMeasuredHeight()) / 2,
                    mTextView.getMeasuredWidth(),
                    (getHeight() - mTextView.getMeasuredHeight()) / 2 + mTextView.getMeasuredHeight()
                    );
        }
    }

    /**
     * An outlined button that centres its label as CenteredTextView does. A ButtonFrame covering
     * the whole button receives the click and opens the privacy dialog.
     */
    private class LearnMoreButton extends ViewGroup
    {
        TextView mTextView;
        ButtonFrame mButtonFrame;

        LearnMoreButton(ViewGroup parent, int color, String text, float f) {
            super(parent.getContext());

            setBackgroundResource(R.drawable.shape_rounded_rect_36314c_4sdp_stroked_1sdp);

            mTextView = new TextView(parent.getContext());
            mTextView.setText(text);
            mTextView.setTypeface(ZynappStyle.FontSemiBold());
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._16sdp));
            mTextView.setTextColor(color);
            mTextView.setGravity(Gravity.CENTER);
            mTextView.setLineSpacing(0.0f, f);

            parent.addView(this);
            addView(mTextView);

            // Add a ButtonFrame
            mButtonFrame = new ButtonFrame(getContext());
            mButtonFrame.setContentDescription(text);
            addView(mButtonFrame);
            // The text is added first and the frame after it, so the frame lies on top and takes
            // the touches.
            mButtonFrame.setOnClickListener(view ->  {
                OnboardingView.showPrivacyDetails(getContext());
            });
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            mTextView.measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));

            mTextView.layout(0,
                    (getHeight() - mTextView.getMeasuredHeight()) / 2,
                    mTextView.getMeasuredWidth(),
                    (getHeight() - mTextView.getMeasuredHeight()) / 2 + mTextView.getMeasuredHeight()
            );

            // Layout Button
            mButtonFrame.layout(0, 0, getWidth(), getHeight());
        }
    }


    /**
     * Suppresses the playback controls by making show() do nothing.
     */
    class MediaControllerNoShow extends MediaController {
        MediaControllerNoShow(Context context) {
            super(context);
        }

        @Override
        public void show() {
        }
    }
}
