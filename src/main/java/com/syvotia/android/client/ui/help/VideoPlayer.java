/*
 * Plays a remote video full-screen over its host. init inflates the player layout and creates a
 * MediaPlayer whose frames go to a TextureView surface, while an overlay, a white frame and a
 * spinner cover the video until it starts. play hides the system bars, resets the player and
 * prepares it asynchronously; onPrepared then starts playback and sets mPrepared. A Choreographer
 * callback, re-posted every frame while the view is attached, hides the frame, ends playback near
 * the end and animates the play icon. scaleVideo fits and rotates the video for the rotation it is
 * given, and onBackPressed restores the bars and stops playback.
 */
package com.syvotia.android.client.ui.help;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.syvotia.android.client.R;

import java.io.IOException;

public class VideoPlayer extends RelativeLayout implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnCompletionListener, Choreographer.FrameCallback {

    /**
     * Last rotation in degrees given to scaleVideo, reapplied on every layout pass and every video
     * size change.
     */
    int mRotation;

    private TextureView mVideoView;
    private ViewGroup mVideoOverlay;
    private ViewGroup mVideoWhiteFrame;
    private View mSpinner;
    private MediaPlayer mMediaPlayer;

    /**
     * Assumed 16:9 size until onVideoSizeChanged reports the real one.
     */
    float mVideoWidth = 1920;
    float mVideoHeight = 1080;

    /**
     * System UI flags saved by play before it hides the bars; they are restored when playback ends
     * or fails to start.
     */
    int mSaveSystemVisibility;

    PlayIcon mPlayButton;

    Surface mSurface;

