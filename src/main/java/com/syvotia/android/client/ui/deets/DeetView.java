/*
 * Displays a scrollable, sectioned grid of items fetched from the server in chunks of 64, creating
 * child views only for the rows near the screen and recycling them. A refresh, deferred to the
 * next layout pass, loads one of two things. In alphabetic order it loads an index of partitions
 * filled with placeholder items; otherwise it loads the first chunk. Binding a placeholder
 * triggers the fetch of its chunk, and each response either fills items in place or grows the
 * ordering. ItemOrdering groups Items into Sections and computes their content coordinates, and
 * doDraw turns those into translations using the shared mScroll_y, which gestures, fling frames
 * and the side ruler all change.
 */
package com.syvotia.android.client.ui.deets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseLongArray;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.PendingJsonArrayRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.loaders.Spinner;
import com.syvotia.android.client.ui.wheelviewv2.WheelViewV2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders an ordered, sectioned grid of deets
 * attached to a DeetViewController
 */

abstract public class DeetView extends FrameLayout
	implements GestureDetector.OnGestureListener, Choreographer.FrameCallback {

	/**
	 * Page size of every data request and capacity of the item-view cache; an item without an id
	 * whose offset is a multiple of it marks the start of an unloaded chunk and shows a spinner.
	 */
	final int chunkSize = 64;
	/**
	 * Column count used by getItemWidth; changing it after the first width has been cached has no
	 * effect, because mItemWidth is computed once.
	 */
	int mColumns = 4;
	/**
	 * Sizes cached lazily by _getWidth and _getHeight; 0 means not yet read.
	 */
	int mWidth, mHeight;
	int mItemWidth = 0;
	/**
	 * Reread from the tooltip settings at each dispatchDraw so ItemView can decide whether to
	 * request the who-is-this tooltip.
	 */
	boolean mShownWhoIsThisToolTip;

	/**
	 * Side index; touches at or to the right of its left edge go to it instead of the gesture
	 * detector.
	 */
	RulerView mRuler;

	String mSortOrder;

	/**
	 * Null until the first response arrives; while it is null, doDraw centres the spinner and
	 * validateScroll pins scrolling to the top padding.
	 */
	ItemOrdering mItemOrdering;
	private GestureDetectorCompat mDetector;
	DeetViewController mViewController;
	TextView mNoResultsView;
	/**
	 * When true, taps hand the cell to the controller's selection and long presses are ignored.
	 */
	boolean mInSelectionMode;

	Spinner mSpinner;

	/**
	 * Fling animation step: each frame moves dt times the velocity and damps the velocity by 0.95,
	 * stopping once its square falls below 2 (|v| under about 1.41). Example: velocity 2000 moves
	 * 20 px on the first frame and about 0.01*2000/0.05 = 400 px in total. The callback reposts
	 * itself before updating so the loop continues, and clamping happens later in doDraw through
	 * validateScroll.
	 */
	@Override
	public void doFrame(long frameTimeNanos) {
		if (mScroll_vy * mScroll_vy < 2) return;

		Choreographer.getInstance().postFrameCallback(this);

		float dt = 0.01f;
		float k = 0.95f;

		float scroll_dy = dt * mScroll_vy;
		mScroll_vy *= k;

		mScroll_y -= scroll_dy;
		mViewController.onViewScrolled(scroll_dy);

		invalidate();
	}

	/**
	 * The velocity is negated so that the same subtraction used in onScroll moves the content in
	 * the finger's direction; posting the frame callback starts the decay loop in doFrame.
	 */
	@Override
	public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float vx, float vy) {
		Log.d("peopleView", String.format("velocity %f", vx));
		mScroll_vy = -vy;
		Choreographer.getInstance().postFrameCallback(this);

		return true;
	}

	/**
	 * dy is the distance the finger moved up since the last event, so subtracting it raises the
	 * content; the controller is told of each step and the offset is clamped before redrawing.
	 */
	@Override
	public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float dx, float dy) {
		mScroll_y -= dy;
		mViewController.onViewScrolled(dy);
		validateScroll();
		invalidate();

		return true;
	}

	/**
	 * Zeroing the velocity makes the next doFrame return without reposting, which halts an ongoing
	 * fling as soon as the finger touches down.
	 */
	@Override
	public boolean onDown(MotionEvent motionEvent) {
		//needed because onTouchEvent will pass to one of its constituents only if
		//that child returned true in onDown()
		mScroll_vy = 0;
		return true;
	}

	/**
	 * Hit-tests children from the last added to the first. Headers are appended while items are
	 * inserted at index 0, so a header covering an item is met first and returns null, which keeps
	 * taps from passing through a floating header.
	 */
	private ItemView getViewUnder(MotionEvent me) {
		float x = me.getX();
		float y = me.getY();
		Rect hitRect = new Rect();
		for(int i=getChildCount()-1;i>=0;i--) { //front to back
			View v = getChildAt(i);
			v.getHitRect(hitRect);
			if (hitRect.contains((int)x, (int)y)) {
				if (v instanceof ItemView) {
					return (ItemView)(v);
				}
				if (v instanceof HeaderView) return null;
			}
		}
		return null;
	}

	/**
	 * Because onInterceptTouchEvent claims every event, item clicks only happen here: the item
	 * under the tap is found and its click listener fired.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {
		View e = getViewUnder(motionEvent);
		if (e != null) e.callOnClick();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent motionEvent) {
	}

	/**
	 * Drills down with the item's filter, unless selection mode is active or no item lies under
	 * the finger.
	 */
	@Override
	public void onLongPress(MotionEvent motionEvent) {
		if (mInSelectionMode) return;
		ItemView e = getViewUnder(motionEvent);
		if (e == null) return;
		mViewController.onDrillDownLongClick(new JSONObject[] { e.getFilter() }, e);
	}

	/**
	 * x is compared with the ruler's left edge in this view's coordinates; always returning true
	 * keeps the rest of the gesture coming here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		float x = motionEvent.getX();
		float y = motionEvent.getY();
		if (x >= mRuler.getLeft()) {
			mRuler.onTouchMove(x, y);
		} else {
			mDetector.onTouchEvent(motionEvent);
		}
		return true;
	}


	/**
	 * Maps an item offset to its bound view. When an entry is evicted or cleared by evictAll, its
	 * view is detached and parked in mSpareItemView, so getView can reuse it instead of building a
	 * new one; with a capacity of 64, at most 64 item views stay attached.
	 */
	LruCache<Integer, ItemView> mActiveItemViews = new LruCache<Integer, ItemView>(chunkSize) {
		@Override
		protected void entryRemoved(boolean evicted, Integer key, ItemView oldValue, ItemView newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
			mSpareItemView.add(oldValue);
			removeView(oldValue);
		}
	};

	/**
	 * Same recycling for section headers, keyed by heading and capped at 16.
	 */
	LruCache<String, HeaderView> mActiveHeaderViews = new LruCache<String, HeaderView>(16) {
		@Override
		protected void entryRemoved(boolean evicted, String key, HeaderView oldValue, HeaderView newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
			mSpareHeaderView.add(oldValue);
			removeView(oldValue);
		}
	};

	ArrayList<View> mSpareItemView = new ArrayList<>();
	ArrayList<View> mSpareHeaderView = new ArrayList<>();

	/**
	 * Starts true so that the first layout pass triggers the initial load.
	 */
	boolean mNeedsRefresh = true;

	/**
	 * The ruler, no-results text and spinner are added first; item views later inserted at index 0
	 * lie behind them. getMainViewColor and getNoResultsText are abstract and called here, during
	 * super-class construction, so they must not depend on the subclass's own instance fields.
	 */
	public DeetView(Context context, String sortOrder, DeetViewController vc) {
		super(context);
		mRuler = new RulerView(context);
		addView(mRuler);
		mSortOrder = sortOrder;
		mViewController = vc;

		mDetector = new GestureDetectorCompat(context, this);


		mNoResultsView = new TextView(context);
		mNoResultsView.setTextColor(getMainViewColor());
		mNoResultsView.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
		));
		mNoResultsView.setText(getNoResultsText());
		mNoResultsView.setTypeface(ZynappStyle.FontSemiBold());
		mNoResultsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		addView(mNoResultsView);

		mSpinner = new Spinner(context, null);
		mSpinner.mSolidColor = getMainViewColor();
		addView(mSpinner);
	}

	String getSortOrder() {
		return mSortOrder;
	}

	int getLeftMargin() {
		return (int) ImageUtils.pxFromDp(6);
	}

	/**
	 * Alphabetic order leaves 24dp on the right for the ruler, which is laid out between the width
	 * minus this margin and the width minus 6dp; the other orders mirror the 6dp left margin.
	 */
	int getRightMargin() {
		switch(getSortOrder()) {
			case "alphabetic": return (int) ImageUtils.pxFromDp(24);
			case "time": return getLeftMargin();
			case "count": return getLeftMargin();
		}

		return getLeftMargin();
	}

	/**
	 * Cached on the first call; falls back to the display width from ZynappActivity metrics when
	 * called before this view has a width, for example while an ItemView is being constructed.
	 */
	int _getWidth() {
		if (mWidth == 0) mWidth = getWidth() == 0 ? ZynappActivity.getMetrics().widthPixels : getWidth();
		return mWidth;
	}

	int _getHeight() {
		if (mHeight == 0) mHeight = getHeight() == 0 ? ZynappActivity.getMetrics().widthPixels : getHeight();
		return mHeight;
	}

	/**
	 * A cell's width is an equal share of the space between the margins, computed once. Example at
	 * density 1 on a 1080 px view in alphabetic order: (1080 - 24 - 6) / 4 = 262 px.
	 */
	int getItemWidth() {
		if (mItemWidth== 0)
			mItemWidth = (int) ((1.0f/mColumns)*(_getWidth()-getRightMargin()-getLeftMargin()));
		return mItemWidth;
	}

	/**
	 * Cells are square.
	 */
	int getItemHeight() {
		return getItemWidth();
	}

	int getSectionHeight() {
		return (int) ImageUtils.pxFromDp(40);
	}

	int getSectionFooterHeight() {
		return (int) ImageUtils.pxFromDp(12);
	}

	/**
	 * Children are not placed by FrameLayout's layout. Each cell and header is laid out at the
	 * origin when acquired and positioned by translation in doDraw, so this pass only sizes the
	 * overlays and runs any pending refresh.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mNoResultsView.measure(0, 0);
		mNoResultsView.layout(0, 0,
				mNoResultsView.getMeasuredWidth(),
				mNoResultsView.getMeasuredHeight()
		);

		mSpinner.layout(0, 0, (int) ImageUtils.pxFromDp(64), (int) ImageUtils.pxFromDp(64));

		if (mNeedsRefresh)
			refresh_internal();
	}

	/**
	 * Defers the load to the next layout pass instead of starting it at once.
	 */
	protected void refresh() {
		mNeedsRefresh = true;
		requestLayout();
	}

	/**
	 * Parks every child one width to the left, off screen, so views that doDraw does not
	 * reposition in this pass stay hidden; the ruler is brought back because it is always shown.
	 */
	void hideAllChildViews() {
		for(int i=0;i<getChildCount();i++) {
			getChildAt(i).setTranslationX(-_getWidth());
		}
		mRuler.setTranslationX(0);
	}

	/**
	 * Returns the header already bound to this heading; otherwise it takes a spare or new one,
	 * appends it above the other children, binds it and lays it out at the origin with the section
	 * height. doDraw then positions it by translation.
	 */
	View getView(Section s) {
		HeaderView v = mActiveHeaderViews.get(s.mHeading);
		if (v == null) {
			if (mSpareHeaderView.size() > 0) {
				v = (HeaderView)(mSpareHeaderView.remove(mSpareHeaderView.size() - 1));
			} else {
				v = new HeaderView(getContext());
			}
			addView(v);
			mActiveHeaderViews.put(s.mHeading, v);
			v.bind(s);
			v.measure(_getWidth(), getSectionHeight());
			v.layout(0, 0, _getWidth() - getRightMargin()-getLeftMargin(), getSectionHeight());
		}
		return v;
	}

	/**
	 * Same as for headers, but keyed by offset and inserted at child index 0 so that headers and
	 * overlays draw over the cells. Binding a placeholder here is what starts its chunk request.
	 */
	View getView(Item person) {
		ItemView v = mActiveItemViews.get(person.mOffset);
		if (v == null) {
			if (mSpareItemView.size() > 0) {
				v = (ItemView)(mSpareItemView.remove(mSpareItemView.size() - 1));
			} else {
				v = new ItemView(getContext());
			}
			addView(v, 0);
			mActiveItemViews.put(person.mOffset, v);
			v.bind(person);

			v.measure(getItemWidth(), getItemHeight());
			v.layout(0, 0, getItemWidth(), getItemHeight());
		}

		return v;
	}

	/**
	 * Runs on every draw and handles three states. With no ordering yet, the spinner is centred.
	 * With an empty ordering, the no-results text is centred. Otherwise, each on-screen section
	 * gets its header plus the rows from one item height above the top down to the bottom of the
	 * screen, all translated by mScroll_y.
	 */
	void doDraw() {
		validateScroll();
		float L=0;

		if (mItemOrdering == null) {
			mSpinner.setTranslationX((getWidth() - mSpinner.getWidth())*0.5f);
			mSpinner.setTranslationY((getHeight() - mSpinner.getHeight())*0.5f);
			mNoResultsView.setTranslationX(-_getWidth());
		} else {
			hideAllChildViews();

			if (mItemOrdering.mSectionsSortedMap.size() == 0) {
				mNoResultsView.setTranslationX((getWidth() - mNoResultsView.getMeasuredWidth())*0.5f);
				mNoResultsView.setTranslationY((getHeight() - mNoResultsView.getMeasuredHeight())*0.5f);
			} else {

				mRuler.setTranslationY(PQFActivity.getInstance().mMainViewTopPadding);

				for(Section s : mItemOrdering.getSections()) {
					if (s.isOnScreen()) {
						View h = getView(s);
						h.setTranslationX(L = getLeftMargin());
						h.setTranslationY(s.mY + mScroll_y);

						// Item y values are content coordinates, and -mScroll_y is the content y
						// at the top of the screen; starting one item height higher keeps a partly
						// visible top row. Binary search gives insertion points, so the range is
						// half-open, [i0, i1).
						int i0 = s.getIndexOfItemAt((int) (-mScroll_y)-getItemHeight());
						int i1 = s.getIndexOfItemAt((int) (-mScroll_y)+_getHeight());

						for (int i = i0; i < i1; i++) {
							Item per = s.getItems()[i];
							View v = getView(per);
							v.setTranslationX(L + per.mX);
							v.setTranslationY(per.mY + mScroll_y);
						}
					}
				}

				//find out which header to render as floating
				Section fs = null;
				Section nfs = null;
				// fs ends up as the first section not entirely above the top padding, and nfs as
				// the section after it; the loop breaks once nfs is set.
				for(Section si : mItemOrdering.getSections()) {
					if (fs != null) {
						nfs = si; break;
					}
					if (!si.isBeforeTopOfScreen()) {
						fs = si;
					}
				}

				if (fs == null) return;

				View f = getView(fs);
				View nf = nfs==null?null:getView(nfs);

				// The current section's header floats at the top padding; if the next header would
				// overlap it, it is pushed up to sit right above that header. Example: section
				// height 40, padding 100 and next header at 120 give 40 + 100 > 120, so the
				// floating header moves to 80.
				f.setTranslationY(PQFActivity.getInstance().mMainViewTopPadding);
				if (nf != null && nfs.isOnScreen()) {
					float ft = f.getTranslationY();
					float nft = nf.getTranslationY();
					if (getSectionHeight()+ft > nft) {
						f.setTranslationY(nft-getSectionHeight());
					}
				}

				f.setTranslationX(getLeftMargin());
			}
		}
	}

	/**
	 * Positions the children just before the framework draws them, so any scroll change only needs
	 * invalidate.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		mShownWhoIsThisToolTip = PQFActivity.getToolTipSettingBoolean("showWhoIsThisTooltip");
		doDraw();
		super.dispatchDraw(canvas);
	}

	float mScroll_vy;
	/**
	 * Offset from content to screen: screen y = content y + mScroll_y. The first validateScroll
	 * clamps the initial 1000 to the top padding.
	 */
	float mScroll_y = 1000; //initial pad

	/**
	 * Keeps mScroll_y in range. It is never above the top padding, and it is pinned there when
	 * there is no ordering or everything fits. It is never so low that the end of the last section
	 * rises above the height minus the bottom padding. Example: height 2000, bottom padding 100
	 * and last mNextY 5000 give a lowest value of -5000 + 2000 - 100 = -3100.
	 */
	void validateScroll() {
		if (mScroll_y > PQFActivity.getInstance().mMainViewTopPadding) mScroll_y = PQFActivity.getInstance().mMainViewTopPadding;

		if (mItemOrdering == null || mItemOrdering.fitsOnScreen()) {
			mScroll_y = PQFActivity.getInstance().mMainViewTopPadding;
		} else if (-mScroll_y+_getHeight()-PQFActivity.getInstance().mMainViewBottomPadding > mItemOrdering.mSectionsSortedMap.lastEntry().getValue().mNextY) {
			mScroll_y = -mItemOrdering.mSectionsSortedMap.lastEntry().getValue().mNextY+_getHeight()-PQFActivity.getInstance().mMainViewBottomPadding;
		}
	}

	/**
	 * DeetJsonArrayRequest passes the returned array to its superclass, and its getUri reads six
	 * entries of presleyArguments.
	 */
	abstract String[] getDeetJsonRequestParams(int offset, int count, String order_by, String filter);

	// returns the URI route used for index requests
	abstract String getIndexRequestRoute();

	//override this to return the color of the view
	abstract int getMainViewColor();

	abstract String getNoResultsText();

	/**
	 * Returns null, not an empty array, for a null or empty input, so Items store null for missing
	 * phone or email lists.
	 */
	public static String[] getStringArrayFromJSONArray(JSONArray a) {
		if (a != null && a.length() != 0) {
			String[] array = new String[a.length()];
			for (int i = 0, cou = a.length(); i < cou; i++) {
				String jsonString = a.optString(i);
				array[i] = jsonString;
			}
			return array;
		}
		return null;
	}

	// fetches more data from the server for display
	void getMoreData(final int offset) {
		// Pages data for the non-alphabetic orders. Offset 0 builds a new ordering, while later
		// offsets extend mItemOrdering. A full response of 64 ends with a placeholder at offset +
		// 64, and binding it calls Item.doRequest, which calls back here with that offset.
		// Example: the first response fills 0..63 and adds a mark at 64; the next call removes
		// that mark and fills 64..127.
		DeetJsonArrayRequest r = new DeetJsonArrayRequest(new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				ItemOrdering o = offset == 0 ? new ItemOrdering() : mItemOrdering;

				//if the response ended with a 64 mark, remove it
				if (offset > 0) {
					// Offsets are ascending keys, so the last key of the last section is the
					// earlier mark now being replaced.
					Section ls = o.mSectionsSortedMap.lastEntry().getValue();
					ls.mPeople.remove(ls.mPeople.lastKey());
				}

				Section s = null;
				for (int i = 0; i < response.length(); i++) {
					JSONObject jsonPerson = response.optJSONObject(i);
					String partition = DarcyUtils.optString(jsonPerson, "partition");
					// Items are grouped by their partition field; a partition first seen at this
					// offset opens a new section keyed by that offset.
					s = o.getSection(partition, offset + i);

					Item per = new Item(jsonPerson, offset + i);
					s.mPeople.put(offset + i, per);
				}

				//append the 64 mark if we got a full response
				if (response.length() == chunkSize) {
					Item per = new Item(null, offset + chunkSize);
					s.mPeople.put(offset + chunkSize, per);
				}

				// Positions are recomputed for the whole ordering and every cached view is
				// evicted, since any cell may have moved; cells are rebound on the next draw.
				o.calculatePositions();

				mActiveItemViews.evictAll();
				mActiveHeaderViews.evictAll();

				mItemOrdering = o;

				// The ruler fills the right-margin strip from 12dp below the top to 12dp above the
				// bottom padding, and it is hidden when the content fits on screen.
				mRuler.layout(
						_getWidth() - getRightMargin(),
						(int)ImageUtils.pxFromDp(12),
						_getWidth() - (int)ImageUtils.pxFromDp(6),
						_getHeight() - PQFActivity.getInstance().mMainViewBottomPadding - (int)ImageUtils.pxFromDp(12)
				);

				mRuler.setVisibility(mItemOrdering.fitsOnScreen() ? GONE : VISIBLE);

				invalidate();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.d("tagView", "error!");
			}
		}, "", offset, chunkSize, getSortOrder());
		r.addToQueue();
	}

	/**
	 * Time of the last request per chunk start offset, used by Item.doRequest to throttle requests
	 * and drop stale responses; cleared on each refresh.
	 */
	SparseLongArray mRequestTimes = new SparseLongArray();

	/**
	 * Alphabetic order first loads an index whose entries give each partition's offset and count.
	 * It creates placeholders for all of them, so the whole list and the ruler are laid out before
	 * any item data arrives, and cells then load chunk by chunk as they are bound. Other orders
	 * page through getMoreData starting from 0.
	 */
	private void refresh_internal() {
		mNeedsRefresh = false;
		mRequestTimes.clear();
		final long startTime = System.currentTimeMillis();

		if (getSortOrder().equals("alphabetic")) {
			//do index
			new IndexRequest(new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {
					long endTime = System.currentTimeMillis();
					ItemOrdering o = new ItemOrdering();
					Log.d("peopleView", String.format("index request took %d ms", endTime - startTime));
					for (int i = 0; i < response.length(); i++) {
						JSONObject index = response.optJSONObject(i);

						String partition = DarcyUtils.optString(index, "partition");
						int offset = index.optInt("offset");
						int count = index.optInt("count");
						Section s = o.getSection(partition, offset);

						for (int j = 0; j < count; j++) {
							Item per = new Item(null, offset + j);
							s.mPeople.put(offset + j, per);
						}
					}

					o.calculatePositions();

					mActiveItemViews.evictAll();
					mActiveHeaderViews.evictAll();

					mItemOrdering = o;

					mRuler.layout(
							_getWidth() - getRightMargin(),
							(int)ImageUtils.pxFromDp(12),
							_getWidth() - (int)ImageUtils.pxFromDp(6),
							_getHeight() - PQFActivity.getInstance().mMainViewBottomPadding - (int)ImageUtils.pxFromDp(12)
					);
					mRuler.setVisibility(mItemOrdering.fitsOnScreen() ? GONE : VISIBLE);
					mRuler.invalidate();

					invalidate();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Log.d("peopleView", "Index Error");
				}
			}, "{\"operation\":\"and\",\"conjuncts\":[]}").addToQueue();
		} else {
			getMoreData(0);
		}
	}

	/**
	 * A cell showing a round image, or a coloured circle with an abbreviation, plus a one-line
	 * name, an optional icon, a selection checkbox and a loading spinner. Instances are recycled,
	 * so bind resets every per-item field. The cell also serves as WheelViewV2 content.
	 */
	class ItemView extends FrameLayout implements WheelViewV2.Content {
		Paint mPaint = new Paint();
		Item mItem;
		TextView mAbbreviatedName;
		TextView mDisplayName;
		View mIcon;
		Bitmap mBitmap;
		CheckBox mCheckBox;
		boolean mWhoIsThis;
		Spinner mSpinner;

		@Override
		public String getContentDisplayValue() {
			return null;
		}

		@Override
		public String getContentProperty(String deetName) {
			return null;
		}

		@Override
		public int getContentColor() {
			return getMainViewColor();
		}

		/**
		 * Reports null at once when the item has no image digest; otherwise it requests the image
		 * as a 512dp circle and forwards the bitmap.
		 */
		@Override
		public void getContentBitmap(final Response.Listener<Bitmap> listener) {
			String digest = mItem.mImageDigest;

			if (mItem.mImageDigest == null) {
				listener.onResponse(null);
				return;
			}

			OS.i().getBitmap(
					digest, mItem.mImageURL, new Presley.Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap bitmap, boolean fresh) {
							listener.onResponse(bitmap);
						}
					}, new OS.BitmapProcess() {
						@Override
						public Bitmap process(Bitmap bitmap) {
							return ImageUtils.getCircularBitmap(bitmap, (int) ImageUtils.pxFromDp(512));
						}
					},
					OS.BitmapType.WheelViewBitmap, true
			);
		}

		ItemView(Context context) {
			super(context);

			mAbbreviatedName = new TextView(context);
			mAbbreviatedName.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mAbbreviatedName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			mAbbreviatedName.setTextColor(0xFFFFFFFF);
			mAbbreviatedName.setTypeface(ZynappStyle.FontSemiBold());
			addView(mAbbreviatedName);

			mIcon = new View(context);
			addView(mIcon);

			mDisplayName = new TextView(context);
			mDisplayName.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mDisplayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			mDisplayName.setTextColor(getMainViewColor());
			mDisplayName.setMaxLines(1);
			mDisplayName.setEllipsize(TextUtils.TruncateAt.END);
			mDisplayName.setTypeface(ZynappStyle.FontRegular());
			// The name's width is the cell width minus 20dp, or minus 30dp when icons are drawn,
			// so ellipsizing leaves room for the icon.
			mDisplayName.setMaxWidth(getItemWidth() - (int)ImageUtils.pxFromDp(
					20 + (hasDrawable() ? 10 : 0)
			));
			addView(mDisplayName);

			mCheckBox = new CheckBox(context);
			mCheckBox.setBackground(ContextCompat.getDrawable(context, R.drawable.contacts_checkbox_selector));
			mCheckBox.setButtonDrawable(null);
			mCheckBox.setVisibility(GONE);
			addView(mCheckBox);

			// In selection mode the cell goes to the controller; otherwise it drills down with
			// this item's filter. Clicks arrive through onSingleTapUp.
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mInSelectionMode)
						mViewController.clickPerson((ItemView)(view));
					else
						mViewController.onDrillDownClick(new JSONObject[]{((ItemView)view).getFilter()});
				}
			});

			mSpinner = new Spinner(getContext(), null);
			mSpinner.mSolidColor = 0xFFFFFFFF;
			addView(mSpinner);
			mSpinner.setScaleX(0.8f);
			mSpinner.setScaleY(0.8f);
		}

		/**
		 * Placeholders (null id) request their chunk here, and only a placeholder at a chunk start
		 * shows the spinner: offset 128 shows it, offset 130 does not. The abbreviation stays
		 * visible until a bitmap arrives for this same item.
		 */
		void bind(Item item) {
			mItem = item;
			mSpinner.setVisibility(
					item.mId==null&&item.mOffset%chunkSize==0 ? VISIBLE : GONE
			);
			mWhoIsThis = false;

			// A display name equal to this marker is replaced by fixed who-is-this texts and flags
			// the cell for the tooltip and the person icon.
			if (item.mDisplayName != null && item.mDisplayName.equals("zynapp:who-is-this?")) {
				mAbbreviatedName.setText("Who?");
				mDisplayName.setText("Who is this?");
				mWhoIsThis = true;
			} else {
				mAbbreviatedName.setText(item.mAbbreviatedName);
				mDisplayName.setText(item.mDisplayName);
			}

			mDisplayName.setTypeface(DeetView.this.getTypeface(item.mDeetName));

			// The checked state comes from the controller's selection, keyed by item id.
			mCheckBox.setChecked(mViewController.mSelected.get(item.mId) != null);

			mBitmap = null;

			mAbbreviatedName.setVisibility(View.VISIBLE);

			final String url = item.mImageURL;
			final String digest = item.mImageDigest;
			if (mItem.mId == null)
				item.doRequest();

			mCheckBox.setVisibility(mInSelectionMode ? VISIBLE : GONE);

			if (hasDrawable()) {
				mIcon.setBackgroundResource(getDrawable(
						mWhoIsThis ? "person" : item.mDeetName, item.mDeetCategory
				));
			}

			if (digest == null) {
				return;
			}

			OS.i().getBitmap(
					digest, url, new Presley.Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap bitmap, boolean fresh) {
							if (bitmap == null) return;
							// This recycled view may now show a different item, and applying the
							// bitmap would show the wrong image.
							if (item != mItem) return;

							mBitmap = bitmap;
							mAbbreviatedName.setVisibility(View.GONE);
							invalidate();
						}
					}, new OS.BitmapProcess() {
						@Override
						public Bitmap process(Bitmap bitmap) {
							return ImageUtils.getCircularBitmap(bitmap, (int)ImageUtils.pxFromDp(64));
						}
					},
					OS.BitmapType.DeetBitmap, true
			);
		}

		float circle_x, circle_y, circle_radius;

		/**
		 * Placeholders not at a chunk start draw a faint circle (alpha 48), and all others draw at
		 * full alpha; the children are drawn after it so text and checkbox lie on top. The tooltip
		 * is requested only for a loaded who-is-this item, while mShownWhoIsThisToolTip is false
		 * and the fling speed is low.
		 */
		@Override
		protected void dispatchDraw(Canvas canvas) {
			mPaint.setColor(getMainViewColor());
			mPaint.setAlpha(
					mItem.mId == null && mItem.mOffset % chunkSize != 0 ? 48 : 255
			);
			mPaint.setAntiAlias(true);

			if (mBitmap == null) {
				canvas.drawCircle(
						circle_x,
						circle_y,
						circle_radius,
						mPaint
				);
			} else {
				canvas.drawBitmap(mBitmap, null, new RectF(
						circle_x-circle_radius,
						circle_y-circle_radius,
						circle_x+circle_radius,
						circle_y+circle_radius
				), mPaint);
			}

			super.dispatchDraw(canvas);

			if (mWhoIsThis && !mShownWhoIsThisToolTip && mWhoIsThis && mItem.mId != null) {
				if (mScroll_vy*mScroll_vy < 2) {
					Log.d("whoisthispos", String.format("%d %d", (int) getTranslationX(), (int) getTranslationY()));
					PQFViewController.showWhoIsThisToolTip(getTranslationX(), getTranslationY());
				}
			}
		}

		/**
		 * The circle is inset by one eighth of the cell width at the sides and by two eighths at
		 * the bottom, leaving room for the name. Example with a 262 px cell: pad 32, circle
		 * spanning 32..230 across and 0..198 down, centre (131, 99), radius 99, name starting at y
		 * 198.
		 */
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);

			int pad = (int)(getItemWidth() * 0.125f);

			int c_left = pad;
			int c_right = getWidth() - pad;
			int c_top = 0;
			int c_bottom = getHeight() - pad * 2;

			circle_x = (c_right+c_left)*0.5f;
			circle_y = (c_bottom+c_top)*0.5f;
			circle_radius = (c_right-c_left)*0.5f;

			float at_width = mAbbreviatedName.getMeasuredWidth();
			float at_height = mAbbreviatedName.getMeasuredHeight();
			float at_left = circle_x-at_width*0.5f;
			float at_top = circle_y-at_height*0.5f;
			mAbbreviatedName.layout(
					(int) at_left,
					(int) at_top,
					(int) (at_left+at_width),
					(int) (at_top+at_height)
			);

			float t_width = mDisplayName.getMeasuredWidth();
			float t_height = mDisplayName.getMeasuredHeight();

			float t_left, t_top;

			// The icon and name are centred together as a pair, the icon being a square of the
			// text height to the name's left; placeholders and items without a drawable centre the
			// name alone.
			if (mItem.mId == null || getDrawable(mItem.mDeetName, 0) < 0) {
				t_left = (getWidth() - t_width) * 0.5f;
				t_top = getHeight() - pad * 2;

				mDisplayName.layout(
						(int) t_left,
						(int) t_top,
						(int) (t_left + t_width),
						(int) (t_top + t_height)
				);

				mIcon.setVisibility(View.INVISIBLE);
			} else {
				float x_padding = 0;
				float i_left = (getWidth() - t_width - (x_padding + t_height)) * 0.5f;
				float i_top = t_top = getHeight() - pad * 2;

				t_left = i_left + x_padding + t_height;

				mIcon.setVisibility(View.VISIBLE);
				mIcon.layout(
						(int)i_left,
						(int)(i_top),
						(int)(i_left + t_height),
						(int)(i_top + t_height)
				);

				mDisplayName.layout(
						(int)t_left,
						(int)t_top,
						(int)(t_left + t_width),
						(int)(t_top + t_height)
				);
			}

			// The checkbox is a square of 0.8 times the radius in the top-right corner, inset by
			// pad.
			mCheckBox.layout(
				getWidth() - (int)(circle_radius*0.8f) - pad,
				0,
				getWidth() - pad,
				(int)(circle_radius*0.8f)
			);

			mSpinner.layout(
					(int)(circle_x-circle_radius),
					(int)(circle_y-circle_radius),
					(int)(circle_x+circle_radius),
					(int)(circle_y+circle_radius)
			);
		}

		/**
		 * Wraps this item as the single token of an inSearchTokens operation with name, value and
		 * display value; returns null if building the JSON throws.
		 */
		JSONObject getFilter() {
			try {
				JSONObject filter = new JSONObject();
				filter.put("name", mItem.mDeetName);
				filter.put("value", mItem.mId);
				filter.put("displayValue", mItem.mFullName);

				JSONObject token = new JSONObject();
				token.put("operation", "inSearchTokens");
				token.put("tokens", new JSONArray().put(filter));

				return token;

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * One cell's data, keyed by its global offset in the ordering; calculatePositions sets mX and
	 * mY, and a null id marks a placeholder whose data has not arrived.
	 */
	class Item {
		int mX, mY;
		int mOffset;
		String mDisplayName;
		String mAbbreviatedName;
		String mFullName;
		String mId;
		String mImageURL;
		String mImageDigest;
		int mDeetCategory;

		String[] mPhones;
		String[] mEmails;
		String mDeetName;

		/**
		 * Loads the chunk holding this item, at most once per 20 seconds per chunk; offset 130,
		 * for example, gives chunk start 128. SparseLongArray.get returns 0 for a missing key, so
		 * the first request for a chunk always passes. Non-alphabetic orders go through
		 * getMoreData, while alphabetic ones fill the existing placeholders.
		 */
		void doRequest() {
			final long requestedTime = System.currentTimeMillis();
			final int requestOffset = mOffset/chunkSize*chunkSize;

			Long requestTime = mRequestTimes.get(requestOffset);
			if (requestTime != null && requestedTime < requestTime+20000) return; //avoid constantly refetching the same offset

			mRequestTimes.put(requestOffset, requestedTime);

			if (!mSortOrder.equals("alphabetic")) {
				getMoreData(requestOffset);
				return;
			}

			new DeetJsonArrayRequest(new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {
					Long requestTime = mRequestTimes.get(requestOffset);
					// A newer request for this chunk, or a refresh that cleared the times, makes
					// this response stale, so it is ignored.
					if (requestTime == null || requestedTime != requestTime) return;

					for (int i = 0; i < response.length(); i++) {
						JSONObject per = response.optJSONObject(i);
						int deetCategory = per.optInt("deetCategory");
						String id = DarcyUtils.optString(per, "id");
						String displayName = DarcyUtils.optString(per, "displayName");
						String abbreviatedName = DarcyUtils.optString(per, "abbreviatedName");
						String fullName = DarcyUtils.optString(per, "fullName");
						String imageDigest = DarcyUtils.optString(per, "imageDigest");
						String imageURL = DarcyUtils.optString(per, "imageURL");
						String partitionName = DarcyUtils.optString(per, "partition");
						String deetName = DarcyUtils.optString(per, "deetName");
						String[] phones = DeetView.getStringArrayFromJSONArray(
								per.optJSONArray("phones")
						);
						String[] emails = DeetView.getStringArrayFromJSONArray(
								per.optJSONArray("emails")
						);

						// Data is matched by partition and offset; entries whose section or
						// placeholder is absent are skipped.
						Section section = mItemOrdering.mSectionsMap.get(partitionName);

						if (section == null) continue;

						Item person = section.mPeople.get(requestOffset + i);

						if (person == null) continue;

						person.mDeetCategory = deetCategory;
						person.mEmails = emails;
						person.mPhones = phones;

						person.mId = id;
						person.mDisplayName = displayName;
						person.mAbbreviatedName = abbreviatedName;
						person.mFullName = fullName;
						person.mImageDigest = imageDigest;
						person.mImageURL = imageURL;
						person.mDeetName = deetName;

						// A cached cell for this offset is rebound and laid out again so it shows
						// the data at once.
						ItemView ps = mActiveItemViews.get(requestOffset+i);
						if (ps != null) {
							ps.bind(person);
							ps.measure(getItemWidth(), getItemHeight());
							ps.layout(0, 0, getItemWidth(), getItemHeight());
						}
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {

				}
			}, "", requestOffset, chunkSize, getSortOrder()).addToQueue();
		}

		/**
		 * A null object yields a placeholder that holds only its offset.
		 */
		Item(JSONObject person, int offset) {
			mOffset = offset;

			if (person == null) return;

			mImageURL = DarcyUtils.optString(person, "imageURL");
			mImageDigest = DarcyUtils.optString(person, "imageDigest");
			mId = DarcyUtils.optString(person, "id");
			mDisplayName = DarcyUtils.optString(person, "displayName");
			mAbbreviatedName = DarcyUtils.optString(person, "abbreviatedName");
			mFullName = DarcyUtils.optString(person, "fullName");
			mDeetName = DarcyUtils.optString(person, "deetName");
			mPhones = DeetView.getStringArrayFromJSONArray(
					person.optJSONArray("phones")
			);
			mEmails = DeetView.getStringArrayFromJSONArray(
					person.optJSONArray("emails")
			);
		}
	}

	/**
	 * The items of one partition, keyed by offset. calculatePositions sets its vertical span: mY
	 * is the header top and mNextY the top of the next section.
	 */
	class Section {
		private TreeMap<Integer, Item> mPeople = new TreeMap<>();
		String mHeading;
		int mY, mNextY, mOffset;

		Item[] mItem;
		int[] mItemPos;

		Section(String name, int offset) {
			mHeading = name;
			mOffset = offset;
		}

		/**
		 * The cached arrays are rebuilt when the item count changes or positions are recalculated. Items are in offset
		 * order, so positions ascend row by row.
		 */
		Item[] getItems() {
			if (mItem == null || mPeople.size() != mItem.length) {
				mItem = mPeople.values().toArray(new Item[mPeople.values().size()]);

				mItemPos = new int[mItem.length];
				for(int i=0;i<mItem.length;i++) {
					mItemPos[i] = mItem[i].mY;
				}
			}

			return mItem;
		}

		/**
		 * Binary search over the item y positions; a miss returns the insertion point. Example:
		 * two rows of four items at y 40 and 302 with yPos 100 give 4, the first item of the
		 * second row.
		 */
		int getIndexOfItemAt(int yPos) {
			getItems();

			int i = Arrays.binarySearch(mItemPos, yPos);
			if (i<0) i = -(i+1);
			return i;
		}

		//true if any part of the section lies within the visible area
		boolean isOnScreen() {
			if (mNextY+mScroll_y < 0) {
				return false;
			} else if (mY+mScroll_y > _getHeight()) {
				return false;
			}

			return true;
		}

		//true if the section ends above the top of the visible area
		boolean isBeforeTopOfScreen() {
			return mNextY+mScroll_y < PQFActivity.getInstance().mMainViewTopPadding;
		}
	}

	/**
	 * Holds the sections both by start offset, for ordered layout and drawing, and by partition
	 * name, for matching responses.
	 */
	class ItemOrdering {
		Section[] mSections;

		/**
		 * True with no sections, or when the last section ends within the view height.
		 */
		boolean fitsOnScreen() {
			return mSectionsSortedMap == null || mSectionsSortedMap.size() == 0 || (
					mSectionsSortedMap.lastEntry().getValue().mNextY <= _getHeight()
			);
		}

		//ascending access
		TreeMap<Integer, Section> mSectionsSortedMap = new TreeMap<>();

		//arbitrary access
		HashMap<String, Section> mSectionsMap = new HashMap<>();

		Section[] getSections() {
			if (mSections == null || mSections.length != mSectionsSortedMap.size()) {
				mSections =
						mSectionsSortedMap.values().
								toArray(new Section[mSectionsSortedMap.values().size()]);
			}
			return mSections;
		}

		/**
		 * The first offset seen for a partition becomes its sort key; later items of the same
		 * partition join it whatever their offset.
		 */
		Section getSection(String partitionName, int offset) {
			Section s = mSectionsMap.get(partitionName);
			if (s == null) {
				mSectionsMap.put(partitionName, s = new Section(partitionName, offset));
				mSectionsSortedMap.put(offset, s);
			}
			return s;
		}

		/**
		 * Lays the sections out top to bottom: header, rows that wrap when another cell would pass
		 * the usable width, a partial last row counted as full, then a footer. Example with 262 px
		 * cells, 1050 px usable width and five items: header at 0, first row at 40, a wrap after
		 * the fourth item since 1048 + 262 > 1050, second row at 302, mNextY = 302 + 262 + 12 =
		 * 576. Clearing mItem forces the next getItems to reread the y positions.
		 */
		void calculatePositions() {
			int t = 0, L = 0;
			for(Section s : mSectionsSortedMap.values()) {
				s.mItem = null;
				s.mY = t;
				t += getSectionHeight();

				for(Item p : s.mPeople.values()) {
					p.mX = L; p.mY = t;
					L += getItemWidth();

					if (L + getItemWidth() > _getWidth()-getRightMargin()-getLeftMargin()) {
						L = 0;
						t += getItemHeight();
					}
				}

				if (L > 0) {
					t += getItemHeight();
					L = 0;
				}

				s.mNextY = t += getSectionFooterHeight();
			}
		}
	}

	/**
	 * Draws a translucent white band behind the title, plus either a line or a progress bar chosen
	 * by bind.
	 */
	class HeaderView extends FrameLayout {
		Paint mPaint = new Paint();
		TextView mTitle;
		int mLineOffset;

		HeaderView(Context context) {
			super(context);
			mTitle = new TextView(context);
			mTitle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
			mTitle.setTextColor(getMainViewColor());
			mTitle.setTypeface(ZynappStyle.FontBold());
			addView(mTitle);
		}

		/**
		 * A positive mLineOffset draws a thin bar to the right of the title, raised that many dp
		 * from the title's bottom. Zero or negative values draw a rounded track whose filled part
		 * ends -mLineOffset percent of the way along. Example: heading "40" in count order gives
		 * -40, so the fill reaches 40% of the way between the 12dp insets.
		 */
		@Override
		protected void dispatchDraw(Canvas canvas) {
			mPaint.setColor(0xC0FFFFFF);
			canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);

			mPaint.setColor(getMainViewColor());
			mPaint.setAlpha(48);

			if (mLineOffset > 0) {
				canvas.drawRect(
						(int) t_left + mTitle.getMeasuredWidth() + ImageUtils.pxFromDp(8),
						(int) t_top + mTitle.getMeasuredHeight() - ImageUtils.pxFromDp(mLineOffset),
						getWidth() - (int) ImageUtils.pxFromDp(12),
						(int) t_top + mTitle.getMeasuredHeight() + ImageUtils.pxFromDp(4) - ImageUtils.pxFromDp(mLineOffset),
						mPaint
				);
			} else {
				float x0 = ImageUtils.pxFromDp(12);
				float x1 = getWidth()-ImageUtils.pxFromDp(12);
				float t = -mLineOffset/100.0f;
				float xt = x0*(1.0f-t)+x1*t;
				float h = (int)ImageUtils.pxFromDp(12);
				float y0 = (getHeight()-h)*0.5f;

				canvas.drawRoundRect(x0, y0, x1, y0+h, h*0.5f, h*0.5f, mPaint);

				mPaint.setColor(getMainViewColor());
				mPaint.setAlpha(255);

				canvas.drawRoundRect(x0, y0, xt, y0+h, h*0.5f, h*0.5f, mPaint);
			}

			super.dispatchDraw(canvas);
		}

		float t_left, t_top;

		/**
		 * The title sits 18dp from the left and 6dp from the top in time order, 2dp otherwise;
		 * dispatchDraw reuses t_left and t_top to place the line.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			t_left = ImageUtils.pxFromDp(18);
			t_top = ImageUtils.pxFromDp(getSortOrder().equals("time") ? 6 : 2);

			mTitle.layout(
					(int)t_left,
					(int)t_top,
					(int)t_left + (int) mTitle.getMeasuredWidth(),
					(int)t_top + (int) mTitle.getMeasuredHeight()
			);
		}

		/**
		 * The sort order picks the title size and the line style. In count order the heading is
		 * parsed as an integer that sets the bar's fill, and the title is hidden.
		 */
		void bind(Section s) {
			mTitle.setText(s.mHeading);

			switch(getSortOrder()) {
				case "alphabetic": {
					mTitle.setVisibility(VISIBLE);
					mTitle.setText(s.mHeading);
					mTitle.setTextSize(28);
					mLineOffset = 16;
					break;
				}

				case "time": {
					mTitle.setVisibility(VISIBLE);
					mTitle.setText(s.mHeading);
					mTitle.setTextSize(20);
					mLineOffset = 12;
					break;
				}

				case "count": {
					mTitle.setVisibility(GONE);
					mLineOffset = -Integer.parseInt(s.mHeading);
					break;
				}
			}

			invalidate();
		}
	}

	/**
	 * Vertical index of the section headings at the right edge; dragging on it jumps to a section.
	 */
	class RulerView extends View {
		int[] mSectionOffsets;

		RulerView(Context context) {
			super(context);
			mPaint.setTextSize(ImageUtils.pxFromDp(14));
			mPaint.setTypeface(ZynappStyle.FontBold());
		}

		Paint mPaint = new Paint();

		float mStartY, mEndY;

		/**
		 * Headings are spaced evenly from 18dp below the top to 18dp above the bottom, by index
		 * over section count minus one, and a heading whose text box would intersect the last
		 * drawn one is skipped. The pass also records the section offsets in order for
		 * onTouchMove.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			if (mItemOrdering == null || mItemOrdering.mSectionsSortedMap == null) {
				return;
			}

			mPaint.setColor(getMainViewColor());
			mPaint.setAlpha(48);

			canvas.drawRoundRect(0, 0, getWidth(), getHeight(), getWidth()*0.5f, getWidth()*0.5f, mPaint);

			int count = mItemOrdering.mSectionsSortedMap.size();

			mStartY = ImageUtils.pxFromDp(18);
			mEndY = getHeight()-ImageUtils.pxFromDp(18);

			int index = 0;
			mPaint.setColor(getMainViewColor());
			mPaint.setAlpha(255);

			mSectionOffsets = new int[mItemOrdering.mSectionsSortedMap.size()];

			Rect text_rect = new Rect();
			Rect last_rect = new Rect(0, 0, 0, 0);
			for(Map.Entry<Integer, Section> se : mItemOrdering.mSectionsSortedMap.entrySet()) {
				Section s = se.getValue();
				int off = se.getKey();
				mSectionOffsets[index] = off;

				float x = mPaint.measureText(s.mHeading);

				mPaint.getTextBounds(s.mHeading, 0, s.mHeading.length(), text_rect);

				float dy = text_rect.centerY();

				float y = mStartY + (mEndY - mStartY) * index / (count - 1.0f);
				text_rect.top += y;
				text_rect.bottom += y;

				if (!last_rect.intersect(text_rect)) {
					canvas.drawText(s.mHeading, getWidth()*0.5f-x*0.5f, y-dy, mPaint);
					last_rect.set(text_rect);
				}

				index++;
			}
		}

		/**
		 * Makes y relative to the ruler, maps it proportionally to a section index clamped to the
		 * valid range, and scrolls so that section's header sits at the top padding. Example: 26
		 * sections, start 18, end 418 and y 218 give 26*200/400 = 13.
		 */
		void onTouchMove(float x, float y) {
			if (mSectionOffsets == null) return;

			//stop scrolling
			mScroll_vy = 0;

			y -= getTranslationY();

			int index = (int)(mSectionOffsets.length * (y-mStartY) / (mEndY-mStartY));
			if (index < 0) index = 0;
			if (index >= mSectionOffsets.length) index = mSectionOffsets.length-1;

			Section s = mItemOrdering.mSectionsSortedMap.get(mSectionOffsets[index]);
			if (s == null) return;

			mScroll_y = -s.mY + PQFActivity.getInstance().mMainViewTopPadding;

			invalidate();
		}
	}

	/**
	 * The URL is the base URL, then "query", the session token and six presleyArguments entries as
	 * path segments, so each entry is path-encoded.
	 */
	class DeetJsonArrayRequest extends PendingJsonArrayRequest {
		DeetJsonArrayRequest(Response.Listener<JSONArray> listener,
							 Response.ErrorListener errorListener, String filter, int offset, int maxResults,
							 String orderBy) {

			super(listener, errorListener, getDeetJsonRequestParams(offset, maxResults, orderBy, filter));
		}

		@Override
		public String getUri(String sessionToken) {
			Uri u = Uri.parse(getDarcyUrl());

			int index = 0;

			u = u.buildUpon().
					appendPath("query").
					appendPath(sessionToken).
					appendPath(presleyArguments[index++]).
					appendPath(presleyArguments[index++]).
					appendPath(presleyArguments[index++]).
					appendPath(presleyArguments[index++]).
					appendPath(presleyArguments[index++]).
					appendPath(presleyArguments[index++]).
					build();

			return u.toString();
		}
	}

	/**
	 * The URL is the base URL, then the subclass's route, the session token and the filter as the
	 * only argument segment.
	 */
	class IndexRequest extends PendingJsonArrayRequest {
		public IndexRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, String filter) {
			super(listener, errorListener, new String[]{filter});
		}

		@Override
		public String getUri(String sessionToken) {
			Uri u = Uri.parse(getDarcyUrl());

			u = u.buildUpon().
					appendPath(DeetView.this.getIndexRequestRoute()).
					appendPath(sessionToken).
					appendPath(presleyArguments[0]).
					build();

			return u.toString();
		}
	}

	/**
	 * Taking every event keeps child views from handling touches; taps and long presses reach
	 * cells through getViewUnder instead.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true; //gesturedetector will sort out what it's interested in
	}

	/**
	 * Only the cells now cached are updated and their checkboxes cleared; other cells pick up the
	 * mode and checked state in bind.
	 */
	protected void setSelectionMode(boolean mode) {
		this.mInSelectionMode = mode;

		for(ItemView ps : mActiveItemViews.snapshot().values()) {
			ps.mCheckBox.setVisibility(mode ? View.VISIBLE : View.GONE);
			ps.mCheckBox.setChecked(false);
		}
	}

	/**
	 * Only cached cells whose item is loaded and has this id are updated.
	 */
	void setChecked(String deetId, boolean checked) {
		for(ItemView ps : mActiveItemViews.snapshot().values()) {
			if (ps.mItem.mId != null && ps.mItem.mId.equals(deetId)) {
				ps.mCheckBox.setChecked(checked);
			}
		}
	}

	/**
	 * The default -1 is treated by ItemView.onLayout as having no icon.
	 */
	int getDrawable(String deetName, int deetCategory) {
		return -1;
	}

	Typeface getTypeface(String mDeetName) {
		return ZynappStyle.FontRegular();
	}

	/**
	 * While this is false, bind sets no icon and the name width is not reduced.
	 */
	boolean hasDrawable() {
		return false;
	}
}
