/*
 * Shows the onboarding slides as a four-page pager over the loading screen. Each page has a
 * coloured backdrop and a bitmap slide, and four known drawables also get a centred tooltip. As
 * the pager scrolls, onPageScrolled turns the outgoing and incoming slides, moves their tooltips
 * and updates the indicator dots. A Choreographer callback runs on every frame. Once pagerStart
 * has been called and mParent is set, it fades in the current tooltip and moves the pager toward
 * the page that matches the parent's loading fraction, after four seconds without touch; Skip
 * hides the view and stops the callback.
 */
package com.syvotia.android.client.ui.onboarding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.ZynappButton;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

import java.lang.reflect.Field;

public class LoadingPagerView extends FrameLayout implements Choreographer.FrameCallback
{
    OnboardingViewPager mViewPager;
    OnboardingViewPager.CustomPagerAdapter mAdapter;
    PageIndicatorView mPageIndicatorView;
    TextView mSkip;
    /**
     * Set by pagerStart; until then doFrame only reposts itself and does nothing else.
     */
    boolean mDoPagerStart;
    /**
     * Assigned from outside by LoadingView; doFrame reads its loading fraction to pick a target
     * page, and does nothing while this is null.
     */
    LoadingView mParent;
    AttributeSet mAttributeSet;

    /**
     * One page of the pager. The backdrop and the slide add themselves to this group in that
     * order, so the slide draws over the backdrop.
     */
    class PageViewGroup extends FrameLayout
    {
        SolidView mSolidView;
        SlideView mSlideView;
        ZynappButton mStartButton;
        ToolTipView mToolTipView;
        int mColor;
        int mResourceId;

        PageViewGroup(Context context, int color, int resourceId)
        {
            super(context);
            mColor = color;
            mSolidView = new SolidView(this, color);
            mSlideView = new BitmapSlideView(this, ImageUtils.getBitmapFromResource(resourceId));
            mResourceId = resourceId;

            // Only these four drawables get a tooltip; any other resource leaves mToolTipView
            // null, and the layout and animation code then skip it.
            switch (resourceId)
            {
                case R.drawable.ob_feed_new:
                    mToolTipView = new ToolTipView(this, mColor, "In the Feed you can view your content in detail.", 20);
                    break;
                case R.drawable.ob_places_new:
                    mToolTipView = new ToolTipView(this, mColor, "In Places you can find things based on where you were when it happened.", 20);
                    break;
                case R.drawable.ob_timeline_new:
                    mToolTipView = new ToolTipView(this, mColor, "Zynappp puts everything on a timeline for you to explore by date and time.", 20);
                    break;
                case R.drawable.ob_topics_new:
                    mToolTipView = new ToolTipView(this, mColor, "In this section you can experience topics we have created for you. They are based on your life and your digital content.", 20);
                    break;
                default:
                    break;
            }

            if (mToolTipView == null)
            {
                return;
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            // The backdrop is sized to the whole outer pager view, not to this page's own bounds;
            // the slide places itself through doLayout.
            mSolidView.layout(0, 0, LoadingPagerView.this.getWidth(), LoadingPagerView.this.getHeight());
            mSlideView.doLayout(getWidth(), getHeight());

            if (mStartButton != null)
            {
                float top = getHeight() - mSlideView._getBottom(), sizeban = ImageUtils.pxFromDp(40), spacer = ImageUtils.pxFromDp(10);
                if (sizeban > top - spacer) sizeban = top - spacer;
                float buttonTop = mSlideView._getBottom() + (top - sizeban) / 2;
                float buttonBottom = getHeight() - (top - sizeban) / 2;
                mStartButton.layout((int)ImageUtils.pxFromDp(100), (int)buttonTop, getWidth() - (int)ImageUtils.pxFromDp(100), (int)buttonBottom);
            }

            if (mToolTipView == null)
            {
                return;
            }

            // Centres the tooltip using the size from its last measure pass.
            int ttl = (getWidth() - mToolTipView.getMeasuredWidth()) / 2, ttt = (getHeight() - mToolTipView.getMeasuredHeight()) / 2;
            mToolTipView.layout(ttl, ttt, ttl + mToolTipView.getMeasuredWidth(), ttt + mToolTipView.getMeasuredHeight());
        }

        /**
         * t is the pager's positionOffset, from 0 to just under 1. For page 0 (the page being
         * left) the slide turns from 0 toward -45 degrees as t rises. For page 1 (the incoming
         * page) t is shifted to t-1, so its slide turns from +45 back to 0. For example, at t =
         * 0.4 the outgoing slide is at -18 degrees and the incoming one at +27.
         */
        void setPageAnimation_t(float t, int page)
        {
            if (page == 1)
            {
                t -= 1.0f;
            }


            float angle = -45f; // maxangle
            angle *= t;
            mSlideView.setRotationY(angle);

            float pos = 0f;
            // Only the places page sets its tooltip a quarter of the page height lower than the
            // others.
            if (mResourceId == R.drawable.ob_places_new) pos = 0.25f * getHeight();

            // The outgoing tooltip moves up by as much as 40dp as t grows. The incoming one has a
            // negative t, so it starts 40dp above its rest spot and comes down into place.
            if (mToolTipView != null)
            {
                if (page == 0)
                {
                    mToolTipView.setTranslationY(-t * ImageUtils.pxFromDp(40) + pos);
                }
                else
                {
                    mToolTipView.setTranslationY(t * ImageUtils.pxFromDp(40) + pos);
                }
            }

            // Within 5 degrees of facing the viewer, the shadow grows linearly up to elevation 10
            // at 0 degrees; for example, angle 2 gives (1 - 0.4) × 10 = 6. Past 5 degrees it stays
            // at a flat 0.5, which is set only when the value differs, to avoid needless redraws.
            if (Math.abs(angle) < 5)
            {
                mSlideView.setElevation((1 - (Math.abs(angle) / 5f)) * 10);
                mSlideView.invalidate();
            }
            else
            {
                if (Math.abs(angle) >= 5 && mSlideView.getElevation() != 0.5f)
                {
                    mSlideView.setElevation(0.5f);
                    mSlideView.invalidate();
                }
            }
        }

        /**
         * Frees the slide's bitmap; destroyItem calls it just before removing the page.
         */
        void recycle()
        {
            mSlideView.recycle();
        }
    }

