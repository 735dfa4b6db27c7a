/*
 * Adds pull-down-to-refresh to a vertical list. Dragging down while the list is at its top moves
 * from NORMAL to SWIPING and translates the whole view by an attenuated distance. On release the
 * view switches to SPRINGING_BACK, where doFrame runs a damped spring back to zero, and
 * mOnSwipeDown fires if the pull passed mMaxSpinnerWidth. dispatchDraw paints a spinner above the
 * content, sized by the pull. A Choreographer callback runs every frame while swiping or springing
 * and once a second otherwise, passing those idle ticks to mFrameCallback.
 */
package com.syvotia.android.client.ui.feed;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.loaders.SpinnerFrame;

public class SwipeDownView extends RecyclerView implements GestureDetector.OnGestureListener, Choreographer.FrameCallback {

    private GestureDetectorCompat mDetector;

    enum State {
        NORMAL,
        SWIPING,
        SPRINGING_BACK,
        LOADING
    }

    State mState = State.NORMAL;
    final int mSpinnerLength = 128;
    /**
     * Raw drag distance while swiping; during spring-back it holds the translation in pixels.
     */
    float mScrollY = 0;
    float mScrollY_velocity = 0;
    SpinnerFrame mSpinner;
    final int mSpinnerViewHeight = (int) ImageUtils.pxFromDp(200);
    final float mMaxSpinnerWidth = ImageUtils.pxFromDp(64);

    public SwipeDownView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDetector = new GestureDetectorCompat(context, this);
        mSpinner = new SpinnerFrame(context, attrs);
        mSpinner.layout(0, 0, mSpinnerLength, mSpinnerLength);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A touch during spring-back cancels the animation and puts the list straight back at
        // rest.
        if (mState == State.SPRINGING_BACK) {
            mScrollY = 0;
            setTranslationY(mScrollY);
            mState = State.NORMAL;
        }
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            onUp(ev);
        }

        // Fake the event's Y coordinate, in order to get
        // continuity between android's sliding upward into swipe
        // downward (which normally is a direction discontinuity)

        if (mState == State.SWIPING) {
            float T =  getTranslationY();
            // Shifting by the current translation keeps the reported finger position continuous
            // with the moved view.
            ev.offsetLocation(0, T);
        }

        this.mDetector.onTouchEvent(ev);

        // Only in NORMAL does the list scroll itself; in every other state the event is consumed
        // here.
        if (mState == State.NORMAL) {
            return super.onTouchEvent(ev);
        }
        return true;
    }

    public interface OnSwipeDownListener {
        public void onSwipe();
    }

    public OnSwipeDownListener mOnSwipeDown;

    float mScroll_force;

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    // Touch up
    void onUp(MotionEvent motionEvent) {

        if (mScrollY == 0) {
            mState = State.NORMAL;
            return;
        }

        if (mState == State.SWIPING) {
            mState = State.SPRINGING_BACK;
            mScrollY_velocity = -1;
            // Stiffness is inverse to the raw pull, so a 400 px drag gives 0.00125. It must be
            // computed before mScrollY is replaced by the translation.
            mScroll_force = (float)0.5 / mScrollY;
            mScrollY =  getTranslationY();

            // The threshold is compared against the attenuated translation, not the raw drag.
            if (mScrollY > mMaxSpinnerWidth) {
                if (mOnSwipeDown != null)
                    mOnSwipeDown.onSwipe();
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent mDown, MotionEvent mMove, float v, float v1) {
        return false;
    }

    float scrollAttenuate() {
        // With t as drag over view height this gives mSpinnerViewHeight times (1.5t minus 0.5t
        // squared), rising with shrinking gain: t = 0.5 gives 0.625 of mSpinnerViewHeight, t = 1
        // the full value.
        float t = mScrollY / getHeight();
        return mSpinnerViewHeight * (t * t * 0.5F + t * (1.5F - t));
    }

    @Override
    public boolean onScroll(MotionEvent mDown, MotionEvent mMove, float deltaX, float deltaY) {

        // Pulling only starts when the list is scrolled to its very top.
        if (computeVerticalScrollOffset() > 0)
            return false;

        switch (mState) {
            case NORMAL:
                // Positive deltaY is the finger moving up, which scrolls the list normally; the
                // first downward event only enters SWIPING without moving the view.
                if (deltaY > 0)
                    return false;
                mState = State.SWIPING;
                break;
            case SWIPING:
                // deltaY is negative when dragging down, so the drag distance grows.
                mScrollY -= deltaY;
                setTranslationY(mScrollY < 0 ? 0 : scrollAttenuate());
                if (mScrollY < 0) {
                    mScrollY = 0;
                    mState = State.NORMAL;
                    setTranslationY(0);
                    return false;
                }
                Choreographer.getInstance().postFrameCallback(this);
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (mState == State.SWIPING || mState == State.SPRINGING_BACK) {

            // While springing back, mScrollY already holds the translation, so it is not
            // attenuated again.
            float scrollAttenuated = mState == State.SWIPING ? scrollAttenuate() : mScrollY;

            float spinnerScale = scrollAttenuated / mSpinnerLength;
            canvas.save();

            canvas.translate((getWidth() - scrollAttenuated)  *   0.5F, PQFActivity.getInstance().mMainViewTopPadding - scrollAttenuated);
            // The canvas scale maps the spinner's 128 px frame onto scrollAttenuated pixels. Past
            // mMaxSpinnerWidth the spinner's own scale of max over size cancels this, so the net
            // scale stays at max over 128.
            canvas.scale(spinnerScale, spinnerScale);

            if (scrollAttenuated > mMaxSpinnerWidth) {
                mSpinner.setScale(mMaxSpinnerWidth / scrollAttenuated);
            } else {
                mSpinner.setScale(1.0F);
            }
            mSpinner.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    public Choreographer.FrameCallback mFrameCallback;

    @Override
    public void doFrame(long frameTimeNanos) {

        if (mState == State.SWIPING || mState == State.SPRINGING_BACK) {
            Choreographer.getInstance().postFrameCallback(this);
            invalidate();
        }

        if (mState == State.SPRINGING_BACK) {

            // Damped spring: velocity is pulled toward position zero, position advances, then
            // velocity loses 5% each frame.
            mScrollY_velocity -= mScrollY * mScroll_force;
            mScrollY += mScrollY_velocity;
            mScrollY_velocity *= 0.95F;

            // Snap
            if (mScrollY < 1)
                mScrollY = 0;
            // Positions under 1 px, including overshoot below zero, snap to zero and end the
            // animation.
            setTranslationY(mScrollY);

            if (mScrollY == 0) {
                mState = State.NORMAL;
            }
        }

        if (mState == State.NORMAL) {
            // At rest the loop slows to one tick per second.
            Choreographer.getInstance().postFrameCallbackDelayed(this, 1000);
            if (mFrameCallback != null)
                mFrameCallback.doFrame(frameTimeNanos);
        }
    }

    long mAttachedTime;

    @Override
    protected void onAttachedToWindow() {
        mAttachedTime = System.currentTimeMillis();
        super.onAttachedToWindow();
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        Choreographer.getInstance().removeFrameCallback(this);
    }

    /**
     * Needs a LinearLayoutManager; both bounds are inclusive.
     */
    public boolean isItemVisible(int position) {
        return
            position >= ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition()
         && position <= ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition()
        ;
    }

}
