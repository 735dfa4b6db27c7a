/*
 * Shows a zoomable timeline screen and keeps its scroll position, zoom level and server filter in
 * step with the current drill-down. When the view is shown, reset or its time changes,
 * trySetAutoRange may center the timeline on the median of the selected range; otherwise
 * onResetView centers it on the current time. The submenu choice is turned into a zoom factor on
 * TimelineV3View, and the visible time span becomes an "inPeriod" filter. getContentBitmap turns
 * the screen into a circular thumbnail cut around the timeline's vertical center.
 */
package com.syvotia.android.client.ui.timeline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.Response;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.TimelineData;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;

import org.json.JSONException;
import org.json.JSONObject;

public class TimelineV3ViewController extends PQFViewController {

    private TimelineV3View mTimelineView;

    /**
     * Set in show and read by trySetAutoRange, so auto-centering only happens for a drill-down
     * that qualified when the screen was shown.
     */
    boolean mShouldDoAutoRange;

    @Override
    protected PQFActivity.LoadingState getLoading() {
            // Reports background loading while TimelineData is still loading, so content already
            // on screen stays usable.
            return
                TimelineData.isLoading() ?
                    PQFActivity.LoadingState.LOADING_IN_BACKGROUND : PQFActivity.LoadingState.LOADED;
    }

    @Override
    public String getContentDisplayValue() { return null; }

    @Override
    public String getContentProperty(String property) {
        return null;
    }

