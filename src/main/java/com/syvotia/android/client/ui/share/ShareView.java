/*
 * Runs the bottom sheet of the share screen: a spring animation driven on each frame and finger
 * dragging both move the chooser panel and fade in the blurred background. A single value,
 * mAnimateT, ties them together: 0 is fully down and 1 is popped up. The frame loop and onScroll
 * both write it, and the state picks which way the spring pulls. Touches go to a gesture detector,
 * and taps are tested by hand against the close, open and share buttons, which call back into the
 * owning ShareActivity.
 */
package com.syvotia.android.client.ui.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;

import com.syvotia.android.client.R;

public class ShareView extends FrameLayout implements Choreographer.FrameCallback, GestureDetector.OnGestureListener {
    /**
     * The frame loop only pulls in POPPING_UP and POPPING_DOWN. In every other state the velocity
     * just dies out, and FINISHING stops finish from being called twice.
     */
    enum State {
        DOWN,
        POPPING_UP,
        POPPING_DOWN,
        UP,
        SCROLLING,
        FINISHING,
    }

    State mState = State.DOWN;
    /**
     * Sheet position, where 0 is hidden below the view and 1 shows 60% of the height; it can
     * overshoot past 1 during the spring.
     */
    float mAnimateT = 0f;
    float mAnimateV = 0f;

    TextView mDescription;

    View mBlurred;
    View mChooser;
    View mChooserClose;
    View mOpenButton;
    View mShareButton;

    /**
     * Set by ShareActivity.onCreate; needed before any tap or close animation reaches doAction or
     * finish.
     */
    ShareActivity mShareActivity;

    public ShareView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetectorCompat(context, this);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();

        mBlurred = findViewById(R.id.blurred);
        mBlurred.setAlpha(0f);

