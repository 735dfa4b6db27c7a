/*
 * Shows a full-screen white splash with a pulsing logo until the account state is known, then
 * fades itself out. Attaching runs init(), which builds the background and logo children and
 * starts a Choreographer callback. doFrame() then re-posts itself each frame, animates the logo
 * and watches PQFActivity's free/premium state. Once a known state appears, it moves from
 * Animation to Finishing and either exits at once or first asks the server's /info endpoint,
 * retrying every 500 ms until a reply parses. The static mState is shared by all instances, and
 * detaching stops the frame callback.
 */
package com.syvotia.android.client.ui.splash;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.R;
import com.syvotia.android.client.SignInHandler;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.account.AccountCommon;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashView extends ViewGroup implements Choreographer.FrameCallback, AbstractSimpleHttpWorker.HttpCallback {
    /**
     * Static, so every SplashView sees one value: Animation while waiting for the account state,
     * Finishing once exit has begun, Finished after detaching.
     */
    public static State mState;
    long mNow;
    long mStart;
    View mBackground;
    BitmapView mLogo;
    float extraHeartScale = 1.0f;
    /**
     * Shared with BitmapView.onDraw; init() makes it white with bitmap filtering and
     * anti-aliasing.
     */
    Paint mPaint = new Paint();

    /*
     * Add here the states of your Splash-effect.
     */
    public enum State {
        Animation,
        Finishing,
        Finished,
    }

    /*
     * this is the content of a splash-effect. it has its own BitmapView-objects, which know which bitmap to draw. all states
     * should be in this class.
     */

    public SplashView(Context context) {
        super(context);
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Child view that stretches its bitmap to fill its own bounds, e.g. a 256x256 bitmap in a
     * 128x128 view is drawn at 0.5 on both axes.
     */
    class BitmapView extends View {
        Bitmap mBitmap;
        Matrix mMatrix = new Matrix();

        BitmapView(Context context, Bitmap bitmap) {
            super(context);
            mBitmap = bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            mMatrix.setScale(getWidth() / (float) mBitmap.getWidth(), getHeight() / (float) mBitmap.getHeight());
            canvas.drawBitmap(mBitmap, mMatrix, mPaint);
        }
    }

    @Override
    public void onResponse(AbstractSimpleHttpWorker worker, String serverReply, int httpCode) {
        // Any non-200 code or any reply other than "OK" is handled like a network failure, so the
        // /info request is retried after 500 ms.
        if (httpCode != 200 || !serverReply.equals("OK")) {
            onIOException(null);
            return;
        }
        Log.d("splashview",worker.getResult());
        try {
            JSONObject json = new JSONObject(worker.getResult());
            // A missing defaultProfile counts as legacy; only "free" changes the stored state, and
            // any other value leaves it as it was.
            String defaultprofile = json.optString("defaultProfile","legacy");
            switch(defaultprofile) {
                case "free":
                    PQFActivity.mFreePremiumState = PQFActivity.FreePremiumState.FREE;
                    break;
                case "legacy":
                default:
                    break;
            }
            exitSplash();
        } catch (JSONException ex) {
            onIOException(null);
        }

    }

    @Override
    public void onIOException(IOException ex) {
        // Retries with no limit: each failure schedules another /info request on PQFActivity's
        // handler, so the loop ends only with a reply that parses.
        PQFActivity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                infoRequest();
            }
        },500);

    }

    void infoRequest() {
        SignInHandler worker = new SignInHandler(AccountCommon.getDarcyUrl(), this);
        worker.execute(new String[]{"/info"});
    }

    /**
     * Does not remove the view; mState is already Finishing, so doFrame fades it out after the
     * 2500 ms mark.
     */
    void exitSplash() {
        PQFActivity.mSplash = false;
        PQFActivity.getInstance().doAfterSplash(null);
        PQFActivity.getInstance().fake_onResume();
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // re-post for every frame; the callback is removed again in onDetachedFromWindow()
        Choreographer.getInstance().postFrameCallback(this);

        // Nothing is animated until layout gives a width and init() has made the logo; after
        // detaching, mLogo is null, so late frames do nothing.
        if (getWidth() == 0) return;
        if (mLogo == null) return;

        mNow = System.currentTimeMillis();
        long diff = mNow - mStart;

        if ((mState == State.Animation) && (diff > 0)) {
            if (PQFActivity.getHandler() != null)
                if ((PQFActivity.getFreeOrPremiumState() == PQFActivity.FreePremiumState.PREMIUM
                        ||PQFActivity.getFreeOrPremiumState() == PQFActivity.FreePremiumState.FREE
                        ||PQFActivity.getFreeOrPremiumState() == PQFActivity.FreePremiumState.LEGACY
                        ||PQFActivity.getFreeOrPremiumState() == PQFActivity.FreePremiumState.NOACCOUNT)
                    ) {
                    // Setting Finishing first keeps this branch from running again on later frames
                    // while the /info request is pending.
                    mState = State.Finishing;
                    if (PQFActivity.getFreeOrPremiumState() == PQFActivity.FreePremiumState.NOACCOUNT) {
                        infoRequest();
                    } else {
                        exitSplash();
                    }
                }
        } else if (mState == State.Finishing) {
        	// Fades by 0.05 per frame once 2500 ms have passed since init(), so full opacity
        	// reaches 0 after about 20 frames.
        	if (diff > 2500) {
				// go away if we are on final state
				setAlpha(getAlpha() - 0.05f);
				if(getAlpha()<=0) {
					// kicking down after finishing this fragment
					((ViewGroup) PQFActivity.getInstance().findViewById(R.id.splash_container)).removeAllViews();
					return;
				}
			}
        }

        final float MS_PER_BEAT = 1200.0f;
        // beat is the fraction of the current 1200 ms cycle, capped at 0.5; e.g. diff 1500 gives
        // 0.25, while diff 2100 gives 0.75, which is capped to 0.5.
        float beat = diff * (1.0f / MS_PER_BEAT) - (float) Math.floor(diff * (1.0f / MS_PER_BEAT));
        if (beat > 0.5f) beat = 0.5f;

        // a heartbeat-alike animation for the logo
        float scale = getWidth() * (1.0f / 400.0f);
        // Ranges from 0.95 to 1.15: it peaks at beat 0.125 and 0.375 and drops back to 0.95 at
        // 0.25 and 0.5, giving two pulses in the first 600 ms of each cycle and a rest for the
        // other 600 ms.
        float heartBeat = 1.05f + 0.1f * -(float) Math.cos(4.0f * beat * 2 * Math.PI);
        // With width 800 the base scale is 2.0, so the logo swings between 1.9 and 2.3 times its
        // layout size.
        scale *= extraHeartScale * heartBeat;
        mLogo.setTranslationX(getWidth() * 0.5f);
        mLogo.setTranslationY(getHeight() * 0.5f);
        mLogo.setScaleX(scale);
        mLogo.setScaleY(scale);
    }

    void init() {
        Bitmap bitmap;

        mNow = System.currentTimeMillis();
        mStart = mNow;
        mState = State.Animation;

        mPaint.setColor(0xffffffff);
        mPaint.setFilterBitmap(true);
        mPaint.setAntiAlias(true);

        bitmap = ImageUtils.getBitmapFromResource(R.drawable.splash_screen_logo_half);

        // we draw it on a white color - which also covers the whole area,
        // so rest of the boxes do not need to be redrawn or cleared.
        mBackground = new View(getContext());
        mBackground.setBackgroundColor(0xffffffff);
        addView(mBackground);

        // logo
        mLogo = new BitmapView(getContext(), bitmap);
        addView(mLogo);
        final float LOGOSIZE = 64f;
        // The 128-pixel box is centered on (0,0), so the translations in doFrame put the logo's
        // center in the middle of this view; onLayout never lays it out again.
        mLogo.layout(-(int) LOGOSIZE, -(int) LOGOSIZE, (int) LOGOSIZE, (int) LOGOSIZE);

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The logo's visibility is decided here only when no mail address is stored, and then it
		// is hidden for Mixpanel user group 1; otherwise it keeps its default visibility.
		if (settings.getString("mail", "").equals("")) {
			mLogo.setVisibility(Mixpanel.getUserGroup(getContext()) == 1 ? GONE : VISIBLE);
		}
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        init();
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the children and nulling mLogo make any frame that is still delivered return
        // early in doFrame.
        removeAllViews();
        mLogo = null;
        mState = State.Finished;
        // this stops the doFrame-dispatching, or else we get memory leaks
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the background is sized here, to the full view; mBackground comes from init(),
        // which onAttachedToWindow runs.
        mBackground.layout(0, 0, getWidth(), getHeight());
    }

    // we disable clicks on this area so they won't be delivered to your Fragment below
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