    @Override public void getContentBitmap(final Response.Listener<Bitmap> listener) {

        // The drawing cache must be enabled before getDrawingCache returns a capture, and it is
        // disabled again once the half-size copy exists.
        mRootView.setDrawingCacheEnabled(true);
        Bitmap b = mRootView.getDrawingCache();
        b = Bitmap.createScaledBitmap(b, b.getWidth()/2, b.getHeight()/2, true);
        mRootView.setDrawingCacheEnabled(false);

        float topPadding = PQFActivity.getInstance().mMainViewTopPadding;
        // The center is taken over the root height plus the top padding. Example: height 1920 and
        // top padding 200 give a center of 1060.
        float timelineCenterYOnScreen = (mRootView.getHeight() + topPadding) * 0.5f;

        // With width 1080, the top of a width-sized square centered at Y 1060 is 1060 - 540 = 520.
        // The capture is scaled to half size, so the crop becomes 520 * 540 / 1080 = 260.
        float topCropAmount = timelineCenterYOnScreen - (mRootView.getWidth() * 0.5f);
        topCropAmount *= ((float) b.getWidth() / (float)mRootView.getWidth()); // normalize for resize.

        // The output is a square as wide as the scaled capture, for example 540 by 540.
        Bitmap output = Bitmap.createBitmap(b.getWidth(), b.getWidth(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff000000;
        final Paint paint = new Paint();

        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        // Draws an opaque disc filling the square. With SRC_IN the bitmap drawn next keeps only
        // the pixels inside it and the corners stay transparent.
        canvas.drawCircle(output.getWidth() / 2, output.getHeight() / 2, output.getWidth() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Shifting the capture up by the crop amount puts the timeline center in the middle of the
        // circle.
        canvas.drawBitmap(b, 0, -topCropAmount, paint);

        // The listener is called synchronously on the caller's thread.
        listener.onResponse(output);
    }

    @Override
    protected void onResetView() {
        super.onResetView();

        // A successful auto-range already set the scroll position, so it is not replaced by the
        // current time.
        if (trySetAutoRange()) {
            return;
        }

        ((TimelineV3View) mRootView).mScroll.scrollY = ((TimelineV3View) mRootView).mScroll.offsetY_old =
                ((TimelineV3View) mRootView).getOffsetYFromUnixTimeStampMillis(System.currentTimeMillis())
                                                + (mTimelineView.getHeight() -
                                                    PQFActivity.getInstance().mMainViewBottomPadding -
                                                    PQFActivity.getInstance().mMainViewTopPadding) * 0.5f;

    }


    @Override
    protected void onTimeChanged() {
        trySetAutoRange();
    }

    /**
     * Centers on mTimeMedian, which is in seconds and is multiplied by 1000 for the millisecond
     * conversion. It only runs while the range filter is WAITING and isTimeValid holds. The
     * returned value tells onResetView whether it may still center on the current time.
     */
    boolean trySetAutoRange() {
        if (mShouldDoAutoRange &&
                mDrillDown.mTimeRangeFilterState == PQFActivity.RangeFilterState.WAITING &&
                isTimeValid()) {

            // Center the view on the median time of the current range.
            ((TimelineV3View) mRootView).mScroll.scrollY = ((TimelineV3View) mRootView).mScroll.offsetY_old =
                    ((TimelineV3View) mRootView).getOffsetYFromUnixTimeStampMillis(mTimeMedian * 1000L)
                                                    + (mTimelineView.getHeight() -
                                                    PQFActivity.getInstance().mMainViewBottomPadding -
                                                    PQFActivity.getInstance().mMainViewTopPadding) * 0.5f;

            return true;
        }
        return false;
    }

    @Override
    public void show(final int containerId, final PQFActivity.DrillDownState drillState, final PQFActivity.DrillDown fromDrillDown) {

        super.show(containerId, drillState, fromDrillDown);

        // Auto-ranging only applies when drilling down or sideways from an existing screen on the
        // drill-down stack.
        mShouldDoAutoRange = (drillState == PQFActivity.DrillDownState.DOWN
                || drillState == PQFActivity.DrillDownState.SIDEWAYS) &&
                PQFActivity.getInstance().mDrillDownStack.size() > 0;

        if (this.mShouldDoAutoRange) {
            // It is switched off when the new filter is a category filter and the old one was
            // empty or also a category filter, or when the filter has not changed.
            if (filterHandler.isCategories() &&
                    (filterHandler.oldIsEmpty() || filterHandler.oldIsCategories())){

                mShouldDoAutoRange = false;
            } else if (!filterHandler.isDifferent()) {
                mShouldDoAutoRange = false;
            }
        }

        trySetAutoRange();
    }

    @Override
    protected PQFActivity.ViewControllerType getType() {
        return PQFActivity.ViewControllerType.TIMELINE;
    }

    @Override
    public Padding needsPadding() {
        return Padding.VARIABLE;
    }

    @Override
    protected Object getState() {
        return null;
    }

    @Override
    protected void setState(Object state) {

    }

    @Override
    protected boolean hasFilterLayout() {
        return true;
    }

    @Override
    protected boolean hasCategoryFilter() {
        return true;
    }

    @Override
    protected int getTitle() {
        return R.string.title_timeline;
    }

    // should the "all categories" button have an alternative appearance?
    @Override
    protected Integer getExplicitFilterButton() {
        return R.drawable.explicit_filter_all_timeline_button;
    }

    @Override
    protected Object[] getSubmenuOptions() { return new String[] {"Years", "Months", "Days", "Hours"}; }

    private static final String OPERATION = "inPeriod";

    @Override
    protected int getDefaultSubMenuOption() {
        // Index 2 selects "Days" in getSubmenuOptions, which onSubMenuChanged maps to zoom 1.
        return 2; // day
    }

    @Override
    protected void onSubMenuChanged() {

        // Skipped while the view itself blocks zoom changes.
        if (mTimelineView.mDontSetZoomLevel) {
            return;
        }

        // The indices follow the order of getSubmenuOptions: Years 1/365, Months 1/32, Days 1 and
        // Hours 24. Any other index leaves the zoom unchanged.
        switch (mSubMenuOptionSelected) {
            case 0:
                mTimelineView.changeZoom(1/365.0f);
                break;
            case 1:
                mTimelineView.changeZoom(1/32.0f);
                break;
            case 2:
                mTimelineView.changeZoom(1/1.0f);
                break;
            case 3:
                mTimelineView.changeZoom(24.0f);
                break;
        }
    }

    @Override
    public void fetchData() {
        onFilterChanged();
    }

    @Override
    protected JSONObject[] getExplicitFilter() {

        // The bottom of the screen supplies "from" and the top supplies "to".
        long from = mTimelineView.getUnixTimeSecondsBottomOfScreen();
        long to = mTimelineView.getUnixTimeSecondsTopOfScreen();

        return new JSONObject[] { getPeriodFilter(from, to) };
    }

    /**
     * Builds {"operation":"inPeriod","from":from,"to":to} from the values as passed. It returns
     * null if JSONObject.put throws.
     */
    public static JSONObject getPeriodFilter(long from, long to) {
        try
        {
            JSONObject j = new JSONObject();
            j.put("operation", OPERATION);
            j.put("from", from);
            j.put("to", to);

            return j;
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        mRootView = inflater.inflate(R.layout.coordinator_timeline_v2_fragment, null, false);

        // mTimelineView is assigned and linked back to this controller before onFilterChanged
        // runs, because getExplicitFilter and onSubMenuChanged read it.
        mTimelineView = (TimelineV3View) mRootView.findViewById(R.id.timeline_v2);
        mTimelineView.mTimelineViewController = this;

        // Fetches data again.
        onFilterChanged();

        return mRootView;
    }
}