    class OnboardingViewPager extends ViewPager
    {
        /**
         * Marks pages already reported, so each page's tracking event fires at most once per
         * pager; it is sized 20, more than the four pages.
         */
        boolean[] seenArray = new boolean[20];
        /**
         * Wall-clock time of the last touch in ms; doFrame waits 4000 ms after it before
         * auto-advancing.
         */
        long mLastInteraction;

        OnboardingViewPager(ViewGroup parent, AttributeSet attributeSet)
        {
            super(parent.getContext(), attributeSet);
            mAdapter = new CustomPagerAdapter();
            setAdapter(mAdapter);
            parent.addView(this);

            // Uses reflection on ViewPager's private fields to replace its scroller with a
            // FixedSpeedScroller that keeps the pager's own interpolator. If either field cannot
            // be found or set, the default scroller stays in place.
            try
            {
                Field sInterpolator = ViewPager.class.getDeclaredField("sInterpolator");
                sInterpolator.setAccessible(true);

                Field mScroller = ViewPager.class.getDeclaredField("mScroller");
                mScroller.setAccessible(true);

                FixedSpeedScroller scroller = new FixedSpeedScroller(getContext(), (Interpolator)sInterpolator.get(OnboardingViewPager.this));
                mScroller.set(OnboardingViewPager.this, scroller);
            }
            catch (NoSuchFieldException e)
            {
            }
            catch (IllegalArgumentException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
        }

        @Override
        protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            // Page 0 is marked as seen without an event. Later pages, in full free onboarding mode
            // only, report their position plus 3; for example, position 1 sends loadingscreen4.
            if (!seenArray[position])
            {
                if (ProviderSettingsActivity.mMode == ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING && position > 0)
                {
                    Mixpanel.trackOnboarding(getContext(), String.format("loadingscreen%d", position+3));
                }
                seenArray[position] = true;
            }
            // Pages are found by id, because instantiateItem sets each page's id to its position.
            PageViewGroup view = (PageViewGroup)findViewById(position);
            // Adding 0.5 before truncating selects whichever page covers more than half the view.
            // For example, position 1 with offset 0.6 gives (int)2.1 = 2, so dot 2 lights up.
            if ((int)(position + 0.5f + positionOffset) != mPageIndicatorView.mPosition)
            {
                mPageIndicatorView.mPosition = (int)(position + 0.5f + positionOffset);
                mPageIndicatorView.invalidate();
            }

            if (view == null)
            {
                return;
            }

            // The page at position is the one being left, and position+1 is the one coming in, if
            // it has been created.
            view.setPageAnimation_t(positionOffset, 0);
            view = (PageViewGroup)findViewById(position+1);
            if (view == null)
            {
                return;
            }

            if (position+1 < mBitmapsFree.length)
            {
                view.setPageAnimation_t(positionOffset, 1);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev)
        {
            // Records every touch, including drags, so the auto-advance in doFrame holds off while
            // the user is swiping.
            mLastInteraction = System.currentTimeMillis();
            return super.onTouchEvent(ev);
        }


        /**
         * Page count and content come from mColorsFree and mBitmapsFree, read by the same
         * position, so the two arrays must stay the same length.
         */
        class CustomPagerAdapter extends PagerAdapter
        {
            @Override
            public boolean isViewFromObject(View view, Object object)
            {
                return view == object;
            }

            @Override
            public int getCount()
            {
                return mBitmapsFree.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position)
            {
                PageViewGroup view = new PageViewGroup(container.getContext(), mColorsFree[position], mBitmapsFree[position]);
                container.addView(view);
                // onPageScrolled and doFrame look pages up by this id.
                view.setId(position);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {
                // The bitmap is recycled here, so a destroyed page is never shown again;
                // instantiateItem always builds a new page.
                PageViewGroup view = (PageViewGroup)object;
                view.recycle();
                container.removeView((View)object);
            }
        }
    }

    /**
     * Backdrop colour for each page, in the same order as mBitmapsFree.
     */
    private final int mColorsFree[] =
            {
                    0xff337691,
                    0xffd53668,
                    0xfff2b845,
                    0xff147461,
            };

    /**
     * Slide image for each page. Its length sets the page count, the number of indicator dots and
     * the highest auto-advance target.
     */
    private final int mBitmapsFree[] =
            {
                    R.drawable.ob_topics_new,
                    R.drawable.ob_feed_new,
                    R.drawable.ob_places_new,
                    R.drawable.ob_timeline_new,
            };

    public LoadingPagerView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        mAttributeSet = attributeSet;

        // The pager adds itself first, then the indicator and Skip are added, so those two draw
        // above the pages.
        mViewPager = new OnboardingViewPager(this, attributeSet);
        mViewPager.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        // Dots of radius 5dp, with separate fill and stroke colours for the selected and
        // unselected states.
        mPageIndicatorView = new PageIndicatorView(this, ImageUtils.pxFromDp(5), 0xffffffff, 0x60ffffff, 0xffa0a0a0, 0x60a0a0a0);

        mSkip = new TextView(context);
        addView(mSkip);

        mSkip.setTextSize(0, getResources().getDimensionPixelSize(R.dimen._16sdp));
        mSkip.setTextColor(0xffffffff);
        mSkip.setTypeface(ZynappStyle.FontRegular());
        mSkip.setText("Skip");
        mSkip.setLayoutParams(new LayoutParams(-2, -2));

        mSkip.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Skip hides the whole pager and stops its frame callback.
                setVisibility(View.GONE);
                Choreographer.getInstance().removeFrameCallback(LoadingPagerView.this);

                if (ProviderSettingsActivity.mMode == ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING)
                {
                    Mixpanel.trackOnboarding(getContext(), "loadingscreen7");
                }
            }
        });

