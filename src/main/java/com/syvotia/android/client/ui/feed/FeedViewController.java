/*
 * Runs the feed screen: it builds a SwipeDownView list backed by a FeedAdapter, registers with a
 * FeedCache keyed by the current query filter, and copies the cache's entry list into the adapter
 * whenever the cache reports new data. onCreateView must run first, because every other method
 * uses the list and adapter it creates. A per-frame callback counts wall-clock seconds, refreshes
 * the adapter every sixtieth one and asks the cache for more when few rows remain below the
 * screen. Filter changes and swipe-down go through fetchData to loadData. Selection mode swaps the
 * toolbar for actions on the selected entries.
 */
package com.syvotia.android.client.ui.feed;

import android.graphics.Bitmap;
import android.os.Parcelable;
import android.util.Log;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.BuildConfig;
import com.syvotia.android.client.InfiniteScrollListener;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.Dialog;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.SearchListener;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.moments.MomentsActivity;
import com.syvotia.android.client.ui.share.ShareActivity;
import com.syvotia.android.client.ui.tagging.AddTagToMultipleDentRequest;
import com.syvotia.android.client.ui.tagging.TaggingActivity;
import com.syvotia.android.client.ui.wheelviewv2.WheelViewV2;

import java.util.HashSet;
import java.util.List;

public class FeedViewController extends PQFViewController implements SearchListener, Choreographer.FrameCallback, FeedCache.Listener {

    protected Response.ErrorListener errorListener;
    public SwipeDownView mRecyclerView;
    public FeedAdapter mAdapter;
    /**
     * Last non-null layout snapshot taken in onSubMenuChanged, so a null snapshot never replaces a
     * good one before it is restored.
     */
    private Parcelable mRecyclerViewState;
    /**
     * Cache feeding the adapter; it is set only when a REGISTERED_LISTENER event arrives, and it
     * stays null until then, which loadData treats as needing a fresh registration.
     */
    FeedCache mCache;
    /**
     * Wall-clock millis of the last frame that doFrame counted as a new second; starting at 0 lets
     * the first frame count.
     */
    long lastFrameTime;
    int mSeconds = 0;
    /**
     * Carried through getState and setState together with the scroll position; State keeps this
     * same set instance rather than a copy.
     */
    HashSet<Group> mGroupsExpanded = new HashSet<>();

    public String getContentDisplayValue() {
        return null;
    }

    public String getContentProperty(String propertyName) {
        return null;
    }

    @Override
    protected PQFActivity.LoadingState getLoading() {
        if (mCache != null && mCache.isWaitingResponse()) {
            return mAdapter.getItemCount() > 0 ? PQFActivity.LoadingState.LOADING_IN_BACKGROUND : PQFActivity.LoadingState.LOADING_IN_FOREGROUND;
        }
        return PQFActivity.LoadingState.LOADED;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        long now = System.currentTimeMillis();
        if (now < lastFrameTime+1000) return;
        mSeconds++;
        lastFrameTime = now;
        // The tick is counted before this check, so the 60-tick schedule keeps advancing while the
        // list is empty, but nothing is refreshed or requested until items arrive.
        if (mAdapter.getItemCount() == 0) {
            return;
        }
        // On ticks 60, 120, 180 and so on, the adapter's refresh is called.
        if (mSeconds % 60 == 0) mAdapter.refresh();
        // Rows left below the last visible one. Example: 40 items with last visible position 10
        // gives 40 - 10 - 1 = 29, under 32, so more are requested.
        if (mAdapter.getItemCount()-((LinearLayoutManager)mRecyclerView.getLayoutManager()).findLastVisibleItemPosition()-1 < 32) {
            // Skipped while a request is in flight, so the once-per-second check cannot stack
            // duplicate requests.
            if (mCache != null && !mCache.isWaitingResponse()) mCache.requestMore();
        }
    }

