/*
 * Draws a vertically scrolling, pinch-zoomable time ruler and animates category clusters as child
 * views placed along it. A Choreographer callback invalidates the view every frame, and
 * dispatchDraw then runs onDrawFrame. onDrawFrame applies fling momentum, picks a Period from the
 * zoom, syncs the tab bar, draws the ruler and headers, and runs the cluster layout step. Time
 * maps linearly to a content offset where one unzoomed cell is one day; screen Y is scrollY minus
 * that offset, so later times sit higher. RulerHelper must run before drawRuler and the label loop
 * because it fills the ruler_ fields and positions mCalendar, which they read and continue
 * stepping.
 */
package com.syvotia.android.client.ui.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import androidx.core.view.GestureDetectorCompat;

import com.syvotia.android.client.CustomTabLayout;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.data.TimelineData;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.ZynappStyle;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the frame callback and as the listener for both gesture detectors it creates.
 */
public class TimelineV3View extends ViewGroup implements Choreographer.FrameCallback, ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener
{

    /**
     * Must be assigned before the first layout and before any scroll, because onLayout and
     * doScrollRelative call it directly.
     */
    public TimelineV3ViewController mTimelineViewController;
    /**
     * Held true only around the tab select() calls in onDrawFrame; per the comment there, that
     * keeps the selection from resetting the zoom.
     */
    public boolean mDontSetZoomLevel; // hack!
    int mWidth;
    int mHeight;
    /**
     * Top padding of the main activity view, refreshed on each dispatchDraw. drawRect, drawText
     * and the cluster view translations add it, and getNearestCluster subtracts it from touch Y.
     */
    float yOffset;
    Canvas mCanvas;
    private Paint mPaint;

    /**
     * Shared calendar: RulerHelper positions it and onDrawRuler keeps stepping it back row by row,
     * so its state carries from one into the other.
     */
    private Calendar mCalendar;
    /**
     * Raw zone offset in seconds, set once on first layout; Calendar.ZONE_OFFSET excludes daylight
     * saving.
     */
    long zone_diff_seconds;
    /**
     * Zone offset minus one day, in milliseconds, added to timestamps before mapping. Content
     * offset 0 then lands at local midnight plus 24 hours on the epoch day, the same instant
     * RulerHelper starts mCalendar from, so ruler rows and cluster positions agree.
     */
    float display_diff_millis;

    /**
     * Width of the central ruler column, 15% of the view width; mLeft and mRight are centred
     * around it.
     */
    float mCellWidth;       // scroll - used

    /**
     * Zoom band chosen each frame in onDrawFrame; it selects the ruler row unit, the header text
     * and the TimelineData instance that supplies clusters.
     */
    public enum Period
    {
        DAY,
        MONTH,
        YEAR,
        DECADE
    }

    private Period mPeriod;

    /**
     * Clusters that currently own a child view, kept in step with mClusterViews. init replaces it
     * with a fresh set for each new view.
     */
    static public HashSet<TimelineData.Block.Cluster> mDrawClusters = new HashSet<TimelineData.Block.Cluster>();

    /**
     * Indexed by Calendar.MONTH, with January at 0.
     */
    String[] mMonthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

    /**
     * Pixel height of one day at zoom 1, set to 10% of the width in onLayout; it is also the
     * height of each header band.
     */
    float mUnzoomedCellHeight;

    /**
     * Every requested size is scaled by 1.2, so an mTextSize of 36 draws at 43.2.
     */
    void setTextSize(float size)
    {
        mPaint.setTextSize(1.2f * size);
    }

    /**
     * Scratch vector reused by the repulsion pass so that no object is allocated per pair.
     */
    Point dir = new Point(0,0);

    /**
     * Alpha is taken from the colour's top byte, so 0xc0e4e4e4 gives 192. Callers pass mColor and
     * mAlpha back into drawText.
     */
    void _setColor(int color)
    {
        mColor = color;
        mPaint.setColor(color);
        _setAlpha(color >>> 24);
    }

    /**
     * Changes only the alpha and keeps mColor's RGB; drawNumber uses it to fade labels.
     */
    void _setAlpha(int alpha)
    {
        mAlpha = alpha;
        mPaint.setAlpha(alpha);
    }

    int mColor;
    int mAlpha;

    void drawRect(float x0, float y0, float x1, float y1)
    {
        mCanvas.drawRect(x0, y0 + yOffset, x1, y1 + yOffset, mPaint);
    }

    /**
     * Colour is set before alpha, so an alpha from _setAlpha survives even though setColor also
     * replaces the paint alpha.
     */
    void drawText(String text, float x, float y, int color, int alpha)
    {
        mPaint.setColor(color);
        mPaint.setAlpha(alpha);
        mCanvas.drawText(text, x, y + yOffset, mPaint);
    }

    float measureText(String text)
    {
        return mPaint.measureText(text);
    }

    /**
     * Snapshot of scroll state: scrollY is the content offset shown at screen Y 0, and mZoom
     * scales the cell height. Copies let changeZoom and pinch handling work from a fixed starting
     * state.
     */
    class Scroll
    {
        double scrollY;
        double offsetY_old;
        float mZoom;

        Scroll()
        {

        }

        Scroll(Scroll o)
        {
            scrollY = o.scrollY;
            offsetY_old = o.offsetY_old;
            mZoom = o.mZoom;
        }
    }

    Scroll mScroll = new Scroll();

    /**
     * Makes onLayout set up the period, calendar, column and scroll position only once; later
     * layouts only refresh sizes.
     */
    boolean mFirstLayout = true;
    /**
     * Fling momentum in pixels per frame. onFling sets it, onDown clears it and onDrawFrame decays
     * it.
     */
    float averageSpeed;