        // doFrame reposts itself on every frame, until Skip or detaching from the window removes it.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // The indicator is a third of the width wide. It is laid out at the left and shifted right
        // by its own width, which centres it in the bottom 55dp.
        int indicatorWidth = getWidth() / 3;
        int indicatorBottom = (int)ImageUtils.pxFromDp(55);
        mPageIndicatorView.layout(0, getHeight() - indicatorBottom, indicatorWidth, getHeight());
        mPageIndicatorView.setTranslationX(indicatorWidth);

        // Skip is measured with no limits and placed by translation. Its centre sits at 5.2/6 of
        // the width, and its top edge sits half its height lower than 50dp above the bottom.
        mSkip.measure(0, 0);
        mSkip.layout(0, 0, mSkip.getMeasuredWidth(), mSkip.getMeasuredHeight());
        mSkip.setTranslationX(getWidth()*5.2f/6f - mSkip.getMeasuredWidth()/2);
        mSkip.setTranslationY(getHeight() - (int)ImageUtils.pxFromDp(50) + mSkip.getMeasuredHeight() / 2);
    }

    /**
     * Draws one dot per page in equal slots across its width; the dot at mPosition uses the
     * selected colours and is drawn 10% larger.
     */
    class PageIndicatorView extends View
    {
        float mRadius;
        Paint mPaint = new Paint();
        int mPosition;
        int mSelectFill, mUnselectFill, mSelectStroke, mUnselectStroke;

        PageIndicatorView(ViewGroup parent, float radius, int selectFill, int unselectFill, int selectStroke, int unselectStroke)
        {
            super(parent.getContext());

            mPaint.setColor(0xffffffff);
            mPaint.setAntiAlias(true);
            mRadius = radius;
            mSelectFill = selectFill;
            mUnselectFill = unselectFill;
            mSelectStroke = selectStroke;
            mUnselectStroke = unselectStroke;
            parent.addView(this);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            // When mPosition equals the page count, no dots are drawn.
            if (mPosition == mBitmapsFree.length)
            {
                return;
            }

            for (int i = 0; i < mBitmapsFree.length; ++i)
            {
                // Dot i sits in the middle of slot i; for example, four dots in 300px are centred
                // at 37.5, 112.5, 187.5 and 262.5.
                float x = getWidth() * ((float)i + 0.5f) / (float)mBitmapsFree.length;
                mPaint.setColor(mPosition == i ? mSelectFill : mUnselectFill);
                mPaint.setStrokeWidth(0.5f);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, getHeight() * 0.5f, mRadius * (mPosition == i ? 1.1f : 1.0f), mPaint);

                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(mPosition == i ? mSelectStroke : mUnselectStroke);
                canvas.drawCircle(x, getHeight() * 0.5f, mRadius * (mPosition == i ? 1.1f : 1.0f), mPaint);
            }
        }
    }

    /**
     * Every scroll it starts takes 1000 ms, whatever the distance, including the animated
     * setCurrentItem in doFrame.
     */
    class FixedSpeedScroller extends Scroller
    {
        private int mDuration = 1000;

        FixedSpeedScroller(Context context, Interpolator interpolator)
        {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration)
        {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy)
        {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }

    /**
     * A slide drawn from a bitmap at its own pixel size; SlideView.doLayout does all the scaling.
     */
    class BitmapSlideView extends SlideView
    {
        Paint mPaint = new Paint();
        Bitmap mBitmap;

        BitmapSlideView(ViewGroup parent, Bitmap bitmap)
        {
            super(parent);
            mBitmap = bitmap;
            mPaint.setAntiAlias(true);
            mPaint.setColor(0xff36314c);
        }

        @Override
        protected void dispatchDraw(Canvas canvas)
        {
            // fill the corners behind the bitmap
            canvas.drawRect(0f, 0f, 100f, 100f, mPaint);
            canvas.drawRect(getWidth() - 100, 0f, getWidth(), 100f, mPaint);
            canvas.drawRect(0f, getHeight() - 100, 100f, getHeight(), mPaint);
            canvas.drawRect(getWidth() - 100, getHeight() - 100, getWidth(), getHeight(), mPaint);
            canvas.drawBitmap(mBitmap, 0f, 0f, mPaint);
        }

        @Override
        void recycle()
        {
            mBitmap.recycle();
        }

        @Override
        int getContentWidth()
        {
            return mBitmap.getWidth();
        }

        @Override
        int getContentHeight()
        {
            return mBitmap.getHeight();
        }

        @Override
        public ViewOutlineProvider _getOutlineProvider()
        {
            return new ViewOutlineProvider()
            {
                @Override
                public void getOutline(View view, Outline outline)
                {
                    outline.setRect(0, 34, view.getWidth(), view.getHeight());
                }
            };
        }
    }

    /**
     * Base for slides that are laid out centred on their own origin and placed only by scale and
     * translation, so the layout box is not the on-screen box. Subclasses supply the content size,
     * the shadow outline and cleanup.
     */
    abstract class SlideView extends ViewGroup
    {
        float mScaleX;
        float mScaleY;
        float mTransX;
        float mTransY;

        SlideView(ViewGroup parent)
        {
            super(parent.getContext());
            // Starts at elevation 10; setPageAnimation_t changes it afterward as the slide turns.
            setElevation(10f);
            setOutlineProvider(_getOutlineProvider());
            parent.addView(this);
        }

        private void setScale(float scaleX, float scaleY)
        {
            setScaleX(scaleX);
            setScaleY(scaleY);
        }

        private void setTrans(float transX, float transY)
        {
            setTranslationX(transX);
            setTranslationY(transY);
        }

        void doLayout(int width, int height)
        {
            // centered on the origin, then scaled to 70% of the screen width and moved into place
            layout(-getContentWidth() / 2, -getContentHeight() / 2, getContentWidth() / 2, getContentHeight() / 2);
            // The scale uses the display width, not the width passed in. For example, a 1080px
            // display and a 540px bitmap give 1080 × 0.7 / 540 = 1.4.
            mScaleX = mScaleY = ZynappActivity.getMetrics().widthPixels * 0.7f / getContentWidth();
            setScale(mScaleX, mScaleY);
            mTransX = ZynappActivity.getMetrics().widthPixels * 0.5f;
            mTransY = height / 2;
            setTrans(mTransX, mTransY);
        }

        /**
         * The on-screen bottom edge: the laid-out bottom (half the content height) times the
         * scale, plus the vertical translation. For example, content height 800, scale 1.4 and
         * page height 1600 give 400 × 1.4 + 800 = 1360.
         */
        float _getBottom()
        {
            return getBottom() * mScaleY + mTransY;
        }

        /**
         * Left empty because the slide has no children; subclasses draw their content directly.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
        }

        abstract ViewOutlineProvider _getOutlineProvider();

        abstract int getContentHeight();

        abstract int getContentWidth();

        abstract void recycle();
    }

    /**
     * Fills its whole bounds with the page colour.
     */
    class SolidView extends View
    {
        Paint mPaint = new Paint();
        int mColor;

        SolidView(ViewGroup parent, int color)
        {
            super(parent.getContext());
            mColor = color;
            mPaint.setColor(color);
            parent.addView(this);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            canvas.drawRect(0f, 0f, getWidth(), getHeight(), mPaint);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Removing before posting leaves only one pending callback, even if one was already posted
        // from the constructor.
        Choreographer.getInstance().removeFrameCallback(this);
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        Choreographer.getInstance().removeFrameCallback(this);
        super.onDetachedFromWindow();
    }

    public void pagerStart()
    {
        // Turns on the tooltip fade and auto-advance in doFrame.
        mDoPagerStart = true;
    }

    @Override
    public void doFrame(long frameTimeNanos)
    {
        // Reposting first keeps the per-frame loop alive through every early return below.
        Choreographer.getInstance().postFrameCallback(this);

        if (mParent == null || !mDoPagerStart)
        {
            return;
        }

        long now = System.currentTimeMillis();

        PageViewGroup pageViewGroup = (PageViewGroup)findViewById(mViewPager.getCurrentItem());
        if (pageViewGroup == null)
        {
            return;
        }
        ToolTipView tooltipView = pageViewGroup.mToolTipView;
        if (tooltipView != null)
        {
            tooltipView.mFramesVisible++;
            // If the tooltip starts out transparent, it stays so for the first 90 frames this page
            // is current. After that its alpha rises by 0.015 per frame, about 67 frames to reach
            // 1. Once alpha is above zero, it keeps rising on every frame.
            if (tooltipView.getAlpha() > 0f || tooltipView.mFramesVisible > 90 && tooltipView.getAlpha() < 1f)
            {
                tooltipView.setAlpha(tooltipView.getAlpha() + 0.015f);
            }
        }

        int currentItem = mViewPager.getCurrentItem();
        // The parent's fraction is scaled by the page count and capped at the last page. For
        // example, 0.6 × 4 gives (int)2.4 = 2, and 1.0 gives 4, which is capped to 3.
        int targetItem = (int)(mParent.getFraction() * mBitmapsFree.length);
        if (targetItem > mAdapter.getCount() - 1)
        {
            targetItem = mAdapter.getCount() - 1;
        }
        // Only moves forward, so a page the user swiped ahead to is never pulled back, and only
        // after 4 seconds with no touch.
        if (currentItem < targetItem && now > mViewPager.mLastInteraction + 4000)
        {
            mViewPager.setCurrentItem(targetItem, true);
        }
    }
}