    @Override
    protected void onDentCountChanged(String filterTag) {
        super.onDentCountChanged(filterTag);
        // The count title is shown only for the "total" tag, when at least one drill-down level is
        // on the stack and the count is above -1. The text is the number followed by a thin space
        // and a filled circle.
        if (filterTag.equals("total") && PQFActivity.getInstance().mDrillDownStack.size() > 0) {
            if (mDentCount > -1) getActivity().mTitle.setText(String.format("%d\u2009\u25CF", mDentCount));
        }
    }

    @Override
    public void show(int position, PQFActivity.DrillDownState state, PQFActivity.DrillDown drillDown) {
        super.show(position, state, drillDown);
        // Applies the same title rule as onDentCountChanged each time the feed is shown.
        if (PQFActivity.getInstance().mDrillDownStack.size() > 0 && mDentCount > -1) {
            getActivity().mTitle.setText(String.format("%d\u2009\u25CF", mDentCount));
        }
        getActivity().findViewById(R.id.feed_view_cell_spinner).setVisibility(View.VISIBLE);
        // On drill-down the scroll to the top is posted 50 ms later on the shared handler instead
        // of running inside show.
        if (state == PQFActivity.DrillDownState.DOWN) {
            ZynappActivity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.getLayoutManager().scrollToPosition(0);
                }
            }, 50);
        }
    }

    @Override
    protected PQFActivity.ViewControllerType getType() {
        return PQFActivity.ViewControllerType.FEED;
    }

    @Override
    public Padding needsPadding() {
        return Padding.FULL;
    }

    @Override
    public int getExtraBottomPadding() {
        // 100 dp converted to pixels; setPadding adds this on top of the bottom padding it is
        // given.
        return (int) (ImageUtils.pxFromDp(100));
    }

    @Override
    protected Object getState() {
        return new State(mRecyclerView.getLayoutManager().onSaveInstanceState(), mGroupsExpanded);
    }

    @Override
    protected void setState(Object state) {
        State newState = (State)state;
        mRecyclerView.getLayoutManager().onRestoreInstanceState(newState.mLayoutState);
        mGroupsExpanded = newState.mGroupsExpanded;
    }

    @Override
    protected boolean hasCategoryFilter() {
        return true;
    }

    @Override
    public void fetchData() {
        loadData();
    }

    /**
     * Icons must stay index-aligned with getSubmenuStrings, because onSubMenuChanged reads the
     * subview name by mSubMenuOptionSelected. With GRID_VIEW, index 1 is GRID; without it, index 1
     * is LIST.
     */
    @Override
    protected Object[] getSubmenuOptions() {

        Integer detailedIcon = R.drawable.feed_subview_tagview_icon,
                listIcon = R.drawable.feed_subview_listview_icon,
                simpleIcon = R.drawable.feed_subview_fullview_icon;

        if (BuildConfig.GRID_VIEW) {
            return new Integer[] {simpleIcon,
                    R.drawable.feed_subview_gridview_icon,
                    listIcon,
                    detailedIcon};
        }

        return new Integer[] {simpleIcon,
                listIcon,
                detailedIcon};
    }

    @Override
    protected String[] getSubmenuStrings() {

        if (BuildConfig.GRID_VIEW) {
            return new String[] {"SIMPLE", "GRID", "LIST", "DETAILED"};
        }

        return new String[] {"SIMPLE", "LIST", "DETAILED"};
    }

    @Override
    protected boolean hasFilterLayout() {
        return true;
    }

    @Override
    protected int getTitle() {
        return R.string.title_feed;
    }

    @Override
    public void onFilterChanged() {
        fetchData();
    }

    LinearLayoutManager createLinearLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    protected void setPadding(ViewGroup mainViewContainer, int topPadding, int bottomPadding) {
        if (mainViewContainer == null) {
            return;
        }

        // Descends one level: the view that gets padded is the first child of the container's
        // first child.
        mainViewContainer = (ViewGroup) mainViewContainer.getChildAt(0);

        View childView = mainViewContainer.getChildAt(0);
        if (childView == null) {
            return;
        }
        // Left and right padding are kept; top is replaced, and bottom is the given value plus the
        // extra, e.g. 50 px plus the 100 dp extra.
        childView.setPadding(childView.getPaddingLeft(), topPadding, childView.getPaddingRight(), bottomPadding + getExtraBottomPadding());
    }

    @Override
    public void onSubMenuChanged() {
        // The scroll position is saved before notifyDataSetChanged and restored after it, so
        // switching subview keeps the user's place.
        if (mRecyclerView.getLayoutManager().onSaveInstanceState() != null) {
            mRecyclerViewState = mRecyclerView.getLayoutManager().onSaveInstanceState();
        }
        // The subview name is chosen by index, so this depends on the option order shared with
        // getSubmenuOptions.
        mAdapter.setSubviewType(getSubmenuStrings()[mSubMenuOptionSelected]);
        mAdapter.notifyDataSetChanged();
        mRecyclerView.getLayoutManager().onRestoreInstanceState(mRecyclerViewState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {

        mRootView = inflater.inflate(R.layout.fragment_feed, null, false);

        mRecyclerView = (SwipeDownView) mRootView.findViewById(R.id.dent_list);

        mRecyclerView.mFrameCallback = this;

        mAdapter = new FeedAdapter();
        mAdapter.setFeedViewController(this);

        // Stable ids let RecyclerView match rows across notifyDataSetChanged; the adapter's item
        // ids must stay fixed per entry for this to hold.
        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setLayoutManager(createLinearLayoutManager());

        // Only the vertical delta is passed on, to onViewScrolled.
        mRecyclerView.addOnScrollListener(new InfiniteScrollListener(new InfiniteScrollListener.LoaderCallback() {
            @Override
            public void onScrolled(int dx, int dy) {
                onViewScrolled(dy);
            }
        }));

        mRecyclerView.mOnSwipeDown = new SwipeDownView.OnSwipeDownListener() {
            @Override
            public void onSwipe() {
                // A swipe while a request is pending is ignored; one with no cache yet does
                // nothing at all.
                if (mCache != null && !mCache.isWaitingResponse()) {
                    fetchData();
                }
            }
        };

        return mRootView;
    }

    @Override
    public void onCacheUpdated(FeedCache entry, FeedCache.Event state) {

        Log.d("FEEDUPDATED", String.format("%d", entry.size()));

        // Events from any cache other than the current one are dropped, except
        // REGISTERED_LISTENER; while mCache is still null, every event is accepted.
        if (entry != mCache && state != FeedCache.Event.REGISTERED_LISTENER && mCache != null) {
            return;
        }

        // GOT_DENTS, GOT_PEOPLE and GOT_TAGS all copy the event's full entry list into the
        // adapter.
        switch (state) {
            case GOT_DENTS: {
                mAdapter.setDents(entry.getArrayList());
                break;
            }
            case GOT_PEOPLE: {
                mAdapter.setDents(entry.getArrayList());
                break;
            }
            case GOT_TAGS: {
                mAdapter.setDents(entry.getArrayList());
                break;
            }
            case REGISTERED_LISTENER: {
                // Switching caches unregisters this controller from the old one before adopting
                // the new one and handing it to the adapter.
                if (mCache != entry) {
                    if (mCache != null) {
                        FeedCache.unregister(mCache, this);
                    }
                    mCache = entry;
                    mAdapter.setCache(entry);
                }
                // An empty cache leaves the adapter as is; loadData already cleared it before
                // registering.
                if (mCache.size() == 0) break;
                mAdapter.setDents(entry.getArrayList());
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Compares the query filter's string form with the cache's original filter. A new or changed
     * filter clears the list and registers for a cache keyed by user name and that string; an
     * unchanged one only refreshes the current cache including groups. mCache itself is replaced
     * later, in onCacheUpdated.
     */
    public void loadData() {

        // True when the active filter contains an inPeriod operation; this is passed to
        // registration along with the filter.
        boolean includingPeriod = filterHandler.getByOperation(Filter.Operator.inPeriod) != null;
        String originalFilter = filterHandler.queryFilter().toString();

        if (mCache == null || !originalFilter.equals(mCache.getOriginalFilter())) {
            mAdapter.clearDents();
            mAdapter.notifyDataSetChanged();
            FeedCache.register(mAdapter, AccountCommon.getUserData("name"), filterHandler.queryFilter().toString(), includingPeriod, this);
            return;
        }

        mCache.refreshIncludingGroups();
    }

    @Override
    protected MenuItemInfo[] getMenuItems() {

        // In selection mode only the close-style Select item is offered; otherwise both search and
        // select are offered.
        if (mInSelectionMode) {
            return new MenuItemInfo[] { new MenuItemInfo(R.id.selection_mode, R.drawable.mapviewcloseicon, "Select", 1f) };
        }

        return new MenuItemInfo[] {
                new MenuItemInfo(R.id.search_item, R.drawable.search_button, "Search", 1.5f) ,
                new MenuItemInfo(R.id.selection_mode, R.drawable.select_button, "Select", 1.5f)
        };
    }

    void hideDents() {
        new Dialog(getContext(), R.layout.hide_dents, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any button other than OK leaves through selectionMode without sending anything.
                if (v.getId() != R.id.ok_click) {
                    selectionMode();
                    return;
                }

                Filter filter = mAdapter.getSelectedFilter();

                Log.d("ZYNAPPHIDE", filter.toString());

                Response.Listener<String> listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        fetchData();
                    }
                };

                Response.ErrorListener error = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ZYNAPPHIDE", String.valueOf(error.getMessage()));
                        Toast.makeText(getContext(), "Could not hide the selected entries", Toast.LENGTH_SHORT).show();
                        fetchData();
                    }
                };

                // Tags every selected dent with zynapp:hide. The success listener refreshes the feed.
                AddTagToMultipleDentRequest request = new AddTagToMultipleDentRequest(listener, error,
                        new String[] {filter.toString(), "-1", "tag", "zynapp:hide"});
                request.addToQueue();

                // Tags rows already on screen right away, before the server answers. Rows are
                // matched to selected entries by object identity, and every holder is checked
                // against every selected entry.
                for (FeedHolder holder : mAdapter.mHolders) {
                    if (!(holder instanceof DentHolder)) {
                        continue;
                    }
                    for (DentEntry entry : mAdapter.getSelected()) {
                        if (((DentHolder) holder).mDentEntry == entry) {
                            ((DentHolder) holder).addTag("tag", "zynapp:hide", "zynapp:hide");
                        }
                    }
                }

                // fetchData runs after the request's response, not right after queuing it.
                selectionMode();
            }
        }).show();
    }

    @Override
    protected void selectionMode() {
        super.selectionMode();
        getActivity().findViewById(R.id.topics_share_button).setVisibility(View.GONE);
        getActivity().findViewById(R.id.topics_edit_button).setVisibility(View.GONE);
        getActivity().findViewById(R.id.topics_save_button).setVisibility(View.GONE);
        getActivity().findViewById(R.id.topics_delete_button).setVisibility(View.GONE);
        getActivity().findViewById(R.id.merge_icon).setVisibility(View.GONE);
        getActivity().findViewById(R.id.feed_select_create_icon).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.feed_select_create_icon).setAlpha(0.5f);
        getActivity().findViewById(R.id.feed_select_create_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getAlpha() < 1f) {
                    return;
                }
                // Moments open only when at least one entry is selected.
                if (mAdapter.getSelectedCount() > 0) {
                    MomentsActivity.startActivity(getActivity(), mAdapter.getSelectedFilter().toString(), mAdapter.getSelectedCount(), mAdapter.getSelectedSongCount());
                }
            }
        });
        getActivity().findViewById(R.id.feed_select_share_icon).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.feed_select_share_icon).setAlpha(0.5f);

        getActivity().findViewById(R.id.feed_select_share_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v.getAlpha() < 1f) {
                    return;
                }

                // With a selection, shares the selected filter and its description. With none,
                // falls back to a drill-down long click on this controller and tracks a filter
                // event.
                if (mAdapter.getSelectedCount() > 0) {
                    ShareActivity.startActivity(getActivity(), mAdapter.getSelectedFilter().getFilterDescription(), mAdapter.getSelectedFilter().toString(), mAdapter.getSelectedCount(), null);
                } else {
                    mAdapter.getFeedViewController().onDrillDownLongClick(null, FeedViewController.this);
                    Mixpanel.trackFilter(getContext(), "feed", true, "feed");
                }
            }
        });

        getActivity().findViewById(R.id.feed_select_tag_icon).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.feed_select_tag_icon).setAlpha(0.5f);

        getActivity().findViewById(R.id.feed_select_tag_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v.getAlpha() < 1f) {
                    return;
                }

                TaggingActivity.startActivity(mAdapter);
            }
        });

        getActivity().findViewById(R.id.feed_select_hide_icon).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.feed_select_hide_icon).setAlpha(0.5f);

        getActivity().findViewById(R.id.feed_select_hide_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getAlpha() < 1f) {
                    return;
                }
                hideDents();
            }
        });

        // The category filter bar is hidden while selecting and shown otherwise. The adapter is
        // then told the new mode.
        if (mInSelectionMode) {
            PQFActivity.mCategoryFilterView.setVisibility(View.GONE);
        } else {
            PQFActivity.mCategoryFilterView.setVisibility(View.VISIBLE);
        }
        mAdapter.setSelectionMode(mInSelectionMode);
    }

    @Override
    public void selectionChanged() {
        super.selectionChanged();
        // Examples: 0 gives "Select", 1 gives "1 item selected", 3 gives "3 items selected".
        if (mAdapter.getSelectedCount() == 0) {
            PQFActivity.getInstance().mTitle.setText("Select");
        } else {
            PQFActivity.getInstance().mTitle.setText(
                    String.format("%d item%s selected", mAdapter.getSelectedCount(), (mAdapter.getSelectedCount() > 1 ? "s" : "")));
        }
    }

    /**
     * Adapts one DentEntry for WheelViewV2: its color comes from the entry's category, its image
     * is made circular, and "telephone_number" is its only recognized property.
     */
    public static class FeedViewItem implements WheelViewV2.Content {

        DentEntry mDentEntry;

        FeedViewItem(DentEntry dentEntry) {
            mDentEntry = dentEntry;
        }

        @Override
        public String getContentDisplayValue() {
            return null;
        }

        @Override
        public String getContentProperty(String propertyName) {
            // Any property name other than "telephone_number" falls through and returns null.
            switch (propertyName) {
                case "telephone_number": {
                    List<String> numbers = mDentEntry.getTelephoneNumbers();
                    // Returns the first number, or null when the entry's list is null or empty.
                    return (numbers != null && !numbers.isEmpty() ? numbers.get(0) : null);
                }
            }

            return null;
        }

        @Override
        public int getContentColor() {
            return ZynappStyle.Colors(mDentEntry.getCategory());
        }

        @Override
        public void getContentBitmap(final Response.Listener<Bitmap> listener) {

            // With no image digest, the listener gets null at once and no fetch starts.
            if (mDentEntry.getImageDigest() == null) {
                listener.onResponse(null);
                return;
            }

            // Passes the digest and URL to OS.i().getBitmap with a step that makes the bitmap
            // circular via ImageUtils, then forwards the result and drops the wasImmediate flag.
            OS.i().getBitmap(mDentEntry.getImageDigest(), mDentEntry.getImageUrl(), new Presley.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response, boolean wasImmediate) {
                    listener.onResponse(response);
                }
            }, new OS.BitmapProcess() {
                @Override
                public Bitmap process(Bitmap response) {
                    return ImageUtils.getCircularBitmap(response, 512);
                }
            }, OS.BitmapType.WheelViewBitmap, true);

        }
    }

    /**
     * Snapshot returned by getState and taken back by setState: the layout manager's saved state
     * plus the groups set.
     */
    class State {
        Parcelable mLayoutState;
        HashSet<Group> mGroupsExpanded;
        State(Parcelable layoutState, HashSet<Group> groupsExpanded) {
            mLayoutState = layoutState;
            mGroupsExpanded = groupsExpanded;
        }
    }
}