    void init() {

        View contentView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.video_player, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(contentView);

        mVideoView = (TextureView) findViewById(R.id.videoview);
        mVideoView.setSurfaceTextureListener(this);

        mVideoOverlay = (ViewGroup) findViewById(R.id.videooverlay);
        // A tap toggles between play and pause, sets the icon to match and restarts its fade by
        // resetting the start time. start is only called once the player is prepared, because
        // before that the prepared callback starts playback itself.
        mVideoOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPlayButtonAnimationStartTime = System.currentTimeMillis();
                Choreographer.getInstance().postFrameCallback(VideoPlayer.this);
                if (mMediaPlayer.isPlaying()) {
                    mPlayButton.mPause = true;
                    mPlayButton.invalidate();
                    mMediaPlayer.pause();
                } else {
                    mPlayButton.mPause = false;
                    mPlayButton.invalidate();
                    if (mPrepared) mMediaPlayer.start();
                }
            }
        });

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mPlayButton = (PlayIcon) findViewById(R.id.play_button);
        mVideoWhiteFrame = (ViewGroup) findViewById(R.id.videowhiteframe);
        mSpinner = findViewById(R.id.spinner);
    }

    public VideoPlayer(Context context) {
        super(context);
        init();
    }

    public VideoPlayer(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        scaleVideo(mRotation);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Choreographer.getInstance().postFrameCallback(this);
    }

    /**
     * Releasing and nulling the player here is why doFrame, onPause, onResume and onBackPressed
     * check it for null.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Choreographer.getInstance().removeFrameCallback(this);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPrepared = false;
        }
    }

    long mPlayButtonAnimationStartTime;
    boolean mPrepared;

    @Override
    public void doFrame(long frameTimeNanos) {

        if (mMediaPlayer == null) return;

        // video playback

        if (mPrepared) {
            int currentPos = mMediaPlayer.getCurrentPosition();
            int duration = mMediaPlayer.getDuration();

            // About 208 ms in (1000 * 25 / 120), playback counts as started and the white frame
            // and spinner are hidden.
            if (currentPos > 1000.0f * 25 / 120)
            {
                mVideoWhiteFrame.setVisibility(View.GONE);
                mSpinner.setVisibility(View.GONE);
            }   // remove white border when video starts

            // Within 100 ms of a known duration, playback ends as if back were pressed, which
            // stops the player and restores the system bars.
            if (duration != 0 && currentPos >= duration - 100)
                onBackPressed();       // stop playback when current time gets close to end
        }

        // play button icon animation

        int position = (int)((System.currentTimeMillis() - mPlayButtonAnimationStartTime) * 60.0f / 1000.0f);

        // The step advances 60 per second since the last tap and is capped at 30, which is half a
        // second. At 250 ms, step 15 gives scale 1.75 and alpha 0.5; from step 30 on the icon
        // stays at scale 2.5 and fully transparent. While the start time is still 0 the step is
        // capped at once, so the icon stays invisible until the first tap.
        if (position > 30)
            position = 30;

        mPlayButton.setScaleX(1.0f + position * 1.5f / 30.0f);
        mPlayButton.setScaleY(1.0f + position * 1.5f / 30.0f);
        mPlayButton.setAlpha(1.0f - position / 30.0f);

        // Re-posting every frame keeps this loop running until onDetachedFromWindow removes it.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurface = new Surface(surface);
        mMediaPlayer.setSurface(mSurface);
    }

    /**
     * The new Surface is handed to the player before the old one is released, so the player never
     * holds a released surface.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Surface oldSurface = mSurface;
        mSurface = new Surface(surface);
        mMediaPlayer.setSurface(mSurface);
        if (oldSurface != null) oldSurface.release();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Returning true tells the TextureView to release the SurfaceTexture itself after this
     * returns.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mMediaPlayer != null) mMediaPlayer.setSurface(null);
        if (mSurface != null) mSurface.release();
        mSurface = null;
        return true;
    }

    /**
     * Upright (0 or 180), the video is shrunk to 90% width and its height is set so the shown
     * aspect matches the video. For example, a 1080x1920 view with a 16:9 video gets scaleY 0.9 *
     * 0.5625 / 1.778, about 0.28. Sideways, X is stretched by the video aspect and Y left at 1
     * before the 90 or 270 rotation. The white frame gets the same transforms, and the play icon
     * gets the same rotation.
     */
    public void scaleVideo(int rotation) {
        mRotation = rotation;
        float videoAspect = mVideoWidth / mVideoHeight;
        float viewAspect = (float) mVideoView.getWidth() / (float) mVideoView.getHeight();

        if (rotation == 0 || rotation == 180) {
            mVideoView.setScaleX(0.9f);
            mVideoView.setScaleY(0.9f * viewAspect / videoAspect);

            mVideoWhiteFrame.setScaleX(0.9f);
            mVideoWhiteFrame.setScaleY(0.9f * viewAspect / videoAspect);
        } else {
            mVideoView.setScaleX(videoAspect);
            mVideoView.setScaleY(1);

            mVideoWhiteFrame.setScaleX(videoAspect);
            mVideoWhiteFrame.setScaleY(1);
        }
        mVideoView.setRotation(rotation);
        mVideoWhiteFrame.setRotation(rotation);
        mPlayButton.setRotation(rotation);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mMediaPlayer.start();
        mMediaPlayer.setOnCompletionListener(this);
        mPrepared = true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        scaleVideo(mRotation);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    private void hideSystemUI() {
        ((Activity)getContext()).getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE
                        );
    }

    /**
     * If setting the data source throws an IOException, the catch hides the spinner, frame and
     * overlay again and restores the saved system bars.
     */
    public void play(String url) {
        mSaveSystemVisibility = ((Activity)getContext()).getWindow().getDecorView().getSystemUiVisibility();
        hideSystemUI();
        mVideoOverlay.setVisibility(View.VISIBLE);
        mVideoWhiteFrame.setVisibility(View.VISIBLE);
        mSpinner.setVisibility(View.VISIBLE);
        try {
            mMediaPlayer.reset();
            mPrepared = false;
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            mSpinner.setVisibility(View.GONE);
            mVideoWhiteFrame.setVisibility(View.GONE);
            ((Activity)getContext()).getWindow().getDecorView().setSystemUiVisibility(mSaveSystemVisibility);
            mVideoOverlay.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns false when no video is showing, so the caller can handle back itself.
     */
    public boolean onBackPressed() {
        if (mVideoOverlay.getVisibility() != VISIBLE) return false;

        ((Activity)getContext()).getWindow().getDecorView().setSystemUiVisibility(mSaveSystemVisibility);

        if (mMediaPlayer != null)
            mMediaPlayer.stop();

        mVideoOverlay.setVisibility(View.INVISIBLE);

        return true;
    }

    public void onPause() {
        if (mMediaPlayer != null)
            mMediaPlayer.pause();
    }

    public void onResume() {
        if (mMediaPlayer != null)
            mMediaPlayer.start();
    }
}
