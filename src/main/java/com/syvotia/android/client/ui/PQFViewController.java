/*
 * Base for the screens shown inside PQFActivity. Each controller builds its view when constructed,
 * and show() places that view in a container and sets up the toolbar, submenu tabs, filter bar,
 * main menu, storage dialog and onboarding tooltips. Static fields hold state shared by every
 * controller: the FilterHandler, the filter-bar views, and the results queried for the current
 * filter (total and per-category counts, area bounds and time range). updateAllFragmentFilters
 * requests those results asynchronously and notifies every controller through its on…Changed
 * hooks. Drill-down and search callbacks save the handler, push a filter and switch to the feed or
 * wheel controller.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.tabs.TabLayout;
import com.syvotia.android.client.CustomTabLayout;
import com.syvotia.android.client.R;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.filter.FilterHandler;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.notifications.Message;
import com.syvotia.android.client.premium.Storage;
import com.syvotia.android.client.query.QueryArea;
import com.syvotia.android.client.query.QueryCount;
import com.syvotia.android.client.query.QueryTime;
import com.syvotia.android.client.ui.tooltips.ToolTipContainerView;
import com.syvotia.android.client.ui.wheelviewv2.WheelViewV2;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PQFViewController
        implements SearchListener, WheelViewV2.Content {
    protected View mRootView;
    protected int mSubMenuOptionSelected;
    /**
     * Field initializers run before the constructor body, so PQFActivity.getInstance() must
     * already be set when any controller is created. The value is the toolbar height in pixels and
     * is also the most that each of the toolbar and the tab bar can grow to.
     */
    private final int mViewHeight = (int) getActivity().getResources().getDimension(R.dimen.toolbar_height);
    /**
     * Scroll distance of 80dp that acts as a dead zone at each end of mScrollAmount's range.
     * Within it the bars keep their size, so small scroll reversals do not make them flicker.
     */
    private final int mHysteresis = (int)ImageUtils.pxFromDp(80f);
    /**
     * Stays within 0 to 2*mHysteresis + 2*mViewHeight. Bar height is clamp(mScrollAmount -
     * mHysteresis, 0, 2*mViewHeight). setupSubmenu sets it to the maximum, so both bars start
     * fully shown.
     */
    private int mScrollAmount;
    /**
     * Toggled only by selectionMode(). The filter bar's long-click listener reads it on the
     * current controller and does not open the wheel while it is true.
     */
    public boolean mInSelectionMode;
    private TabLayout.OnTabSelectedListener mOnTabSelectedListener;
    protected Menu mMenu;
    public PQFActivity.DrillDown mDrillDown;
    /**
     * Static and shared by all controllers. A non-null value tells onCreate that the FilterHandler
     * and the adapter were already created by an earlier controller.
     */
    static PQFStackAdapter filterAdapter;
    protected int getSubMenuHorizontalPaddingInDp() { return 0; }

    public static FilterHandler filterHandler;

    /**
     * mArea and mAreaFilterString form a pair. The bounds count as valid only while
     * mAreaFilterString equals the current query filter string; see isAreaValid. The time fields
     * below follow the same rule.
     */
    protected static LatLngBounds mArea;

    private static Long mTimeStart;
    protected static Long mTimeMedian;
    private static Long mTimeEnd;
    private static String mAreaFilterString;
    private static String mTimeFilterString;

    /**
     * -1 while a count request from getDentCounts is pending. The total count response overwrites
     * it.
     */
    public static int mDentCount;

    /**
     * One entry per ZynappStyle.Category, indexed by ordinal. Each is reset to -1 when a new round
     * of count requests starts.
     */
    public static int mDentCountPerCategory[] = new int[ZynappStyle.Category.values().length];

    /**
     * Incremented for each getDentCounts call. Count responses from an earlier round see a
     * different value and are dropped.
     */
    private static int mDentCountSequence;

    /**
     * Snapshot of filterHandler.filterCategories taken when the last count round started.
     * isCategoryInResults reads it.
     */
    private static Filter mDentCountCategoryFilter;

    // Content that triggered the last long-click drill down, used by the wheel view
    public static WheelViewV2.Content mWheelViewContent;

    // Stuff to manage filter layout

    private static LinearLayout mFilterLayout, mCollapseFilterLayout, mCollapseFilterColor;
    private static TextView mCollapseFilterText;
    private static View mCollapseFilterButton;

    /**
     * Loaded in onCreate whenever the filter-bar views are bound.
     * renderFiltersDependingOnCurrentView sets the light divider on the expanded filter layout.
     */
    private static Drawable mDividerDark, mDividerLight;

    public int getContentColor() {
        return Color.WHITE;
    }

    /**
     * Default implementation of WheelViewV2.Content: it answers synchronously with a null bitmap.
     * Subclasses may fetch a real image and call the listener later.
     */
    @Override
    public void getContentBitmap(final Response.Listener<Bitmap> listener) {
        listener.onResponse(null);
    }

    /**
     * Passed to TabLayout.setTabTextColors as (normal, selected), so index 0 colors unselected
     * tabs and index 1 colors the selected tab.
     */
    protected int[] getSubMenuTextColor() {
        return new int[]{0xffa6a6a6, 0xff6d6d6d};
    }

    protected boolean hasSubmenuBackbutton() {
        return false;
    }

    /**
     * Read by setPadding. NONE clears top and bottom padding. BOTTOM reserves mViewHeight at the
     * bottom. FULL and VARIABLE both apply the given top and bottom values, with
     * getExtraBottomPadding added to the bottom.
     */
    public enum Padding {
        NONE,
        BOTTOM,
        VARIABLE,
        FULL,
    }

    /**
     * Order matters. onCreate first sets up the shared filter state and filter-bar views.
     * onCreateView then inflates through the application context's inflater. The root view is
     * tagged with the title resource id. onViewCreated then captures the expanded filter layout.
     */
    public PQFViewController() {
        onCreate();
        mRootView =
                onCreateView((LayoutInflater) getContext().getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mRootView.setTag(getTitle());
        onViewCreated(mRootView, null);

        mSubMenuOptionSelected = getDefaultSubMenuOption();

        // A single listener instance is kept so that setupSubmenu can remove exactly it before
        // rebuilding the tabs and add it again afterwards. Icon alpha is 255 on the selected tab
        // and 75 on unselected ones.
        mOnTabSelectedListener =
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        onSubMenuTabSelected(tab);
                        if (tab.getIcon() != null)
                            tab.getIcon().setAlpha(255);
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        if (tab.getIcon() != null)
                            tab.getIcon().setAlpha(75);
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                };
    }

    private int clamp(int x, int low, int high) {
        if (x < low)
            x = low;
        else if (x > high)
            x = high;
        return x;
    }

    /**
     * Predicts the change in total bar height that onViewScrolled would apply for dy, without
     * changing any state. It truncates dy and does not carry dy_error. Example with mViewHeight
     * 150 and mHysteresis 240 (range 0..780): from 780, dy 100 gives 680, and both heights clamp
     * to 300, so the result is 0. dy 400 gives 380, the new height is 140, and the result is -160.
     */
    public int wouldScroll(float dy) {
        int newScrollAmount = clamp((int)(mScrollAmount - dy), 0, 2*mHysteresis + 2*mViewHeight);
        int oldheight = clamp(mScrollAmount-mHysteresis,  0, 2*mViewHeight);
        int newheight = clamp(newScrollAmount-mHysteresis,  0, 2*mViewHeight);
        return newheight - oldheight;
    }

    /**
     * Fractional part of earlier scroll deltas, so sub-pixel deltas add up over calls. Example:
     * three calls of 0.4 give integer steps 0, 0, 1, with dy_error going 0.4, 0.8, 0.2.
     */
    private float dy_error;

    public void onViewScrolled(float dy_float) {
        int dy = (int)(dy_error + dy_float);
        dy_error = dy_error + dy_float - dy;
        // The remainder is updated before this check, so it keeps accumulating even on screens
        // without a submenu, where the bars are not resized.
        if (getSubmenuOptions() == null)
            return;
        mScrollAmount = clamp(mScrollAmount - dy, 0, 2*mHysteresis + 2*mViewHeight);

        int height = clamp(mScrollAmount-mHysteresis,  0, 2*mViewHeight);

        // The toolbar takes the first mViewHeight of the height and the tab bar the rest. With
        // height 200 and mViewHeight 150 the toolbar is 150 and the tabs 50. As height drops, the
        // tab bar shrinks to zero before the toolbar starts shrinking.
        int toolBarHeight = clamp(height,  0, mViewHeight);
        int tabBarHeight = clamp(height-toolBarHeight, 0, mViewHeight);

        getActivity().mSubMenuTabsContainer.getLayoutParams().height = tabBarHeight;
        getActivity().mSubMenuTabsContainer.requestLayout();

        getActivity().mToolbarContainer.getLayoutParams().height = toolBarHeight;
        getActivity().mToolbarContainer.requestLayout();
    }
    protected boolean hasToolBar() { return true; }
    protected int backgroundColor() { return Color.WHITE; }

    protected int subMenuHorizonalMarginInDevicePixels() {
        return 8;
    }

    public int getExtraBottomPadding() {
        return 0;
    }

    protected Integer getExplicitFilterButton() {
        return null;
    }

    protected JSONObject[] getExplicitFilter() {
        return null;
    }

    public abstract Padding needsPadding();
    protected abstract boolean hasFilterLayout();
    protected abstract boolean hasCategoryFilter();
    protected PQFActivity.LoadingState getLoading() { return PQFActivity.LoadingState.LOADED; }

    protected void onResetView() {
    }

    /**
     * The current filter state is saved before pushing. When push returns true, the app switches
     * to the feed with the flag true. Otherwise it switches with the flag false, and only if the
     * current controller is not already the feed.
     */
    public void onDrillDownClick(JSONObject[] filter) {
        filterHandler.save();

        if (filterHandler.push(filter)) {
            getActivity().switchViewController(PQFActivity.ViewControllerType.FEED, true);
        } else {
            if (PQFActivity.getCurrentViewController().getType()
                    != PQFActivity.ViewControllerType.FEED) {
                getActivity().switchViewController(PQFActivity.ViewControllerType.FEED, false);
            }
        }
    }

    /**
     * Stores the content for the wheel view, then saves and pushes the filter, ignoring push's
     * result. It always switches to the wheel. The filter-bar long-click calls this with a null
     * filter and the current controller as content.
     */
    public void onDrillDownLongClick(JSONObject[] filter, WheelViewV2.Content content) {
        mWheelViewContent = content;
        filterHandler.save();
        filterHandler.push(filter);
        getActivity().switchViewController(PQFActivity.ViewControllerType.WHEEL, true);
    }

    protected Object[] getSubmenuOptions() {
        return null;
    }

    protected String[] getSubmenuStrings() { return null; }

    protected int getDefaultSubMenuOption() {
        return 0;
    }

    protected void onSubMenuChanged() {
    }

    /**
     * Explicit submenu strings take priority. Otherwise the options are used only when the array's
     * runtime type is String[], so icon options (Integer) without strings give null.
     * mSubMenuOptionSelected must be a valid index into whichever array is read.
     */
    public String getSubmenuString() {
        String subview = null;
        Object options[] = getSubmenuOptions();
        String strings[] = getSubmenuStrings();

        if(strings != null) {
            subview = strings[mSubMenuOptionSelected];
        }else if (options instanceof String[]) {
            subview =  (String) options[mSubMenuOptionSelected];
        }
        return subview;
    }


    /**
     * Acts only when the position really changes, so select() on the already stored index (as in
     * setupSubmenu) neither tracks nor calls onSubMenuChanged. Any exception from tracking or from
     * the subclass hook is caught and discarded after the index is updated.
     */
    private void onSubMenuTabSelected(TabLayout.Tab tab) {
        if (tab.getPosition() != mSubMenuOptionSelected) {
            mSubMenuOptionSelected = tab.getPosition();
            try {
                Mixpanel.trackView(getContext(), getContext().getString(getTitle()), getSubmenuString());
                onSubMenuChanged();
            } catch (Exception e) {
            }
        }
    }

    protected void setupSubmenu() {

        // Visibility is set before the early return, so a controller without options hides the tab
        // container left over from the previous screen.
        getActivity().mSubMenuTabsContainer.setVisibility(getSubmenuOptions() == null ? View.GONE : View.VISIBLE);
        if (getSubmenuOptions() == null)
            return;

        getActivity().mSubMenuTabsContainer.setPadding(
                (int)ImageUtils
                        .pxFromDp(getSubMenuHorizontalPaddingInDp()),
                0,
                (int)ImageUtils
                        .pxFromDp(getSubMenuHorizontalPaddingInDp()),
                0);
        getActivity().mSubMenuTabsContainer.setBackgroundColor(backgroundColor());

ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) getActivity().mSubMenuTabs.getLayoutParams();
p.setMargins((int)ImageUtils.pxFromDp(subMenuHorizonalMarginInDevicePixels()), 0, (int)ImageUtils.pxFromDp(subMenuHorizonalMarginInDevicePixels()), 0);

        // Starts at the top of the range so both bars are fully expanded. This matches the heights
        // set to mViewHeight at the end of this method.
        mScrollAmount = 2*mHysteresis + 2*mViewHeight;

        CustomTabLayout tabLayout = getActivity().findViewById(R.id.submenu_tabs);
        // Removed while tabs are reused, added and removed, so those changes do not reach
        // onSubMenuTabSelected.
        tabLayout.removeOnTabSelectedListener(mOnTabSelectedListener);

        int index = 0;

        tabLayout.setTabTextColors(getSubMenuTextColor()[0], getSubMenuTextColor()[1]);

        // Existing tabs are reused by index and new ones are created only past the current count.
        // An Integer item is a drawable id shown as an icon at alpha 75 with no text. Any other
        // item is cast to String and shown as text with no icon.
        for (Object item : getSubmenuOptions()) {
            TabLayout.Tab tab;
            if (index < tabLayout.getTabCount()) {
                tab = tabLayout.getTabAt(index);
            } else {
                tab = null;
            }
            boolean newTab = false;
            if (tab == null) {
                tab = tabLayout.newTab();
                newTab = true;
            }
            if (item instanceof Integer) {
                tab.setIcon((int) item);
                tab.getIcon().setAlpha(75);
                tab.setText(null);
            } else {
                tab.setIcon(null);
                tab.setText((String) item);
            }
            if (newTab) {
                tabLayout.addTab(tab);
            }
            tabLayout.setTextStyle(tab);
            index++;
        }
        // Drops surplus tabs from the end. Example: if the previous screen left 4 tabs and this
        // one has 2 options, tabs 3 and then 2 are removed.
        while (tabLayout.getTabCount() > getSubmenuOptions().length) {
            tabLayout.removeTabAt(tabLayout.getTabCount() - 1);
        }
        // Added before select(). Because the index equals mSubMenuOptionSelected,
        // onSubMenuTabSelected does nothing, and only the listener's icon-alpha step runs.
        tabLayout.setOnTabSelectedListener(mOnTabSelectedListener);

        // Skipped when the stored index is beyond the tabs built, for example after a subclass
        // returned fewer options.
        if (mSubMenuOptionSelected < tabLayout.getTabCount()) {
            tabLayout.getTabAt(mSubMenuOptionSelected).select();
            if (tabLayout.getTabAt(mSubMenuOptionSelected).getIcon() != null)
                tabLayout.getTabAt(mSubMenuOptionSelected).getIcon().setAlpha(255);
        }

        getActivity().mToolbarContainer.getLayoutParams().height = mViewHeight;
        getActivity().mSubMenuTabsContainer.getLayoutParams().height = mViewHeight;
    }

    /**
     * A null button id hides the explicit filter button. Otherwise the Integer is used as a
     * drawable resource id.
     */
    protected void setupExplicitFilterButton() {
        if (getExplicitFilterButton() == null) {
            getActivity().mExplicitFilterButton.setVisibility(View.GONE);
        } else {
            getActivity().mExplicitFilterButton.setVisibility(View.VISIBLE);
            getActivity().mExplicitFilterButton.setImageResource(getExplicitFilterButton());
        }
    }

    /**
     * Shows or hides the back button, toolbar, submenu, explicit filter button, filter bar and
     * category filter according to the subclass hooks. It then sets the title when the id is
     * non-zero, redraws the filter bar and resets the toolbar to full height.
     */
    protected void setupMenus() {

        getActivity().mSubmenuBackbutton.setVisibility(hasSubmenuBackbutton() ? View.VISIBLE : View.GONE);
        getActivity().mToolbarContainer.setVisibility(hasToolBar() ? View.VISIBLE : View.GONE);
        setupSubmenu();
        setupExplicitFilterButton();
        getActivity().mFilterButtonLayout.setVisibility(hasFilterLayout() ? View.VISIBLE : View.GONE);
        PQFActivity.mCategoryFilterView.setVisibility(hasCategoryFilter() ? View.VISIBLE : View.GONE);

        if (getTitle() != 0)
            getActivity().mTitle.setText(getTitle());
        getActivity().mTitle.setTypeface(ZynappStyle.FontRegular());

        // Re-draw filter bar depending on current page
        renderFiltersDependingOnCurrentView();

        getActivity().mToolbarContainer.getLayoutParams().height = mViewHeight;
        getActivity().mToolbarContainer.requestLayout();

        // At the root (empty drill-down stack), all six main-menu entries show, home is hidden and
        // the toolbar is blue. Inside a drill-down, topics, people and tags are hidden, home is
        // shown, and the toolbar uses the drill-down color with a back-arrow indicator.
        if (getActivity().mDrillDownStack.size() == 0) {
            getActivity().findViewById(R.id.main_menu_topics).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.main_menu_feed).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.main_menu_places).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.main_menu_timeline).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.main_menu_people).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.main_menu_tags).setVisibility(View.VISIBLE);
            getActivity().mHomeButton.setVisibility(View.GONE);
            getActivity().findViewById(R.id.toolbar).setBackgroundColor(ZynappStyle.Colors("zynappBlue"));
        } else {
            getActivity().findViewById(R.id.main_menu_topics).setVisibility(View.GONE);
            getActivity().findViewById(R.id.main_menu_feed).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.main_menu_places).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.main_menu_timeline).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.main_menu_people).setVisibility(View.GONE);
            getActivity().findViewById(R.id.main_menu_tags).setVisibility(View.GONE);
            getActivity().mHomeButton.setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.drilldown_menu_bg));
            getActivity().getSupportActionBar().setHomeAsUpIndicator(R.drawable.white_back_arrow0);
        }
        getActivity().showBadges(getActivity().mDrillDownStack.size() == 0);
    }

    /**
     * Milliseconds since PQFActivity.mFirstInteraction, or 0 when that is null. With 0, no
     * time-gated tooltip shows. The thresholds below are 180000 = 3 min, 240000 = 4, 300000 = 5,
     * 360000 = 6 and 420000 = 7 minutes.
     */
    static long getTimeDifference() {
        return PQFActivity.mFirstInteraction != null ? (System.currentTimeMillis() - PQFActivity.mFirstInteraction)
                : 0;
    }

    /**
     * Shown only after 6 minutes since first interaction. Unlike showTooltips, it does not check a
     * stored flag before showing. It records "showWhoIsThisTooltip" as true and tracks the hint.
     */
    public static void showWhoIsThisToolTip(float x, float y) {
        if (getTimeDifference() < 360000) {
            return;
        }

        ToolTipContainerView view = (ToolTipContainerView) PQFActivity.getInstance()
                .findViewById(R.id.tooltip_container);
        view.showWhoIsThisFilterTooltip(x, y);
        PQFActivity.putToolTipSettingBoolean("showWhoIsThisTooltip", true);
        Mixpanel.trackTooltip(PQFActivity.getInstance(), "whoisthishint");
    }

    /**
     * Shows at most one tooltip per call, since each branch returns after showing. Each hint is
     * marked in the tooltip settings so it appears once. Checks run in order of increasing time
     * threshold. Example: on TIMELINE at 5.5 minutes, with the long-press and range hints already
     * shown, the category-filter hint is the one shown.
     */
    void showTooltips() {

        long timeDifference = getTimeDifference();

        if (getType() == PQFActivity.ViewControllerType.WHEEL) {
            return;
        }

        // Long press tooltip
        if (timeDifference > 180000) {
            // First hint, for any screen except the wheel (which returned above), after 3 minutes.
            ToolTipContainerView view = (ToolTipContainerView) getActivity()
                    .findViewById(R.id.tooltip_container);
            boolean shownLongPressToolTip = PQFActivity
                    .getToolTipSettingBoolean("shownLongPressTooltip");
            if (!shownLongPressToolTip) {
                view.showLongPressTooltip();
                PQFActivity.putToolTipSettingBoolean("shownLongPressTooltip", true);
                Mixpanel.trackTooltip(PQFActivity.getInstance(), "longpresshint");

                return;
            }
        }

        // Time range button tooltip
        if (timeDifference > 240000 && (
                getType() == PQFActivity.ViewControllerType.PLACES
                        || getType() == PQFActivity.ViewControllerType.TIMELINE)) {
            // Only on places and timeline screens, after 4 minutes.
            ToolTipContainerView view = (ToolTipContainerView) getActivity()
                    .findViewById(R.id.tooltip_container);
            boolean shownRangeButtonTooltip = PQFActivity
                    .getToolTipSettingBoolean("shownRangeButtonTooltip");
            if (!shownRangeButtonTooltip) {
                view.showRangeButtonTooltip();
                PQFActivity.putToolTipSettingBoolean("shownRangeButtonTooltip", true);
                Mixpanel.trackTooltip(getContext(), "rangebuttonhint");
                return;
            }
        }

        // Category Filter tooltip
        if (timeDifference > 300000 && (
                getType() == PQFActivity.ViewControllerType.FEED
                        || getType() == PQFActivity.ViewControllerType.PLACES
                        || getType() == PQFActivity.ViewControllerType.TIMELINE)) {
            // On feed, places and timeline screens, after 5 minutes.
            ToolTipContainerView view = (ToolTipContainerView) getActivity()
                    .findViewById(R.id.tooltip_container);
            boolean shownCategoryFilterTooltip = PQFActivity
                    .getToolTipSettingBoolean("shownCategoryFilterTooltip");
            if (!shownCategoryFilterTooltip) {
                view.showCategoryFilterTooltip();
                PQFActivity.putToolTipSettingBoolean("shownCategoryFilterTooltip", true);
                Mixpanel.trackTooltip(getContext(), "categorybuttonhint");
                return;
            }
        }

        // Timeline tooltip
        if (timeDifference > 360000 && getType() == PQFActivity.ViewControllerType.TIMELINE) {
            // Timeline only, after 6 minutes.
            ToolTipContainerView view = (ToolTipContainerView) getActivity()
                    .findViewById(R.id.tooltip_container);
            boolean shownCategoryFilterTooltip = PQFActivity
                    .getToolTipSettingBoolean("shownTimelineTooltip");
            if (!shownCategoryFilterTooltip) {
                view.showTimelineTooltip();
                PQFActivity.putToolTipSettingBoolean("shownTimelineTooltip", true);
                Mixpanel.trackTooltip(getContext(), "pinchzoomhint");
                return;
            }
        }

        // Filter Bar Hint
        if (timeDifference > 420000 && getActivity().mDrillDownStack.size() > 0) {

            // Only inside a drill-down (non-empty stack), after 7 minutes.
            ToolTipContainerView view = (ToolTipContainerView) getActivity()
                    .findViewById(R.id.tooltip_container);
            boolean shownCategoryFilterTooltip = PQFActivity
                    .getToolTipSettingBoolean("shownFilterBarTooltip");
            if (!shownCategoryFilterTooltip) {
                view.showFilterBarTooltip();
                PQFActivity.putToolTipSettingBoolean("shownFilterBarTooltip", true);
                Mixpanel.trackTooltip(PQFActivity.getInstance(), "filterbarhint");
                return;
            }
        }

        // Long Press Hint 2
        if (getActivity().mDrillDownStack.size() > 0 && getType() == PQFActivity.ViewControllerType.FEED) {

            // No time threshold. The first visit to a filtered feed only records
            // "shownFeedWithFilter" and returns with no tooltip, so this hint can appear no
            // earlier than a later visit.
            if (!PQFActivity
                    .getToolTipSettingBoolean("shownFeedWithFilter")) {
                PQFActivity
                        .putToolTipSettingBoolean("shownFeedWithFilter", true);
                return;
            }
            ToolTipContainerView view = (ToolTipContainerView) getActivity()
                    .findViewById(R.id.tooltip_container);
            boolean shownCategoryFilterTooltip = PQFActivity
                    .getToolTipSettingBoolean("shownFilterBarTooltip2");
            if (!shownCategoryFilterTooltip) {
                view.showFilterBarTooltip2();
                PQFActivity.putToolTipSettingBoolean("shownFilterBarTooltip2", true);
                Mixpanel.trackTooltip(PQFActivity.getInstance(), "longpressstatushint");
                return;
            }
        }

    }

    public void show(int containerId, PQFActivity.DrillDownState drillDownState, PQFActivity.DrillDown drillDown) {
        CustomTabLayout tabLayout = getActivity().findViewById(R.id.submenu_tabs);
        mDrillDown = drillDown;
        // Detaches the tab listener before the view swap. setupSubmenu, called from setupMenus,
        // attaches this controller's own listener again.
        tabLayout.setOnTabSelectedListener(null);
        // Called before the root view is attached. The container is emptied so this controller's
        // view is its only child.
        fetchData();
        ((ViewGroup) getActivity().findViewById(containerId)).removeAllViews();
        ((ViewGroup) getActivity().findViewById(containerId)).addView(mRootView);
        setupMenus();
        getActivity().invalidateOptionsMenu();

        getActivity().findViewById(R.id.feed_view_cell_spinner).setVisibility(View.GONE);

        getActivity().showBadges(getActivity().mDrillDownStack.size() == 0);

        // The storage dialog takes precedence over tooltips: when it is shown, the time is
        // recorded and the method returns before showTooltips.
        if (Message.shouldShowStorage()) {
            Storage.showDialog(getContext());
            ZynappActivity.putToolTipSettingLong("storageWarning", System.currentTimeMillis());
            return;
        }
        if (Message.shouldShowStorage() || (PQFActivity.getInstance().mStorage != null && PQFActivity.getInstance().mStorage.getLeft() == 0)) {
            // Also covers the case where the storage reports zero left. A null stored time means
            // the dialog was never recorded. The interval 4*24*3600*1000 is 345,600,000 ms, which
            // fits in an int before being added to the long.
            Long then = ZynappActivity.getToolTipSettingLong("storageWarning");
            long now = System.currentTimeMillis();
            // Repeat the storage warning at most every four days
            if (then == null || now > then + 4 * 24 * 3600 * 1000) {
                Storage.showDialog(getContext());
                ZynappActivity.putToolTipSettingLong("storageWarning", now);
                return;
            }
        }
        showTooltips();
    }

    /**
     * Stores the expanded filter layout in a static field, so every controller reads the same
     * layout. renderFiltersDependingOnCurrentView and updateData do nothing with it while it is
     * null.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mFilterLayout = (LinearLayout) getActivity().findViewById(R.id.expanded_filter_linear_layout);

    }

    /**
     * Each token becomes its own "inTextTokens" filter holding a one-element array, and all of
     * them are ANDed. Example: ["red", "car"] gives and(inTextTokens[red], inTextTokens[car]). The
     * screen switches to the feed only when push returns true, but the search is tracked either
     * way. A JSONException is logged and nothing is pushed.
     */
    public void onExcecuteSearchFTS(String[] searchTokens) {

        if (searchTokens.length == 0) {
            return;
        }

        try {
            ArrayList<Filter> filters = new ArrayList<>();

            for (String str : searchTokens) {

                JSONObject searchToken = new JSONObject();

                searchToken.putOpt("operation", "inTextTokens");
                searchToken.put("tokens", new JSONArray().put(str));

                filters.add(new Filter(searchToken));
            }

            Filter filter = new Filter(Filter.Operator.and, filters.toArray(new Filter[0]));

            filterHandler.save();

            if (filterHandler.push(filter)) {
            getActivity().switchViewController(PQFActivity.ViewControllerType.FEED, true);
        }
        Mixpanel.trackFilter(getContext(), "search", false, "search");
    } catch (
    JSONException e) {
        Log.e("FTS", e.toString());
        e.printStackTrace();
    }
    }

    @Override
    public void onExecuteSearch(Collection<JSONObject> searchTokens) {
        if (searchTokens.isEmpty()) {
            return;
        }
        try {
            JSONObject searchTokenFilter = new JSONObject();
            searchTokenFilter.putOpt("operation", "inSearchTokens");
            searchTokenFilter.put("tokens", new JSONArray(searchTokens));
            filterHandler.save();
            if (filterHandler.push(searchTokenFilter)) {
                getActivity().switchViewController(PQFActivity.ViewControllerType.FEED, true);
            }
            Mixpanel.trackFilter(getContext(), "search", false, "search");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSearchFinished(Collection<JSONObject> searchTokens) {

    }

    public View getRootView() {
        return mRootView;
    }

    public int getSubMenuOptionSelected() {
        return mSubMenuOptionSelected;
    }

    /**
     * Both return the static activity instance, so every controller method that touches views
     * depends on PQFActivity.getInstance() being set.
     */
    protected PQFActivity getActivity() {
        return PQFActivity.getInstance();
    }
    protected Context getContext() {
        return PQFActivity.getInstance();
    }

    protected abstract int getTitle();

    protected abstract PQFActivity.ViewControllerType getType();

    protected abstract View onCreateView(LayoutInflater inflater);
    /**
     * Every filter child is made visible and white first, so the visibility test below then holds
     * for all of them. Children whose text and color views both carry tags add their text to the
     * collapsed summary and a weighted color strip to mCollapseFilterColor. Example: three tagged
     * children "A", "B", "C" give "A , B , C" and three equal strips.
     */
    public void renderFiltersDependingOnCurrentView(){

        if (mFilterLayout != null) {

            mFilterLayout.setDividerDrawable(mDividerLight);

            // Collapsed Filter Bar set up
            mCollapseFilterLayout.setBackgroundColor(Color.WHITE);

            int visibleItems = 0;
            String filterText = "";

            mCollapseFilterColor.removeAllViews();

            for (int i = 0; i < mFilterLayout.getChildCount(); i++) {

                View v = mFilterLayout.getChildAt(i);

                v.setBackgroundColor(Color.WHITE);

                // Show all filter layout items by default
                v.setVisibility(View.VISIBLE);

                if (v.getVisibility() == View.VISIBLE
                        && v.findViewById(R.id.filter_text).getTag() != null
                        && v.findViewById(R.id.filter_color).getTag() != null) {
                    filterText += v.findViewById(R.id.filter_text).getTag()
                            .toString() + (i == mFilterLayout.getChildCount() - 1 ? ""
                            : " , ");

                    visibleItems++;

                    View mFilterColor = new View(getActivity());
                    mFilterColor.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    // The filter_color tag must be an Integer color value, or this cast throws.
                    mFilterColor.setBackgroundColor((Integer) v
                            .findViewById(R.id.filter_color).getTag());
                    mCollapseFilterColor.addView(mFilterColor);
                }

            }

            mCollapseFilterText.setText(filterText);

            // Stays expanded when the user expanded it or at most one item was counted. Otherwise
            // it collapses, and filterLayoutCollapse makes its own count of visible children.
            if (getActivity().isUserExpandedFilter || visibleItems <= 1) {
                filterLayoutExpand();
            } else {
                filterLayoutCollapse();
            }

        }

        // Reset the collapse filter button tag
        if (mCollapseFilterButton != null)
            mCollapseFilterButton.setTag(-1);

    }

    public void fetchData() {
    }


    /**
     * The shared static filter state is set up once, by the first controller constructed. The
     * collapse bar views and listeners are bound again when the activity's views change, and
     * otherwise later controllers return early. filterHandler must be assigned before
     * updateAllFragmentFilters reads it.
     */
    protected void onCreate() {
        if (filterAdapter != null
                && mCollapseFilterLayout == getActivity().findViewById(R.id.collapse_filter_row)) {
            return;
        }
        // Reloaded on every rebind, including when the activity's views have changed, so the
        // drawables come from the current activity's resources.
        mDividerDark = getActivity().getResources().getDrawable(
        R.drawable.divider_dark);
        mDividerLight = getActivity().getResources().getDrawable(
        R.drawable.divider_light);

        // Only the first controller creates the handler and adapter and starts the first round of
        // count, area and time queries.
        if (filterAdapter == null) {
            filterHandler = new FilterHandler();
            filterAdapter = new PQFStackAdapter();

            updateAllFragmentFilters();
        }

        mCollapseFilterButton = getActivity().findViewById(R.id.expand_filter_check);
        mCollapseFilterLayout = (LinearLayout) getActivity().findViewById(
                R.id.collapse_filter_row);

        mCollapseFilterText = (TextView) mCollapseFilterLayout
                .findViewById(R.id.collapse_filter_text);
        mCollapseFilterText.setTypeface(ZynappStyle.FontRegular());
        mCollapseFilterText.setTextColor(ContextCompat.getColor(getActivity(), R.color.zynapp_blue));

        mCollapseFilterColor = (LinearLayout) getActivity().findViewById(
                R.id.collapse_filter_color);

        // Listeners are bound only when the expand button exists. Both the button and the whole
        // filter layout then toggle on tap and open the wheel on long press.
        if(mCollapseFilterButton!=null) {

            // Filter expand collapse
            View.OnClickListener filterExpandCollapseListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If filter layout is VISIBLE, then collapse it
                    if (mFilterLayout.getVisibility() == View.VISIBLE) {
                        getActivity().isUserExpandedFilter = false;
                        filterLayoutCollapse();
                    } else { // Else expand it
                        getActivity().isUserExpandedFilter = true;
                        filterLayoutExpand();
                    }
                }
            };

            View.OnLongClickListener filterLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The selection mode checked here is that of the current controller. The
                    // wheel opens with a null filter and the current controller as content.
                    if (!PQFActivity.getCurrentViewController().mInSelectionMode)
                        PQFActivity.getCurrentViewController().onDrillDownLongClick(null, PQFActivity.getCurrentViewController());
                    return true;
                }
            };

            mCollapseFilterButton.setOnClickListener(filterExpandCollapseListener);
            mCollapseFilterButton.setOnLongClickListener(filterLongClickListener);

            getActivity().findViewById(R.id.filter_complete_layout).setOnClickListener(filterExpandCollapseListener);
            getActivity().findViewById(R.id.filter_complete_layout).setOnLongClickListener(filterLongClickListener);
        }
    }

    /**
     * Swaps the collapsed summary row for the full filter list and asks the shared filter
     * container to lay out again.
     */
    protected static void filterLayoutExpand() {
        mCollapseFilterLayout.setVisibility(View.GONE);
        mFilterLayout.setVisibility(View.VISIBLE);
        PQFActivity.getInstance().findViewById(R.id.filter_relative).requestLayout();
    }

    /**
     * Refuses to collapse with fewer than two visible filter views. Example: with one filter, the
     * full list stays, because the summary would not save space.
     */
    protected static void filterLayoutCollapse() {
        int visibleViews = 0;

        for (int i = 0; i < mFilterLayout.getChildCount(); i++) {
            if (mFilterLayout.getChildAt(i).getVisibility() == View.VISIBLE)
                visibleViews++;
        }

        if (visibleViews < 2) {
            return;
        }
        mCollapseFilterLayout.setVisibility(View.VISIBLE);
        mFilterLayout.setVisibility(View.GONE);
        PQFActivity.getInstance().findViewById(R.id.filter_relative).requestLayout();
    }

    public void onFilterChanged() { }
    protected void onDentCountChanged(String categoryName) { }

    /**
     * Returns true when there is no category, no snapshot or an empty snapshot, so nothing is
     * hidden before counts are known. Otherwise it tests whether the category name appears in the
     * snapshot's string form.
     */
    public static boolean isCategoryInResults(String category) {
        if (category == null || mDentCountCategoryFilter == null || mDentCountCategoryFilter.isEmpty())
            return true;

        return mDentCountCategoryFilter.toString().contains(category);
    }


    /**
     * Starts a new round of count requests and marks all counts pending. It sends one request per
     * category, with the current filter ANDed with that category, and one total request built from
     * queryFilter(). Each response checks the round number it captured. Example: after rounds 5
     * and 6 start quickly, a late round-5 reply sees 6 and is ignored.
     */
    private static void getDentCounts() {
        final int dentCountSequence = ++mDentCountSequence;
        mDentCount = -1;
        for (int i = 0; i < mDentCountPerCategory.length; i++) {
            mDentCountPerCategory[i] = -1;
        }
        mDentCountCategoryFilter = filterHandler.filterCategories.copy();

        // get category dent counts
        Filter filter = filterHandler.getFilter();
        for (final ZynappStyle.Category category : ZynappStyle.Category.values()) {
            String filterString0= new Filter(Filter.Operator.and, filter, new Filter(category)).toString();

            QueryCount.get(filterString0, new Response.Listener<QueryCount.QueryCountEntry>() {
                @Override
                public void onResponse(QueryCount.QueryCountEntry response) {
                    if (dentCountSequence != mDentCountSequence) {
                        return;
                    }
                    // A count is stored by the category's ordinal, then every controller is
                    // notified with that category's name.
                    mDentCountPerCategory[category.ordinal()] = response.getCount();
                    for (PQFViewController f : PQFActivity.getAllViewControllers().values()) {
                        f.onDentCountChanged(category.name());
                    }
                }
            });
        }

    // get total dent count
    String filterString = filterHandler.queryFilter().toString();
    // The total is built from queryFilter() rather than getFilter() used above. Controllers are
    // notified with the key "total".
    QueryCount.get( filterString,
            new Response.Listener<QueryCount.QueryCountEntry>() {
                @Override
                public void onResponse(QueryCount.QueryCountEntry response) {
                    if (dentCountSequence != mDentCountSequence) {
                        return;
                    }
                    mDentCount = response.getCount();
                    Log.d("DIDX", String.format("dent count %d", mDentCount));
                    for (PQFViewController controller : PQFActivity.getAllViewControllers().values()) {
                        controller.onDentCountChanged("total");
                    }
                }
            });

  }

    protected void onAreaChanged() { }

    /**
     * False until an area response has arrived, and false again once the query filter differs from
     * the one that area was fetched for.
     */
    protected static boolean isAreaValid() {
        if (mArea == null || mAreaFilterString == null) {
            return false;
        }
        return mAreaFilterString.equals(filterHandler.queryFilter().toString());
    }

    /**
     * Staleness is judged by comparing filter strings, not by a sequence number. A reply for a
     * filter that is no longer current is dropped even when a newer request is still pending.
     */
    private static void getArea() {
        final String filterString = filterHandler.queryFilter().toString();
        QueryArea.get(filterString, new Response.Listener<QueryArea.QueryAreaEntry>() {
            @Override
            public void onResponse(QueryArea.QueryAreaEntry response) {
                if (!filterString.equals(filterHandler.queryFilter().toString())) {
                    return;
                }
                PQFViewController.mArea = response.getBounds();
                mAreaFilterString = filterString;
                for (PQFViewController f : PQFActivity.getAllViewControllers().values()) {
                    f.onAreaChanged();
                }
            }
        });
    }

    protected void onTimeChanged() { }

    protected static boolean isTimeValid() {
        if (mTimeStart == null || mTimeFilterString == null) {
            return false;
        }
        return mTimeFilterString.equals(filterHandler.queryFilter().toString());
    }

    /**
     * Same scheme as getArea: start, median and end are stored together with the filter string
     * they belong to, and each controller's onTimeChanged is called.
     */
    private static void getTime() {
        final String filterString = filterHandler.queryFilter().toString();
        QueryTime.get(filterString, new Response.Listener<QueryTime.QueryTimeEntry>() {
            @Override
            public void onResponse(QueryTime.QueryTimeEntry response) {
                if (!filterString.equals(filterHandler.queryFilter().toString())) {
                    return;
                }
                PQFViewController.mTimeStart = response.mTimeStart;
                PQFViewController.mTimeMedian = response.mTimeMedian;
                PQFViewController.mTimeEnd = response.mTimeEnd;
                mTimeFilterString = filterString;
                for (PQFViewController f : PQFActivity.getAllViewControllers().values()) {
                    f.onTimeChanged();
                }
            }
        });
    }

    /**
     * Refreshes dent counts, area and time for the current filter and notifies all view controllers.
     */
    public static void updateAllFragmentFilters() {
        getDentCounts();
        // Area and time are not requested for an empty filter, so their stored values stay as they
        // were. onFilterChanged runs right away for every controller, before any reply has
        // arrived.
        if (!filterHandler.isEmpty()) {
            getArea();
            getTime();
        }
        for (PQFViewController f : PQFActivity.getAllViewControllers().values()) {
            f.onFilterChanged();
        }
    }

    // Change filters listed on horizontal view according to filterHandler used anywhere
    public static void updateData() {
        // The adapter is refreshed from the handler's JSON form even when no filter layout has
        // been captured yet.
        filterAdapter.updateData(filterHandler.toArrayOfJsonObjects());

        if(mFilterLayout == null) return;

        // The old child count is taken before new views are added. New views go after the old
        // ones, then index 0 is removed that many times. Example: 2 old and 3 new give 5 children,
        // and two removals leave the 3 new ones.
        int childCount = mFilterLayout.getChildCount();

        for (int i = 0; i < filterAdapter.getItemCount(); i++) {
            PQFStackAdapter.InCategoriesFilterHolder viewHolder = filterAdapter
                    .createViewHolder(mFilterLayout, filterAdapter.getItemViewType(i));

            filterAdapter.bindViewHolder(viewHolder, i);
            mFilterLayout.addView(viewHolder.itemView);
        }
        // Remove the previously shown filter views
        while (childCount-- > 0) {
            mFilterLayout.removeViewAt(0);
        }

        // The summary bar, colors and collapse state are rebuilt for the new set of filter views.
        if (PQFActivity.getCurrentViewController() != null) {
            PQFActivity.getCurrentViewController().renderFiltersDependingOnCurrentView();
        }
    }


    protected void paddingMayHaveChanged() {

    }

    /**
     * Works on the container's first child and keeps its left and right padding. Nothing happens
     * for a null container or one with no children. BOTTOM ignores both arguments and uses
     * mViewHeight.
     */
    protected void setPadding(ViewGroup mainViewContainer, int topPadding, int bottomPadding) {
        if (mainViewContainer == null) return;

        View main_view = mainViewContainer.getChildAt(0);
        if (main_view == null) return;

        switch (needsPadding()) {
            case NONE:
                main_view.setPadding(main_view.getPaddingLeft(),
                        0,
                        main_view.getPaddingRight(),
                        0);
                break;
            case BOTTOM:
                main_view.setPadding(main_view.getPaddingLeft(),
                        0,
                        main_view.getPaddingRight(),
                        mViewHeight);
                break;
            case FULL:
                main_view.setPadding(main_view.getPaddingLeft(),
                topPadding,
                main_view.getPaddingRight(),
                getExtraBottomPadding()+bottomPadding);
                break;
            case VARIABLE:
                main_view.setPadding(main_view.getPaddingLeft(),
                        topPadding,
                        main_view.getPaddingRight(),
                        getExtraBottomPadding()+bottomPadding);
                break;
        }
    }

    protected boolean isVisible() {
        return mRootView.getVisibility() == View.VISIBLE;
    }

    protected abstract Object getState();

    protected abstract void setState(Object o);

    /**
     * Scales the icon to scale*24dp high and keeps the aspect ratio. Example: a 48x32 bitmap
     * (ratio 1.5), scale 1 and density 2 give a height of 48 px and a width of 72 px.
     */
    protected void setActionButtonFromResource(MenuItem menuItem, int id, float scale) {
        Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(), id);
        float aspectRatio = (float)icon.getWidth()/icon.getHeight();
        Bitmap new_icon = Bitmap.createScaledBitmap(icon, (int)(ImageUtils.pxFromDp(scale*24)*aspectRatio),
                (int)(ImageUtils.pxFromDp(scale*24)), true);
        Drawable d = new BitmapDrawable(getContext().getResources(), new_icon);
        menuItem.setIcon(d);
    }

    /**
     * Describes one toolbar action: the menu item id, the drawable to draw, the title and the size
     * factor used by setActionButtonFromResource.
     */
    public static class MenuItemInfo {
        int id;
        int resId;
        String name;
        float scale;

        public MenuItemInfo(int id, int resid, String name, float scale)
        {
            this.id = id;
            this.resId = resid;
            this.name = name;
            this.scale = scale;
        }
    }
    protected MenuItemInfo[] getMenuItems() {
        return new MenuItemInfo[] {
        };
    }

    /**
     * Each item is added as show-if-room with a scaled icon, and the menu is kept in mMenu.
     * Toolbar children are then enlarged to 1.2, except that the last child is shrunk to 0.8 when
     * there are menu items. Example: 4 children and 2 items give the first three at 1.2 and the
     * last at 0.8.
     */
    protected void onCreateOptionsMenu(Toolbar toolbar, Menu menu) {
        getMenuItems();
        for (MenuItemInfo m: getMenuItems()) {
            MenuItem i = menu.add(Menu.NONE, m.id, Menu.NONE, m.name);
            i.setShowAsAction (
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
            setActionButtonFromResource(i, m.resId, m.scale);
        }
        mMenu = menu;

        int i = 0;
        for (i=0;i<toolbar.getChildCount() - (getMenuItems().length > 0 ? 1 : 0);i++) {
            toolbar.getChildAt(i).setScaleX(1.2f);
            toolbar.getChildAt(i).setScaleY(1.2f);
        }
        for (;i<toolbar.getChildCount();i++) {
            toolbar.getChildAt(i).setScaleX(0.8f);
            toolbar.getChildAt(i).setScaleY(0.8f);
        }
    }

    /**
     * Each call flips the mode. Entering shows the title "Select" and a back arrow and hides the
     * drawer indicator and home button. Leaving restores the title, turns the drawer indicator
     * back on only at the root, and shows home only inside a drill-down. The main menu is hidden
     * while selecting.
     */
    protected void selectionMode() {
        mInSelectionMode = !mInSelectionMode;

        getActivity().invalidateOptionsMenu();

        if (mInSelectionMode) {
            getActivity().mTitle.setAllCaps(false);
            getActivity().mTitle.setText("Select");
            getActivity().setDrawerIndicatorEnabled(PQFActivity.toggle, false);
            getActivity().getSupportActionBar().setHomeAsUpIndicator(R.drawable.white_back_arrow0);
            getActivity().mHomeButton.setVisibility(View.GONE);
        } else {
            getActivity().mTitle.setAllCaps(true);
            getActivity().mTitle.setText(getTitle());
            if (getActivity().mDrillDownStack.size() == 0) {
                getActivity().setDrawerIndicatorEnabled(PQFActivity.toggle, true);
                PQFActivity.toggle.syncState();
            }
            getActivity().mHomeButton.setVisibility(getActivity().mDrillDownStack.size() == 0 ? View.GONE : View.VISIBLE);
        }

        ViewGroup mainMenu = (ViewGroup) getActivity().findViewById(R.id.main_menu);

        mainMenu.setVisibility(mInSelectionMode ? View.GONE : View.VISIBLE);
        // The select bar's click listener is cleared on every toggle, in both directions.
        getActivity().findViewById(R.id.select_button_bar).setOnClickListener(null);
    }

    public void selectionChanged() {}

}