    class Point
    {
        float x;
        float y;

        Point(float x, float y)
        {
            this.x = x;
            this.y = y;
        }
    }

    static float distance(float x0, float y0, float x1, float y1)
    {
        return (float) Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
    }

    /**
     * Squared distance, which lets the repulsion pass reject pairs that do not overlap without
     * taking a square root.
     */
    static float distance2(float x0, float y0, float x1, float y1)
    {
        return (x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1);
    }

    /**
     * Unit vector from the first point to the second; coincident points divide 0 by 0 and give NaN
     * components.
     */
    void direction(Point dir, float x0, float y0, float x1, float y1)
    {
        float l = distance(x0, y0, x1, y1);
        dir.x = (x1 - x0) / l;
        dir.y = (y1 - y0) / l;
    }

    /**
     * Takes a length that is already computed, saving a square root; the caller handles the NaN
     * that a zero length produces.
     */
    void direction(Point dir, float x0, float y0, float x1, float y1, float l)
    {
        dir.x = (x1 - x0) / l;
        dir.y = (y1 - y0) / l;
    }

    /**
     * Pixel height of one ruler row (an hour, day, month or year depending on the period); set by
     * RulerHelper.
     */
    double ruler_cellHeight;    //used, set in ruler helper

    public TimelineV3View(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);

