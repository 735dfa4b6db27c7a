/*
 * Runs the onboarding loading bar and hosts the slide pager. A Choreographer callback on each
 * frame raises a progress fraction by elapsed time, with random changes in speed and rare jumps.
 * It saves the fraction about every 1% so a restart resumes near the same point, and it sizes the
 * bar halves by layout weight. When the fraction reaches 1, loading is marked finished, the
 * callback stops and onComplete shows the full bar. The pager reads getFraction to choose its
 * auto-advance page.
 */
package com.syvotia.android.client.ui.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.R;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.query.QueryCountRequest;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

public class LoadingView extends LinearLayout implements Choreographer.FrameCallback
{
    View mProgressLeft, mProgressRight, mProgressFull;
    AttributeSet mAttributeSet;
    long mStartTime;
    public LoadingPagerView mLoadingPagerView;
    /**
     * mFraction may go past 1, and getFraction caps it; mLastFraction is the value most recently
     * saved.
     */
    private float mFraction, mLastFraction;
    /**
     * Speed multiplier, somewhere in [0, 2) after its first random change.
     */
    float mFluctuate = 1;
    long mStartTimeOriginal;

    /**
     * Once true, doFrame stops reposting and onAttachedToWindow does not restart it.
     */
    boolean mFinishedLoading = false;

    public LoadingView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        mAttributeSet = attributeSet;
        ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.onboarding_loading, this);

        mProgressLeft = findViewById(R.id.onboarding_progress_left);
        mProgressRight = findViewById(R.id.onboarding_progress_right);
        mProgressFull = findViewById(R.id.onboarding_progress_full);
        mLoadingPagerView = (LoadingPagerView)findViewById(R.id.loadingpagerview);
        mLoadingPagerView.mParent = this;

        String progressDataString = AccountCommon.getUserData(context, "onboardingLoadingProgress");
        // Resumes from the stored progress, or from 0 if none is stored; a stored value that is
        // not a number makes parseFloat throw.
        mFraction = progressDataString != null ? Float.parseFloat(progressDataString) : 0;
        mProgressLeft.setVisibility(VISIBLE);
        mProgressRight.setVisibility(VISIBLE);
        mProgressFull.setVisibility(GONE);

        mStartTime = System.currentTimeMillis();
        mStartTimeOriginal = mStartTime;
        Choreographer.getInstance().postFrameCallback(this);
    }

    public float getFraction()
    {
        return mFraction < 1.0f ? mFraction : 1f;
    }

    public void addFraction(float amount)
    {
        float ans = mFraction + amount;
        mFraction = ans;
        // Saves when nothing has been saved yet, or when progress has grown by at least 0.01 since
        // the last save; for example, after a save at 0.30 the next one comes at 0.31 or later.
        if (mLastFraction <= 0.0f || mFraction - mLastFraction >= 0.01f)
        {
            mLastFraction = mFraction;
            AccountCommon.setUserData(getContext(), "onboardingLoadingProgress", Float.toString(mFraction));
        }
    }

    public void hide()
    {
        View toHide = findViewById(R.id.content_still_loading);
        toHide.setVisibility(GONE);
    }

    public void onComplete()
    {
        if (mLoadingPagerView == null)
        {
            mLoadingPagerView = (LoadingPagerView)findViewById(R.id.loadingpagerview);
        }
        else
        {
            if (mLoadingPagerView.mAdapter != null)
            {
                mLoadingPagerView.mAdapter.notifyDataSetChanged();
            }
        }
        // If the bar views were missing, this call only looks them up again and does not show the
        // full bar.
        if (mProgressLeft != null && mProgressRight != null && mProgressFull != null)
        {
            mProgressLeft.setVisibility(GONE);
            mProgressRight.setVisibility(GONE);
            mProgressFull.setVisibility(VISIBLE);
            int height = (int)ImageUtils.pxFromDp(7);
            LinearLayout.LayoutParams lp = new LayoutParams(0, height, 1.0f);
            mProgressFull.setLayoutParams(lp);
            invalidate();
        }
        else
        {
            mProgressLeft = findViewById(R.id.onboarding_progress_left);
            mProgressRight = findViewById(R.id.onboarding_progress_right);
            mProgressFull = findViewById(R.id.onboarding_progress_full);
        }

        if (ProviderSettingsActivity.mMode == ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING)
        {
            Mixpanel.trackOnboarding(getContext(), "loadingscreen7");
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        Choreographer.getInstance().removeFrameCallback(this);
        if (!mFinishedLoading)
        {
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        Choreographer.getInstance().removeFrameCallback(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void doFrame(long frameTimeNanos)
    {

        // Keeps running every frame until loading has finished.
        if (mFinishedLoading)
        {
            return;
        }
        Choreographer.getInstance().postFrameCallback(this);

        long now = System.currentTimeMillis();
        long deltaTime = now - mStartTime;

        // Frames under 10 ms apart are skipped without resetting mStartTime, so their time counts
        // toward the next frame.
        if (deltaTime < 10) return;

        // At multiplier 1 the fraction rises by elapsed ms / 132000, so a full bar from 0 takes
        // 132 seconds; a 16 ms frame adds about 0.00012.
        float v = deltaTime * (1/132000f);
        mStartTime = now;

        // About 1 frame in 100 picks a new multiplier in [0, 2), and about 1 in 1000 adds a jump
        // of up to 0.05.
        if (Math.random() > 0.99f)
        {
            mFluctuate = (float)(Math.random() - 0.5) * 2 + 1f;
        }
        
        if (Math.random() > 0.999f)
        {
            addFraction((float)(Math.random() * 0.05f));
        }

        addFraction(v * mFluctuate);

        float fraction = getFraction();

        if (mProgressLeft != null && mProgressRight != null)
        {
            int height = (int)ImageUtils.pxFromDp(7);
            LinearLayout.LayoutParams left = new LayoutParams(0, height, fraction);
            LinearLayout.LayoutParams right = new LayoutParams(0, height, 1.0f - fraction);
            mProgressLeft.setLayoutParams(left);
            mProgressRight.setLayoutParams(right);
            invalidate();
        }
        else
        {
            mProgressLeft = findViewById(R.id.onboarding_progress_left);
            mProgressRight = findViewById(R.id.onboarding_progress_right);
        }

        if (fraction >= 1.0f && !mFinishedLoading)
        {
            mFinishedLoading = true;
            onComplete();
        }

        // Sends a new count request on every frame that advances progress. A count of 5 or more
        // hides the still-loading content, and a reply that is not a number makes Integer.valueOf
        // throw.
        new QueryCountRequest(new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                int count = Integer.valueOf(response);
                if (count >= 5)
                {
                    hide();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e("LoadingView", "querycount - error!!");
            }
        }, new String[] { new Filter().toString() }
        ).addToQueue();
    }
}