        mChooser = findViewById(R.id.chooser);
        mChooserClose = findViewById(R.id.chooser_close);
        mOpenButton = findViewById(R.id.chooser_open);
        mShareButton = findViewById(R.id.chooser_share);
        mDescription = findViewById(R.id.description);
    }

    /**
     * Posts itself again first, so it runs every frame from attach to detach. Starting at T=0, V=0
     * while popping up: V becomes 0.1 and T 0.1, then V is damped to 0.06. On the next frame V
     * becomes 0.15, T 0.25 and V 0.09, and T settles at 1.
     */
    public void doFrame(long frameTimeNanos) {
        Choreographer.getInstance().postFrameCallback(this);

        // damped spring towards 1 (up) or 0 (down)
        switch (mState) {
            case POPPING_UP:
                mAnimateV -= (mAnimateT - 1f) * 0.1f;
                break;
            case POPPING_DOWN:
                mAnimateV -= (mAnimateT - 0f) * 0.1f;
                break;
        }

        mAnimateT += mAnimateV;

        mAnimateV *= 0.6f;

        // Alpha is clamped because the spring can carry T a little past 1.
        float a = mAnimateT > 1f ? 1f : mAnimateT;
        mBlurred.setAlpha(a);
        // T=0 puts the panel a full height down, out of sight; T=1 leaves it at 0.4 of the height,
        // so 60% of it shows.
        mChooser.setTranslationY(getHeight() - mAnimateT * 0.6f * getHeight());

        // The close ends when the spring first reaches 0, so the activity closes as soon as the
        // panel is out of sight, without settling.
        if (mState == State.POPPING_DOWN && mAnimateT <= 0.0f) {
            mShareActivity.finish();
            mState = State.FINISHING;
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Choreographer.getInstance().postFrameCallback(this);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Choreographer.getInstance().removeFrameCallback(this);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Always consumes the event. On release or cancel, all pressed highlights are reset, and a
     * drag snaps up if the sheet is more than half shown, otherwise down.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            mChooserClose.setBackgroundColor(0xffd8d8d8);
            mOpenButton.setBackgroundColor(0xffffffff);
            mShareButton.setBackgroundColor(0xffffffff);
            if (mState == State.SCROLLING) {
                mState = mAnimateT > 0.5f ? State.POPPING_UP : State.POPPING_DOWN;
            }
        }
        this.mDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Every touch stops the spring and enters SCROLLING, so even a tap leads to the threshold
     * choice in onTouchEvent on release.
     */
    public boolean onDown(MotionEvent e) {
        mState = State.SCROLLING;
        mAnimateV = 0f;

        chooser_onDown(e);
        open_onDown(e);
        share_onDown(e);

        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        chooser_onUp(e);
        open_onUp(e);
        share_onUp(e);

        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Translation is kept at 0 or more, so dragging caps T at 1/0.6, about 1.67.
     */
    void _setScrollY(float y) {
        if (y < 0) y = 0f;
        mChooser.setTranslationY(y);
    }

    float _getScrollY() {
        return mChooser.getTranslationY();
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        _setScrollY(_getScrollY() - distanceY);
        float y = _getScrollY();
        float h = getHeight();
        // Inverse of the translation formula in doFrame: with height 1000 and translation 700, T =
        // 300 / 600 = 0.5.
        float t = (h - y) / (0.6f * h);
        mAnimateT = t;
        return true;
    }

    /**
     * Event coordinates are relative to this view, so adding its global left and top makes them
     * comparable with the button's global rectangle.
     */
    void chooser_onDown(MotionEvent e) {
        Rect r = new Rect();
        getGlobalVisibleRect(r);
        float x = e.getX() + r.left;
        float y = e.getY() + r.top;

        Rect r2 = new Rect();
        mChooserClose.getGlobalVisibleRect(r2);
        if (r2.contains((int) x, (int) y)) {
            mChooserClose.setBackgroundColor(0xffe0e0e0);
        }
    }

    void chooser_onUp(MotionEvent e) {
        Rect r = new Rect();
        getGlobalVisibleRect(r);
        float x = e.getX() + r.left;
        float y = e.getY() + r.top;

        Rect r2 = new Rect();
        mChooserClose.getGlobalVisibleRect(r2);
        if (r2.contains((int) x, (int) y)) {
            mState = State.POPPING_DOWN;
        }
    }

    /**
     * Highlights the button only when its alpha is exactly 1, so a faded button shows no press.
     */
    void open_onDown(MotionEvent e) {
        Rect r = new Rect();
        getGlobalVisibleRect(r);
        float x = e.getX() + r.left;
        float y = e.getY() + r.top;

        Rect r2 = new Rect();
        mOpenButton.getGlobalVisibleRect(r2);
        if (r2.contains((int) x, (int) y)) {
            if (mOpenButton.getAlpha() == 1f) {
                mOpenButton.setBackgroundColor(0xffd8d8d8);
            }
        }
    }

    void share_onDown(MotionEvent e) {
        Rect r = new Rect();
        getGlobalVisibleRect(r);
        float x = e.getX() + r.left;
        float y = e.getY() + r.top;

        Rect r2 = new Rect();
        mShareButton.getGlobalVisibleRect(r2);
        if (r2.contains((int) x, (int) y)) {
            if (mShareButton.getAlpha() == 1f) {
                mShareButton.setBackgroundColor(0xffd8d8d8);
            }
        }
    }

    /**
     * A tap ends as ACTION_VIEW on the activity, and only while the button is fully opaque.
     */
    void open_onUp(MotionEvent e) {
        Rect r = new Rect();
        getGlobalVisibleRect(r);
        float x = e.getX() + r.left;
        float y = e.getY() + r.top;

        Rect r2 = new Rect();
        mOpenButton.getGlobalVisibleRect(r2);
        if (r2.contains((int) x, (int) y)) {
            if (mOpenButton.getAlpha() == 1f) {
                mShareActivity.doAction(Intent.ACTION_VIEW);
            }
        }
    }

    /**
     * Same hit test as the open button, but it sends ACTION_SEND, which doAction may widen to
     * ACTION_SEND_MULTIPLE.
     */
    void share_onUp(MotionEvent e) {
        Rect r = new Rect();
        getGlobalVisibleRect(r);
        float x = e.getX() + r.left;
        float y = e.getY() + r.top;

        Rect r2 = new Rect();
        mShareButton.getGlobalVisibleRect(r2);
        if (r2.contains((int) x, (int) y)) {
            if (mShareButton.getAlpha() == 1f) {
                mShareActivity.doAction(Intent.ACTION_SEND);
            }
        }
    }

    private GestureDetectorCompat mDetector;

    public void onLongPress(MotionEvent e) {
    }
}