        init();
    }

    public TimelineV3View(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Shared by both constructors. It calls TimelineData.reset() and replaces the static cluster
     * set on every construction, so clusters from an earlier view are not drawn here.
     */
    private void init()
    {
        mPaint = new Paint();
        mPaint.setTypeface(ZynappStyle.FontRegular());
        mPaint.setAntiAlias(true);
        mPaint.setSubpixelText(true);
        mDrawClusters = new HashSet<TimelineData.Block.Cluster>();
        mClusterViews = new HashMap<TimelineData.Block.Cluster, ClusterView>();
        TimelineData.reset();
        mScaleDetector = new ScaleGestureDetector(getContext(), this);
        mDetector = new GestureDetectorCompat(getContext(), this);
    }

    /**
     * Reposts itself before invalidating, so the single callback posted in onAttachedToWindow
     * keeps the view redrawing every frame until onDetachedFromWindow removes it.
     */
    @Override
    public void doFrame(long frameTimeNanos)
    {
        Choreographer.getInstance().postFrameCallback(this);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        Choreographer.getInstance().postFrameCallback(this);

    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        Choreographer.getInstance().removeFrameCallback(this);
    }
    /**
     * super.dispatchDraw draws the cluster views first, so the ruler and headers that onDrawFrame
     * paints afterwards cover them where they overlap. The positions computed in onDrawFrame reach
     * the views after they are drawn and show on the next frame.
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Remember the current filter if it has changed
        String newFilter = PQFViewController.filterHandler.queryFilter().toString();
        // getBlock uses TimelineData.mFilter as its key, so after a filter change later frames
        // fetch blocks for the new filter.
        if(!newFilter.equals(TimelineData.mFilter))
        {
            TimelineData.mFilter = newFilter;
        }

        mCanvas = canvas;
        yOffset = PQFActivity.getInstance().mMainViewTopPadding;
        super.dispatchDraw(canvas);
        onDrawFrame();
    }

    /**
     * Momentum is applied before the period is chosen. The ruler goes over the gray column, and
     * clusters come last so they use the ruler_granularity that RulerHelper has just computed.
     */
    public void onDrawFrame()
    {
        mScroll.offsetY_old = mScroll.scrollY;
        // Momentum continues while it exceeds one pixel per frame and loses 5% each frame. A fling
        // of 2000 px/s gives 20 px per frame and stops after about 59 frames, when 20 × 0.95^n
        // drops below 1.
        if (averageSpeed * averageSpeed > 1)
            doScrollRelative(averageSpeed);
        averageSpeed *= 0.95f;

        // Bands use zoom relative to the unzoomed height: above 2 is DAY, above 1/30 MONTH, above
        // 1/365 YEAR, otherwise DECADE. ruler_multiplier is hours per row: 1, 24, 730.485
        // (365.2425 × 24 / 12) and 8765.82 (365.2425 × 24).
        float chz = (float)getCellHeight(mScroll.mZoom);
        float chu = mUnzoomedCellHeight;

        Period oldPeriod = mPeriod;
        if (chz > 2.0f * chu) {
            mPeriod = Period.DAY;
            ruler_multiplier = 1.0f;
        } else if (chz > (1.0f / 30.0f) * chu) {
            mPeriod = Period.MONTH;
            ruler_multiplier = 24.0f;
        } else if (chz > (1.0f / 365.0f) * chu) {
            mPeriod = Period.YEAR;
            ruler_multiplier = 365.0f * 2.0f + 0.485f;
        } else {
            mPeriod = Period.DECADE;
            ruler_multiplier = 8760.0f + 5.82f;
        }

        // Update tab selection when user drags
        // ...this could be done more elegantly using events
        if(oldPeriod != mPeriod)
        {
            // Tab indices run from DECADE at 0 to DAY at 3.
            CustomTabLayout tabLayout = (CustomTabLayout)PQFActivity.getInstance().findViewById(R.id.submenu_tabs);
            mDontSetZoomLevel = true; // calling select() sets zoom level of the scroller, which cancels our own changes
            switch(mPeriod)
            {
                case DECADE: tabLayout.getTabAt(0).select(); break;
                case YEAR: tabLayout.getTabAt(1).select(); break;
                case MONTH: tabLayout.getTabAt(2).select(); break;
                case DAY: tabLayout.getTabAt(3).select(); break;
            }
            mDontSetZoomLevel = false;
        }

        _setColor(0xffc0c0c0);
        drawRect(mLeft, 0, mRight, mHeight);

        onDrawRuler();

        // Clusters are only processed once Presley.mInstance exists.
        if(Presley.mInstance != null)
        {
            onDrawClusters();
        }
    }

    /**
     * Pixel height of one day at the given zoom, never below 0.02, so the time and ruler divisions
     * never divide by zero. At width 1000, zoom 1 gives 100 and zoom 0.0001 gives 0.02.
     */
    double getCellHeight(float zoom)
    {
        double cellHeight = mUnzoomedCellHeight * zoom;
        if (cellHeight <= 0.02f)
            cellHeight = 0.02f;
        return cellHeight;
    }

    /**
     * Builds {"operation":"inCategories","categories":[name]} from the lower-cased enum name, and
     * returns an empty object if JSON building throws.
     */
    public JSONObject getCategoryFilter(ZynappStyle.Category category)
    {
        try
        {
            HashSet<String> temp = new HashSet<String>();
            temp.add(category.name().toLowerCase());
            JSONObject categoryFilter = new JSONObject();
            categoryFilter.put("operation", "inCategories");
            categoryFilter.put("categories", new JSONArray(temp));
            return categoryFilter;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Pairs the cluster's time range, in seconds with the end made inclusive by subtracting one
     * second, with its category filter. A null cluster gives null, which the tap handlers read as
     * "no cluster hit".
     */
    private JSONObject[] getDrillDownFilter(TimelineData.Block.Cluster cluster)
    {
        if (cluster == null)
            return null;

        JSONObject periodFilter = TimelineV3ViewController.getPeriodFilter(cluster.mStartTimeMillis / 1000, cluster.getFilterEndTimeMillis() / 1000 - 1);
        JSONObject categoryFilter = getCategoryFilter(cluster.mCategory);

        return new JSONObject[]{periodFilter, categoryFilter};
    }

    /**
     * The controller is asked first and only a zero answer moves the timeline. Either way, the
     * controller is told of every non-zero offset with its sign flipped.
     */
    protected void doScrollRelative(float offset)
    {
        int headerChange = mTimelineViewController.wouldScroll(offset);
        if (headerChange == 0)
        {
            mScroll.scrollY += offset;
        }

        if (offset != 0)
        {
            mTimelineViewController.onViewScrolled(-offset);
        }
    }

    float mTextSize;
    float mTextHeight;
    float mLeft;
    float mRight;

    /**
     * Sizes follow from the width. At 1000 px, text is 36, text height 28.8, the day cell 100, and
     * the column is 150 wide, from 425 to 575. An unchanged layout returns early and keeps them.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (!changed)
        {
            return;
        }

        mWidth = getWidth();
        mTextSize = 0.036f * (float) mWidth;        //we should just store this float in the text size
        mTextHeight = 0.8f * mTextSize;
        mUnzoomedCellHeight = 0.1f * (float) mWidth;

        mHeight = getHeight();

        if (mFirstLayout)
        {
            mPeriod = Period.MONTH;

            mCalendar = Calendar.getInstance();
            zone_diff_seconds = mCalendar.get(Calendar.ZONE_OFFSET) / 1000;
            display_diff_millis = (zone_diff_seconds - 86400L) * 1000;

            mCellWidth = 0.15f * (float) mWidth;
            mLeft = (mWidth - mCellWidth) * 0.5f;
            mRight = (mWidth + mCellWidth) * 0.5f;
            mScroll.mZoom = 1.0f;
            long UnixTimeMillis = mCalendar.getTimeInMillis();
            mCalendar.setTimeInMillis(-1000 * zone_diff_seconds);
            mCalendar.add(Calendar.HOUR_OF_DAY, 24);
            // Puts the current time at screen Y 0, the top edge, because screen Y is scrollY minus
            // that time's offset.
            mScroll.scrollY = mScroll.offsetY_old = getOffsetYFromUnixTimeStampMillis(UnixTimeMillis);
            mFirstLayout = false;
            mTimelineViewController.trySetAutoRange();
        }
    }

    /**
     * Linear map from time to a pixel offset, one cell per day: at a cell height of 100, twelve
     * hours after the reference instant is 50.
     */
    double getOffsetYFromUnixTimeStampMillis(long UnixTimeMillis)
    {
        return getCellHeight(mScroll.mZoom) * (UnixTimeMillis + (double) display_diff_millis) / (3600 * 1000 * 24);
    }

    /**
     * Later times have larger offsets and so smaller screen Y, which puts the future above the
     * past.
     */
    public double getScreenYFromUnixTimeStampMillis(long UnixTimeMillis)
    {
        return  mScroll.scrollY - getOffsetYFromUnixTimeStampMillis(UnixTimeMillis);
    }

    long getUnixTimeStampMillisFromOffsetY(double offsetY)
    {
        return (long) (offsetY * 3600 * 24 * 1000 / getCellHeight(mScroll.mZoom) - display_diff_millis);
    }

    long getUnixTimeStampMillisFromScreenY(double screenY)
    {
        return  getUnixTimeStampMillisFromOffsetY(mScroll.scrollY - screenY);
    }

    /**
     * Screen Y 0 holds the latest visible time and mHeight the earliest.
     */
    public long getUnixTimeSecondsTopOfScreen()
    {
        return  getUnixTimeStampMillisFromScreenY(0) / 1000;
    }

    public long getUnixTimeSecondsBottomOfScreen()
    {
        return getUnixTimeStampMillisFromScreenY(mHeight)/ 1000;
    }

    float ruler_multiplier; //used, see render
    int ruler_granularity;  //used, helper output
    float ruler_fraction;   //used, helper output
    float ruler_remainder;   //used
    int ruler_offset;       //used
    float ruler_cellHeightUnzoomed;     //used for rulerline height, determined before render
    float ruler_cellWidth;              //used for rulerline width
    Scroll ruler_mScroll;             //used for getting scrolling data

    /**
     * Fills the ruler_ fields from a scroll state and sets mCalendar one row above the top ruler
     * row. drawRuler, drawNumber and the label loop in onDrawRuler read these fields.
     */
    void RulerHelper(Scroll scroll)
    {
        ruler_granularity = 0;
        ruler_fraction = 0;
        ruler_remainder = 0;
        ruler_offset = 0;
        ruler_cellHeightUnzoomed = 0;
        ruler_cellHeight = 0;
        ruler_cellWidth = 0;

        ruler_mScroll = scroll;
        ruler_cellWidth = 0.05f * (float) mWidth;

        ruler_cellHeightUnzoomed = mUnzoomedCellHeight;

        // Row height is the cell height times hours per row, divided by 24. For MONTH at zoom 1
        // and width 1000 that is 24 × 100 / 24 = 100; for DAY at zoom 4 it is 400 / 24 ≈ 16.7.
        ruler_cellHeight = ruler_multiplier * getCellHeight(ruler_mScroll.mZoom) / 24.0;
        ruler_remainder = 0;
        ruler_offset = 0;
        // ruler_offset counts rows from content offset 0, and ruler_remainder is scrollY minus
        // offset × row height, between minus one row and zero. scrollY 250 with row 100 gives
        // offset 3 and remainder -50; scrollY -250 gives offset -2 and remainder -50.
        if (ruler_mScroll.scrollY > 0)
        {
            ruler_offset = (int)(ruler_mScroll.scrollY / ruler_cellHeight) + 1;
            ruler_remainder = (float) (ruler_mScroll.scrollY - ruler_cellHeight * (float) Math.floor(ruler_mScroll.scrollY / ruler_cellHeight) - ruler_cellHeight);
        } else if (ruler_mScroll.scrollY < 0)
        {
            ruler_offset = (int)(ruler_mScroll.scrollY / ruler_cellHeight);
            ruler_remainder = (float) (ruler_mScroll.scrollY + ruler_cellHeight * (float) Math.floor(-ruler_mScroll.scrollY / ruler_cellHeight));
        }

        // Starts from the instant at content offset 0 and advances by whole hours for ruler_offset
        // rows; with a fractional multiplier, the product is truncated.
        mCalendar.setTimeInMillis(-1000 * zone_diff_seconds);
        mCalendar.add(Calendar.HOUR_OF_DAY, (int)(ruler_offset * ruler_multiplier) + 24);

        // Granularity is a power of two from log2(4 × tick width / row height). At width 1000 the
        // tick width is 50: row 25 gives scale 3, granularity 8 and fraction 1; row 60 gives scale
        // ≈ 1.74, granularity 2 and fraction ≈ 0.26.
        float scale = (float) Math.log((float) (4 * ruler_cellWidth / ruler_cellHeight)) / (float) Math.log(2);
        ruler_granularity = (int) Math.pow(2, Math.floor(scale));
        ruler_fraction = 1 - (float) (scale - Math.floor(scale));
        // Covers scales below 1, such as rows taller than 100 px at width 1000; every row is then
        // labelled in full, so the fraction is cleared.
        if (ruler_granularity < 2)
        {
            ruler_granularity = 1;
            ruler_fraction = 0;
        }

        // The date before the label loop steps back; it is used for the pinned top header.
        ruler_startDay = mCalendar.get(Calendar.DAY_OF_MONTH);
        ruler_startMonth = mCalendar.get(Calendar.MONTH);
        ruler_startYear = mCalendar.get(Calendar.YEAR);
    }
    /**
     * Walks half-row steps from ruler_remainder, with offset2 as the half-row index. Where g +
     * offset2 is a multiple of 2g it draws two edge ticks whose length grows as ruler_fraction
     * falls; where g/2 + offset2 is a multiple of g it draws a centre tick that fills the gap. A
     * negative remainder still compares to 0 correctly.
     */
    void drawRuler()
    {
        _setColor(0xffffffff);
        int offset2 = ruler_offset * 2;
        for (float y = ruler_remainder; y < mHeight; y += ruler_cellHeight * 0.5)
        {
            offset2--;
            if ((ruler_granularity + offset2) % (ruler_granularity * 2) == 0)
            {
                drawRect(mLeft, y - 2, mLeft + (mRight - mLeft) * (1 - ruler_fraction) * 0.5f, y + 2);
                drawRect(mRight - (mRight - mLeft) * (1 - ruler_fraction) * 0.5f, y - 2, mRight, y + 2);
            } else if ((ruler_granularity / 2 + offset2) % (ruler_granularity) == 0)
            {
                drawRect(mLeft + (mRight - mLeft) * (1 - ruler_fraction) * 0.5f, y - 2, mRight - (mRight - mLeft) * (1 - ruler_fraction) * 0.5f, y + 2);
            }
        }
    }

    int ruler_startDay;         //used, helper output
    int ruler_startMonth;       //used, helper output
    int ruler_startYear;        //used, helper output

    /**
     * Expects onDrawRuler to have already decremented ruler_offset for this row. Multiples of the
     * granularity get a full label; odd multiples of half of it get a label scaled and faded by
     * ruler_fraction. With granularity 1 every row takes the first branch, so the modulus by
     * granularity >> 1, which is zero, is never evaluated.
     */
    void drawNumber(float y, String text)
    {
        _setColor(0xffffffff);
        if (ruler_offset % ruler_granularity == 0)
        {
            setTextSize(mTextSize);
            // The baseline sits at the row bottom minus half the space the text leaves free, which
            // centres the label in the row.
            drawText(text, (mWidth - measureText(text)) * 0.5f, (float) (y + ruler_cellHeight - (ruler_cellHeight - 1 - mTextHeight) * 0.5), mColor, mAlpha);
        } else if (ruler_offset % (ruler_granularity >> 1) == 0)
        {
            _setAlpha((int) (ruler_fraction * 255.0f));
            // Above a fraction of 0.5 the centring uses the scaled text height; below it, a fixed
            // half height is used.
            if (ruler_fraction > 0.5f)
            {
                setTextSize(mTextSize * ruler_fraction);
                drawText(text, (mWidth - measureText(text)) * 0.5f, (float) (y + ruler_cellHeight - (ruler_cellHeight - 1 - mTextHeight * ruler_fraction) * 0.5), mColor, mAlpha);
            } else
            {
                setTextSize(mTextSize * ruler_fraction);
                drawText(text, (mWidth - measureText(text)) * 0.5f, (float) (y + ruler_cellHeight - (ruler_cellHeight - 1 - mTextHeight * 0.5f) * 0.5), mColor, mAlpha);
            }
        }
    }

    /**
     * Draws a translucent band one unzoomed cell tall on both sides of the column and writes the
     * period label left-aligned. DECADE rounds the year down, so 2019 shows as "2010s".
     */
    void drawHeader(float y, int day, int month, int year)
    {
        _setColor(0xc0e4e4e4);
        drawRect(0, y + 2, mLeft - 1, ruler_cellHeightUnzoomed + y - 2);
        drawRect(mRight + 1, y + 2, mWidth, ruler_cellHeightUnzoomed + y - 2);

        _setColor(0xff36314c);
        setTextSize(mTextSize);

        switch (mPeriod)
        {
            case DECADE:
                drawText(String.format("%ds", year / 10 * 10), mTextHeight * 0.5f, ruler_cellHeightUnzoomed + y - (ruler_cellHeightUnzoomed - 1 - mTextHeight) * 0.5f, mColor, mAlpha);
                break;
            case YEAR:
                drawText(String.format("%d", year), mTextHeight * 0.5f, ruler_cellHeightUnzoomed + y - (ruler_cellHeightUnzoomed - 1 - mTextHeight) * 0.5f, mColor, mAlpha);
                break;
            case MONTH:
                drawText(String.format("%s %d", mMonthNames[month], year), mTextHeight * 0.5f, ruler_cellHeightUnzoomed + y - (ruler_cellHeightUnzoomed - 1 - mTextHeight) * 0.5f, mColor, mAlpha);
                break;
            case DAY:
                drawText(String.format("%d %s %d", day, mMonthNames[month], year), mTextHeight * 0.5f, ruler_cellHeightUnzoomed + y - (ruler_cellHeightUnzoomed - 1 - mTextHeight) * 0.5f, mColor, mAlpha);
                break;
        }
    }

    /**
     * Each row steps ruler_offset and the calendar back one row before labelling, so labels get
     * earlier going down. A header goes on the row holding the last unit of each enclosing period
     * (a year ending in 9, December, the month's last day, hour 23), which is that period's top
     * row, clamped to Y 0 when it is partly above the screen.
     */
    void onDrawRuler()
    {
        RulerHelper(mScroll);
        drawRuler();

        // Tracks the highest header drawn this frame, starting at the bottom edge.
        float minHeaderY = mHeight;
        float headerY;
        for (float y = ruler_remainder; y < mHeight; y += ruler_cellHeight)
        {
            ruler_offset--;
            mCalendar.add(Calendar.HOUR_OF_DAY, -(int) ruler_multiplier);

            switch (mPeriod)
            {
                case DECADE:
                    drawNumber(y, String.format("%d", mCalendar.get(Calendar.YEAR)));
                    if ((9 == mCalendar.get(Calendar.YEAR) % 10))
                    {
                        headerY = (y < 0) ? 0 : y;
                        if (headerY < minHeaderY)
                            minHeaderY = headerY;
                        drawHeader(headerY, mCalendar.get(Calendar.DATE), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.YEAR));
                    }
                    break;
                case YEAR:
                    drawNumber(y, String.format("%s", mMonthNames[mCalendar.get(Calendar.MONTH)]));
                    if (Calendar.DECEMBER == mCalendar.get(Calendar.MONTH))
                    {
                        headerY = (y < 0) ? 0 : y;
                        if (headerY < minHeaderY)
                            minHeaderY = headerY;
                        drawHeader(headerY, mCalendar.get(Calendar.DATE), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.YEAR));
                    }
                    break;
                case MONTH:
                    drawNumber(y, String.format("%d", mCalendar.get(Calendar.DAY_OF_MONTH)));
                    if (mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) == mCalendar.get(Calendar.DAY_OF_MONTH))
                    {
                        headerY = (y < 0) ? 0 : y;
                        if (headerY < minHeaderY)
                            minHeaderY = headerY;
                        drawHeader(headerY, mCalendar.get(Calendar.DATE), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.YEAR));
                    }
                    break;
                case DAY:
                    drawNumber(y, String.format("%02d:00", mCalendar.get(Calendar.HOUR_OF_DAY)));
                    if (23 == mCalendar.get(Calendar.HOUR_OF_DAY))
                    {
                        headerY = (y < 0) ? 0 : y;
                        if (headerY < minHeaderY)
                            minHeaderY = headerY;
                        drawHeader(headerY, mCalendar.get(Calendar.DATE), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.YEAR));
                    }
                    break;
            }
        }
        // The pinned header stays at 0 unless another header lies within one band of the top; then
        // it is pushed up to sit just above it. With a band of 100 and the next header at 40, it
        // is drawn at -60.
        if (minHeaderY > ruler_cellHeightUnzoomed)
        {
            minHeaderY = 0;
        } else
        {
            minHeaderY = minHeaderY - ruler_cellHeightUnzoomed;
        }
        drawHeader(minHeaderY, ruler_startDay, ruler_startMonth, ruler_startYear);
    }

    int _circleIndex;

    /**
     * Each frame this marks every cluster in the visible window, padded by 1/8 of the height above
     * and below, with the current time. It gives each newly visible cluster a view, handing over
     * an existing one where a drawn cluster matches. It then applies springs, repulsion and
     * damping, and shrinks and removes clusters not seen this frame.
     */
    void onDrawClusters()
    {
        _circleIndex = 0;
        // Clusters come from the TimelineData instance for the current period.
        TimelineData td = TimelineData.getInstance(mPeriod);

        if(td == null)
        {
            return; // Timeline data hasn't initialized yet
        }

        long now = System.currentTimeMillis();

        // The end is the later time, above the screen, and the start the earlier, below it; the
        // padding lets clusters appear before they scroll into view.
        long endTimeMillis = getUnixTimeStampMillisFromScreenY(-mHeight * 0.125f);
        long startTimeMillis = getUnixTimeStampMillisFromScreenY(mHeight *  1.125f);

        long time=startTimeMillis;

        // Loop through all visible blocks giving clusters a chance to be rendered/inserted into mDrawClusters
        while(true) // hack
        {
            // time moves to the block's end before any check, so the continue below still advances
            // to the next block. The loop ends once a block starts after the window.
            TimelineData.Block block = td.getBlock(TimelineData.mFilter,time);
            time = block.mEndTimeMillis;

            // Block starts beyond the visible range
            if(block.mBlockStartTimeMillis > endTimeMillis)
                break;

            if(block.mClusters == null) // This block has no data
                continue;

            for (int i = 0; i < block.mClusters.length; i++)
            {
                TimelineData.Block.Cluster cluster = block.mClusters[i];

                // The index divided by the category count gives a group number, and only groups at
                // multiples of ruler_granularity pass. With 5 categories and granularity 4,
                // indices 0–4 and 20–24 pass and 5–19 are skipped.
                if (i / ZynappStyle.Category.values().length % ruler_granularity != 0)
                    continue;

                if(cluster.getCount(ruler_granularity) == 0) // This cluster is empty
                    continue;

                if (cluster.getDisplayTimeMillis() < startTimeMillis || cluster.getDisplayTimeMillis() > endTimeMillis) // Outside screen
                    continue;

                // Marks the cluster as seen this frame; clusters not marked shrink and are removed
                // below.
                cluster.mTouch = now;

                if (!mDrawClusters.contains(cluster)) {

                    // Try to find a cluster that is similar
                    boolean found = false;

                    // Try to "reuse" a nearby clusters instead of adding a new one
                    if (cluster.x == 0)
                        cluster.x = 0 + (float) Math.random() * mWidth;
                    // A new cluster starts at radius 5 at its time's screen Y, with a random x if
                    // it has none, so it grows in from small.
                    cluster.y = (float)getScreenYFromUnixTimeStampMillis(cluster.getDisplayTimeAccurateMillis(ruler_granularity));
                    cluster.r = 5;
                    cluster.vx = 0;
                    cluster.vy = 0;
                    cluster.mGranularity = ruler_granularity;


                    // Looks for a drawn cluster of the same category whose view can pass to this
                    // one, so a replacement keeps the position and radius instead of popping. Each
                    // match changes mDrawClusters and then breaks at once, so the for-each never
                    // resumes over the changed set.
                    for (TimelineData.Block.Cluster cluster_old : mDrawClusters) {

                        // Not the same category? Give up!
                        if(cluster_old.mCategory != cluster.mCategory)
                            continue;

                        // Are the clusters from different periods, now.. in this case a daycluster vs a monthcluster
                        if(cluster_old.getPeriod() != cluster.getPeriod())
                        {
                            // Is the old cluster the more specific one?
                            if (cluster_old.getPeriod().ordinal() < cluster.getPeriod().ordinal())
                            {
                                // Did a daycluster grow into/become a monthcluster?
                                long c1_displaytime = cluster_old.getDisplayTimeMillis();
                                // The old cluster has the lower period ordinal. It matches when
                                // its display time lies within the new cluster's start and end,
                                // and both report the same count at their own granularities.
                                long c0_starttime = cluster.mStartTimeMillis;
                                long c0_endtime = cluster.getEndTimeMillis();

                                // Is the old cluster outside the new cluster's time range?
                                if (c1_displaytime < c0_starttime || c1_displaytime > c0_endtime)
                                    continue;

                                // Do the clusters have the same count?
                                if (cluster_old.getCount(cluster_old.mGranularity) != cluster.getCount(cluster.mGranularity))
                                    continue;

                                cluster.x = cluster_old.x;
                                cluster.y = cluster_old.y;
                                cluster.r = cluster_old.r;
                                cluster.mCachedDisplayTime = cluster_old.mCachedDisplayTime; // Don't invalidate :)
                                found = true;
                                mDrawClusters.remove(cluster_old);
                                ClusterView clusterView = mClusterViews.get(cluster_old);
                                mClusterViews.remove(cluster_old);
                                clusterView.bind(cluster);
                                mDrawClusters.add(cluster);
                                mClusterViews.put(cluster, clusterView);
                                break;
                            }
                            else //more specific cluster than that of old cluster
                            {
                                // The reverse case: the new cluster's display time must lie inside
                                // the old cluster's range, again with equal counts.
                                if (cluster.getDisplayTimeMillis() < cluster_old.mStartTimeMillis) continue;
                                if (cluster.getDisplayTimeMillis() > cluster_old.getEndTimeMillis()) continue;
                                if (cluster_old.getCount(cluster_old.mGranularity) != cluster.getCount(cluster.mGranularity)) continue;
                                cluster.x = cluster_old.x;
                                cluster.y = cluster_old.y;
                                cluster.r = cluster_old.r;
                                found = true;
                                mDrawClusters.remove(cluster_old);
                                ClusterView clusterView = mClusterViews.get(cluster_old);
                                mClusterViews.remove(cluster_old);
                                clusterView.bind(cluster);
                                mDrawClusters.add(cluster);
                                mClusterViews.put(cluster, clusterView);
                                break;

                            }
                        }
                        else
                        {
                            // The old cluster is from the same block as the new candidate?
                            if (cluster_old.getBlockStartTime() != cluster.getBlockStartTime() ) continue;

                            // Does the old cluster have the same granularity as the current one? (ie. number of hours per cluster)
                            if (cluster_old.mGranularity == cluster.mGranularity) continue;

                            // Same period and block but a different granularity: both slots are
                            // divided by the larger granularity. With granularities 2 and 4, slots
                            // 5 and 4 both give 1 and match if their counts agree.
                            int doNewGranularity = cluster.mGranularity > cluster_old.mGranularity ? cluster.mGranularity : cluster_old.mGranularity;
                            int c0_slot = cluster.mSlot / doNewGranularity;
                            int c1_slot = cluster_old.mSlot / doNewGranularity;

                            if ((c0_slot != c1_slot) || cluster_old.getCount(cluster_old.mGranularity) != cluster.getCount(cluster.mGranularity)) continue;
                            cluster.x = cluster_old.x;
                            cluster.y = cluster_old.y;
                            cluster.r = cluster_old.r;
                            found = true;
                            mDrawClusters.remove(cluster_old);
                            ClusterView clusterView = mClusterViews.get(cluster_old);
                            mClusterViews.remove(cluster_old);
                            clusterView.bind(cluster);
                            mDrawClusters.add(cluster);
                            mClusterViews.put(cluster, clusterView);
                            break;
                        }

                    }

                    // With no match, a new ClusterView becomes a child and is mapped to the
                    // cluster.
                    if(!found)
                    {
                        mDrawClusters.add(cluster);
                        ClusterView clusterView = new ClusterView(getContext());
                        clusterView.bind(cluster);
                        addView(clusterView);
                        mClusterViews.put(cluster, clusterView);
                    }
                } else {
                    // For a cluster already drawn, the granularity follows the ruler and the view
                    // is invalidated so it redraws with the new value.
                    if(cluster.mGranularity != ruler_granularity)
                    {
                        cluster.mGranularity = ruler_granularity;
                        ClusterView clusterView = mClusterViews.get(cluster);
                        if(clusterView != null)
                            clusterView.invalidate();
                    }
                 }
                    cluster.mTouch = now;
                }
            }


        // Spring forces: a vertical pull of 8% of the gap to the cluster's time position, and a
        // weaker 0.8% horizontal pull to a quarter or three quarters of the width, whichever half
        // the cluster is in.
        for (TimelineData.Block.Cluster c1 : mDrawClusters) {
            float y = (float)getScreenYFromUnixTimeStampMillis(c1.getDisplayTimeAccurateMillis(c1.mGranularity));
            c1.vy += 0.08f * (y - c1.y);

            float x;
            if (c1.x < mWidth * 0.5f) x = mWidth * 0.25f; else x = mWidth * 0.75f;
            c1.vx += 0.008f * (x - c1.x);
        }

        // Repulsion between clusters seen this frame. Breaking at c1 == c2 visits each unordered
        // pair once, because the unmodified set iterates in the same order both times.
        for (TimelineData.Block.Cluster c1 : mDrawClusters) {
            if (c1.mTouch != now) continue;
            for (TimelineData.Block.Cluster c2 : mDrawClusters) {
                if(c1 == c2)
                    break;

                if (c2.mTouch != now) continue;

                float distance_between_centers2 = distance2(c1.x, c1.y, c2.x, c2.y);
                // Overlap test with a 2 px gap, done on squares so that distant pairs skip the
                // root.
                float distance_from_radii2 = distance_between_centers2 - (c1.r + c2.r + 2) * (c1.r + c2.r + 2);
                if (distance_from_radii2 > 0) continue;

                float distance_between_centers = (float)Math.sqrt(distance_between_centers2);
                float distance_from_radii = distance_between_centers - (c1.r + c2.r + 2);
                if (distance_from_radii > 0) distance_from_radii = 0;

                // The force is 0.32 per pixel of overlap, capped at 5.12, reached at 16 px of
                // overlap. Radii 20 and 20 with centres 30 apart overlap by 12, giving -3.84,
                // which pushes the two apart along the line between them.
                float f_repulse = distance_from_radii * 0.32f;
                if (f_repulse < -5.12f) f_repulse = -5.12f;
                direction(dir, c1.x, c1.y, c2.x, c2.y, distance_between_centers);
                // Coincident centres give 0/0, so a fixed sideways direction separates them
                // instead.
                if (Float.isNaN(dir.x) || Float.isNaN(dir.y))
                {
                    dir.x = 0.1f;
                    dir.y = 0;
                }
                c1.vx += dir.x * f_repulse;
                c1.vy += dir.y * f_repulse;
                c2.vx -= dir.x * f_repulse;
                c2.vy -= dir.y * f_repulse;
            }
        }

        // Moves each cluster by its velocity, keeps 40% of that velocity, and copies the position
        // and radius to its view. Removal goes through the iterator because changing the set
        // inside a for-each would throw.
        Iterator<TimelineData.Block.Cluster> iterator = mDrawClusters.iterator();
        while(iterator.hasNext()) {
            TimelineData.Block.Cluster c1 = iterator.next();
            c1.x += c1.vx;
            c1.y += c1.vy;
            c1.vx *= 0.4f;
            c1.vy *= 0.4f;

            ClusterView clusterView = mClusterViews.get(c1);
            // The translation subtracts 32 and the scale is r / 32, treating 32 as the view's
            // unscaled radius around its centre pivot; Y also gets yOffset, like drawRect.
            clusterView.setTranslationX(c1.x-32);
            clusterView.setTranslationY(c1.y-32 + yOffset);
            clusterView.setScaleX(c1.r/32f);
            clusterView.setScaleY(c1.r/32f);

            // Clusters not seen this frame shrink by 3 per frame and are detached at radius 5 or
            // less, the radius new clusters start at.
            if (c1.mTouch != now) {
                c1.r -= 3;

                // Cluster is now "invisible" and should be removed
                if(c1.r <= 5)
                {
                    iterator.remove();
                    removeView(clusterView);
                    mClusterViews.remove(c1);
                }

                continue;
            }

            // Grow or shrink towards the target radius for a slight fade in/fade out effect.
            float targetRadius = c1.getTargetRadius(mWidth);
            boolean increase = c1.r < targetRadius - 1;
            boolean reduce = c1.r > targetRadius + 1;

            if(reduce)
            {
                c1.r -= 2;
            }
            else if(increase)
            {
                c1.r += 2;
            }
        }
    }

    /**
     * Keeps the time at the vertical centre fixed on screen by rescaling the centre's offset by
     * the new over the old cell height. scrollY 1000, centre 400 and cell height 100 to 200 give
     * 600 × 2 + 400 = 1600. It works on a copy and swaps in the whole copy.
     */
    public void changeZoom(float newZoom)
    {
        Scroll scroll = new Scroll(mScroll);
        double scale = getCellHeight(scroll.mZoom);
        float center = mHeight * 0.5f;
        scroll.mZoom = newZoom;
        double scale2 = getCellHeight(scroll.mZoom);
        scroll.scrollY = scroll.offsetY_old = (scroll.scrollY - center) / scale * scale2 + center;
        mScroll = scroll;
    }

    private GestureDetectorCompat mDetector;
    private ScaleGestureDetector mScaleDetector;

    /**
     * The scale detector sees every event, but the gesture detector is skipped during a pinch so a
     * zoom does not also scroll. The event is always consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        mScaleDetector.onTouchEvent(event);
        if(!mScaleDetector.isInProgress())
            mDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        // Zoom is relative to the pinch start, not to the last event: from zoom 1 at span 200, a
        // span of 300 gives 1.5.
        changeZoom(mScrollAtZoomBegin.mZoom * detector.getCurrentSpan() / mSpanAtZoomBegin);
        return true;
    }

    Scroll mScrollAtZoomBegin;
    float mSpanAtZoomBegin;

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        mScrollAtZoomBegin = new Scroll(mScroll);
        mSpanAtZoomBegin = detector.getCurrentSpan();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
    }

    /**
     * Touching down stops fling momentum.
     */
    @Override
    public boolean onDown(MotionEvent e)
    {
        averageSpeed = 0;
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        // A tap near a drawn cluster opens its drill-down and records an analytics event; a tap
        // elsewhere does nothing.
        JSONObject[] drillFilter = getDrillDownFilter(getNearestCluster(e.getX(), e.getY()));
        if (drillFilter != null) {
            mTimelineViewController.onDrillDownClick(drillFilter);
            Mixpanel.trackFilter(getContext(), "cluster", false, "timeline");
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // distanceY is the previous position minus the current one, so it is negated to make the
        // content follow the finger.
        doScrollRelative(-distanceY);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
        // Needs both a cluster within reach and its child view, which the controller receives
        // along with the filter.
        TimelineData.Block.Cluster cluster = getNearestCluster(e.getX(), e.getY());
        if(cluster == null)
            return;
        // Get corresponding cluster view
        ClusterView clusterView = mClusterViews.get(cluster);
        if(clusterView == null)
            return;
        JSONObject[] drillFilter = getDrillDownFilter(getNearestCluster(e.getX(), e.getY()));
        if (drillFilter != null) {
            mTimelineViewController.onDrillDownLongClick(drillFilter,clusterView);
            Mixpanel.trackFilter(getContext(), "cluster", true, "timeline");
        }
    }

    /**
     * Compares the touch point, with the top padding removed, to cluster centres in content
     * coordinates. A hit needs a distance under the radius plus 80 dp, and any exception while
     * searching gives null.
     */
    private TimelineData.Block.Cluster getNearestCluster(float x, float y) {
        float minDistance;
        TimelineData.Block.Cluster closest;
        try {
            minDistance = 10000;
            closest = null;

            for (TimelineData.Block.Cluster c1 : mDrawClusters) {
                float d = distance(x, y - PQFActivity.getInstance().mMainViewTopPadding, c1.x, c1.y);
                if (d < minDistance) {
                    minDistance = d;
                    closest = c1;
                }
            }
        } catch (Exception e) {
            return null;
        }

        if (closest != null && minDistance < closest.r + ImageUtils.pxFromDp(80f)) {
            // Long click can initiate popup
            return closest;
        }

        return null;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // Turns fling velocity in pixels per second into momentum in pixels per frame, which
        // onDrawFrame applies and decays.
        averageSpeed = velocityY * 0.01f;
        return true;
    }


    /**
     * Child view for each entry of mDrawClusters; entries are added to and removed from both
     * together.
     */
    HashMap<TimelineData.Block.Cluster,ClusterView> mClusterViews = new HashMap<TimelineData.Block.Cluster,ClusterView> ();
}
