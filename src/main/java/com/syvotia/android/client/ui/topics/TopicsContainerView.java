/*
 * Shows topics as circular bubbles that a per-frame force simulation pushes apart and pulls
 * together, with pan, fling, pinch zoom, tap and long-press handling. fetchData shows cached JSON
 * from DiskCache first, then requests fresh topics, and replaceBubbles stores the array and flags
 * a layout. onLayout filters that array by the selected submenu category, reuses bubbles by uuid,
 * adds and removes children and runs the spiral layout. doFrame, registered with Choreographer
 * while attached, applies scroll inertia, forces, positions and screen transforms, then steps a
 * badge and grey-mask animation. Zoom and scroll are static, so every instance shares them, and
 * onSubMenuChanged keeps a separate copy for each submenu.
 */
package com.syvotia.android.client.ui.topics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GestureDetectorCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.PendingJsonArrayRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ReportEvent;
import com.syvotia.android.client.data.DiskCache;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.MainMenuLayout;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.account.AccountCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicsContainerView extends ViewGroup implements Choreographer.FrameCallback, ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener{
    /**
     * Returns zoom to mStartZoom and zeroes scroll and fling velocity so doFrame stops drifting;
     * before the first layout mStartZoom is 0, and onLayout then replaces the 0 zoom.
     */
    public void resetScaleAndZoom(){
        mZoom = mStartZoom;
        mScrollX = 0;
        mScrollY = 0;
        mScrollX_velocity = 0;
        mScrollY_velocity = 0;
    }

    /**
     * Set by onSubMenuChanged and consumed in onLayout, which then removes every child and re-adds
     * the placeholder and the current submenu's bubbles.
     */
    boolean mSubMenuChanged;
    TopicsViewController mController;
    List<TopicBubbleView> mBubblesDiscover = new ArrayList<>();
    List<TopicBubbleView> mBubblesSaved = new ArrayList<>();
    /**
     * Aliases the list of the selected submenu. onLayout replaces it with a fresh list, so the
     * discover and saved lists are refreshed only when onSubMenuChanged swaps them.
     */
    List<TopicBubbleView> mBubbles = mBubblesDiscover;
    /**
     * Index of the submenu shown in mBubbles. onSubMenuChanged treats 1 as saved and any other
     * value as discover. It also indexes mNotFirstLayout and the controller's submenu options.
     */
    int mSubmenu = 0;
    public TopicsContainerView(Context context, AttributeSet attrsSet) {
        super(context, attrsSet);
        // Both detectors report back to this view; onTouchEvent decides which one sees each event.
        mScaleDetector = new ScaleGestureDetector(context, this);
        mDetector = new GestureDetectorCompat(context, this);
    }
    /**
     * Only the first bubble's topic is sent, because the loop breaks after one add; an empty
     * mBubbles sends an empty list. On success the topics are fetched again. The main menu topics
     * badge is made fully opaque without waiting for the response.
     */
    public void test_setDiscoverAllNew(final TopicsViewController controller){
        ArrayList<Topic> topics = new ArrayList<>();
        for(TopicBubbleView b : mBubbles){
            topics.add(b.mItem);
            break;
        }
        ReportEvent.changeTopicState(topics, Topic.State.state_new, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                fetchData(controller);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        final MainMenuLayout mainMenu = (MainMenuLayout) PQFActivity.getInstance().findViewById(R.id.main_menu);
        mainMenu.setBadgeAlpha(R.id.main_menu_topics, 1);
    }
    /**
     * Incremented when a GetTopics request is queued and decremented by whichever callback runs.
     * fetchData starts nothing while it is above 0, and isLoading reports it.
     */
    private int mOutstandingRequests = 0;
    /**
     * Saves the current list, zoom and scroll into the slots of the old submenu, then loads the
     * slots of the new one. For example, going from 0 to 1 stores the shown list in
     * mBubblesDiscover, and mBubbles becomes mBubblesSaved, which is empty the first time. A slot
     * zoom of 0 is replaced by mStartZoom in onLayout.
     */
    void onSubMenuChanged(){
        if(mSubmenu == mController.getSubMenuOptionSelected()){
            return;
        }
        switch(mSubmenu){
            default:
                mBubblesDiscover = mBubbles;
                mZoomDiscover = mZoom;
                mScrollXDiscover = mScrollX;
                mScrollYDiscover = mScrollY;
                break;
            case 1:
                mBubblesSaved = mBubbles;
                mZoomSaved = mZoom;
                mScrollXSaved = mScrollX;
                mScrollYSaved = mScrollY;
                break;
        }
        switch(mController.getSubMenuOptionSelected()){
            default:
                mBubbles = mBubblesDiscover;
                mZoom = mZoomDiscover;
                mScrollX = mScrollXDiscover;
                mScrollY = mScrollYDiscover;
                break;
            case 1:
                mBubbles = mBubblesSaved;
                mZoom = mZoomSaved;
                mScrollX = mScrollXSaved;
                mScrollY = mScrollYSaved;
                break;
        }

        // Recorded only after both swaps, so the early return above compares against the submenu
        // now shown.
        mSubmenu = mController.getSubMenuOptionSelected();
        mSubMenuChanged = true;
        // The last full topic array is filtered again for the new category without a network
        // request. With no array yet, mNeedsLayout stays unset and onLayout does not rebuild the
        // children.
        if(mCachedTopics != null){
            replaceBubbles(null);
        }
        requestLayout();
        doTopics3Animation();
    }
    public boolean isLoading(){
        return mOutstandingRequests > 0;
    }
    /**
     * Holds the last full array from the network or the disk cache; onLayout filters it for each
     * submenu.
     */
    Topic[] mCachedTopics = null;
    /**
     * A null argument means reuse the last array, and with none nothing happens. Children are not
     * touched here: mNeedsLayout defers the work to onLayout and also pauses the physics in
     * doFrame until then.
     */
    void replaceBubbles(Topic[] topicsIn){
        if(topicsIn == null){
            topicsIn = mCachedTopics;
        }
        if(topicsIn == null){
            return;
        }

        mCachedTopics = topicsIn;
        mNeedsLayout = true;
        requestLayout();
    }

    public void fetchData(final TopicsViewController topicsViewController){
        // Stored before the early returns, because onLayout and the touch handlers read the
        // controller.
        mController = topicsViewController;

        if(AccountCommon.getAccount(getContext()) == null){
            return;
        }
        if(mOutstandingRequests > 0){
            return;
        }
        // The disk cache is read only while no bubbles exist, so the first screen shows something
        // before the network answers. Each response is written back under the same key.
        if(mBubbles.size() == 0){
            /* Cached topics */
            JSONArray cached = DiskCache.getJSONArray(DiskCache.makeKey("topics-response"));
            if(cached != null) {
                replaceBubbles(Topic.fromJSONArray(cached));
            }
        }
        (new GetTopics(
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        DiskCache.storeString(DiskCache.makeKey("topics-response"), response.toString());
                        mOutstandingRequests--;
                        replaceBubbles(Topic.fromJSONArray(response));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mOutstandingRequests--;
            }
        })).addToQueue();
        mOutstandingRequests++;
    }
    /**
     * Set by replaceBubbles and cleared at the end of onLayout; while it is true, doFrame only
     * re-posts itself.
     */
    boolean mNeedsLayout;


    /**
     * One flag for each submenu index, 0 and 1. The first layout of a submenu snaps its bubbles to
     * their anchors instead of letting them drift there.
     */
    boolean[] mNotFirstLayout = new boolean[2];

    void doSpiralLayout(){
        for(TopicBubbleView bubble : mBubbles) {
            bubble.doSpiralLayout(getWidth(), getHeight() );
        }
    }

    void moveAllToAnchorPos(){
        for(TopicBubbleView bubble : mBubbles){
            bubble.moveToAnchor();
        }
    }
    /**
     * Zoom bounds come from the width: at maxZoom a mBaseRadius circle spans half the view. For a
     * width of 1080, maxZoom = 540/150 = 3.6, minZoom = 0.54 and mStartZoom = 1.8. A zoom of 0
     * means none has been set yet.
     */
    @Override
    protected void onLayout(boolean changed, int l, int top, int r, int bottom) {
        maxZoom = (getWidth() * 0.5f) / mBaseRadius;
        minZoom = maxZoom * 0.15f;
        mStartZoom = maxZoom * 0.5f;
        if(mZoom == 0){
            /* zoom has not got init yet */
            mZoom = mStartZoom;
        }
        // The placeholder is laid out at the origin and re-centred by translation on every pass,
        // even when no new data arrived.
        if(mNoTopicView != null) {
            mNoTopicView.layout(0, 0, mNoTopicView.getMeasuredWidth(), mNoTopicView.getMeasuredHeight());
            mNoTopicView.setTranslationX((getWidth() - mNoTopicView.getMeasuredWidth()) * 0.5f );
            mNoTopicView.setTranslationY((getHeight() - mNoTopicView.getMeasuredHeight()) * 0.5f);
        }
        if(!mNeedsLayout){
            return;
        }
        // After a submenu switch the children belong to the old list, so every child is removed.
        // The placeholder is re-added showing the variant for the submenu, followed by the current
        // bubbles.
        if(mSubMenuChanged) {
            /* Remove all circles */

            removeAllViews();
            if(mNoTopicView != null) {
                addView(mNoTopicView);
                switch(mSubmenu){
                    case 0:
                        mNoTopicView.findViewById(R.id.saved).setVisibility(View.GONE);
                        mNoTopicView.findViewById(R.id.discover).setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        mNoTopicView.findViewById(R.id.saved).setVisibility(View.VISIBLE);
                        mNoTopicView.findViewById(R.id.discover).setVisibility(View.GONE);
                        break;
                }
            }
            for(TopicBubbleView view : mBubbles){
                addView(view);
            }
            mSubMenuChanged = false;
        }
        if(mCachedTopics != null){
            // The category is the submenu option at mSubmenu, and a topic is picked when its
            // category names contain it.
            final String categoryToPickTopicsFrom = (String) mController.getSubmenuOptions()[mSubmenu];
            /*
                Patch to select those only in the category and no more than discover_size
             */
            final int discover_size = 37;
            ArrayList<Topic> selected = new ArrayList<>();
            for(int i = 0; i < mCachedTopics.length; ++i) {
                if(mCachedTopics[i].mCategoryNames.contains(categoryToPickTopicsFrom)) {
                    // For the "Discover" category only the first 37 matches in array order are
                    // kept; other categories take every match.
                    if(selected.size() < discover_size || !categoryToPickTopicsFrom.equals("Discover")){
                        selected.add(mCachedTopics[i]);
                    }
                }
            }


            // One map finds an existing bubble by uuid for reuse; the other tells which existing
            // bubbles are still selected.
            HashMap<String, TopicBubbleView> mapUuidToBubble = new HashMap<>();

            for(TopicBubbleView bubble : mBubbles){
                mapUuidToBubble.put(bubble.mItem.mUuid, bubble);
            }
            HashMap<String, Topic> map = new HashMap<>();
            for(Topic t : selected){
                map.put(t.mUuid, t);
            }
            // Bubbles whose topic is no longer selected are removed from the view. They also leave
            // the list, because newBubbles is built only from selected topics.
            for(TopicBubbleView bubble : mBubbles){
                String name = bubble.mItem.mDisplayName;
                if(!map.containsKey(bubble.mItem.mUuid)) {
                    removeView(bubble);
                }
            }

            ArrayList<TopicBubbleView> newBubbles = new ArrayList<>();

            // Topics are taken in selection order, and the index is passed to bind. An existing
            // bubble is rebound only when its hash code changed. A new bubble is added, bound,
            // laid out and snapped to its anchor so it does not fly in.
            for(int i = 0; i < selected.size(); ++i){
                Topic item = selected.get(i);
                TopicBubbleView b = mapUuidToBubble.get(item.mUuid);
                if(b != null){
                    /* Check if it needs updating */
                    if(!b.mItem.mHashCode.equals(item.mHashCode)){
                        b.bind(item, mController.mInSelectionMode, i);
                    }
                }else{
                    b = new TopicBubbleView(getContext());
                    addView(b);
                    b.bind(item, mController.mInSelectionMode, i);
                    b.doSpiralLayout(getWidth(), getHeight());
                    b.moveToAnchor();
                }
                newBubbles.add(b);
            }

            // With nothing selected, the placeholder is inflated once, set to the right variant,
            // measured unconstrained and centred. Otherwise it is removed and dropped, so it is
            // inflated afresh next time.
            if(newBubbles.size() == 0){
                if(mNoTopicView == null){
                    mNoTopicView = (View) LayoutInflater.from(getContext()).inflate(R.layout.topics_saved_no_topics , null, false);
                    switch(mSubmenu){
                        case 0:
                            mNoTopicView.findViewById(R.id.saved).setVisibility(View.GONE);
                            mNoTopicView.findViewById(R.id.discover).setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            mNoTopicView.findViewById(R.id.saved).setVisibility(View.VISIBLE);
                            mNoTopicView.findViewById(R.id.discover).setVisibility(View.GONE);
                            break;
                    }
                    addView(mNoTopicView);
                }
                mNoTopicView.measure(0,0);
                mNoTopicView.layout(0, 0, mNoTopicView.getMeasuredWidth(), mNoTopicView.getMeasuredHeight());
                mNoTopicView.setTranslationX((getWidth() - mNoTopicView.getMeasuredWidth()) * 0.5f );
                mNoTopicView.setTranslationY((getHeight() - mNoTopicView.getMeasuredHeight()) * 0.5f);
            }else if(mNoTopicView != null){
                removeView(mNoTopicView);
                mNoTopicView = null;
            }
            // The slot for this submenu picks up the new list only at the next switch in
            // onSubMenuChanged.
            mBubbles = newBubbles;
        }

        // Positions are recomputed for every bubble. On a submenu's first layout the spiral is
        // computed again and all bubbles jump to their anchors.
        doSpiralLayout();
        if(!mNotFirstLayout[mSubmenu]){
            doSpiralLayout();
            moveAllToAnchorPos();
        }
        mNotFirstLayout[mSubmenu] = true;
        // Clearing the flag lets doFrame resume the simulation; the badge animation restarts over
        // the new set.
        mNeedsLayout = false;
        doTopics3Animation();
    }
    /**
     * Maps world positions to screen translation about the view centre. Each bubble is scaled so
     * its on-screen diameter is 2 × zoom × smooth radius, using the width for both axes. For
     * example, a radius of 100 at zoom 1.8 on a 256-wide view gives a scale of 360/256 = 1.40625.
     */
    void transformCircles(){
        for(TopicBubbleView ev : mBubbles){
            ev.setTranslationX(calcTranslationX(mZoom, ev.mPosition_x, mScrollX, getWidth()));
            ev.setTranslationY(calcTranslationY(mZoom, ev.mPosition_y, mScrollY, getHeight()));
            ev.setScaleX(mZoom * ev.getSmoothRadius(getWidth(), getHeight()) * 2.0f / ev.getWidth());
            ev.setScaleY(mZoom * ev.getSmoothRadius(getWidth(), getHeight()) * 2.0f / ev.getWidth());
        }
    }
    /**
     * Stepped once per frame by doFrame, normally in declaration order. GROW_BADGE_OLD returns to
     * REMOVE_MASK while any grey mask is still visible.
     */
    enum State{
        PAUSE0,
        GROW_BADGE_NEW,
        PAUSE1,
        REMOVE_MASK,
        GROW_BADGE_OLD,
        COMPLETE,
    }
    State mState;
    /**
     * Frame countdown for the pause states. doTopics3Animation sets it to 60, and the move to
     * PAUSE1 sets it to 30.
     */
    int mWait = 60*2;
    /**
     * Restarts the sequence at PAUSE0. Every badge is hidden at scale 0. Non-new bubbles are
     * greyed to alpha 0.9 only when at least one bubble is new; otherwise nothing is greyed. The
     * new topics are then reported as displayed, even when the list is empty, and both callbacks
     * ignore the outcome.
     */
    void doTopics3Animation(){
        mState = State.PAUSE0;
        mWait = 60;
        ArrayList<Topic> newTopics = new ArrayList<>();
        for(TopicBubbleView ev : mBubbles) {
            ev.mGreyOutView.setAlpha(0);
            if(ev.mState == Topic.State.state_new) {
                newTopics.add(ev.mItem);
            }
        }
        for(TopicBubbleView ev : mBubbles) {
            ev.mBadgeView.setScaleX(0);
            ev.mBadgeView.setScaleY(0);
            if(newTopics.size() == 0){
                ev.mGreyOutView.setAlpha(0);
            }else if(ev.mState == Topic.State.state_new){
                ev.mGreyOutView.setAlpha(0);
            }else{
                ev.mGreyOutView.setAlpha(0.9f);
            }
        }
        ReportEvent.changeTopicState(newTopics, Topic.State.state_displayed, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Choreographer.getInstance().postFrameCallback(this);
        doTopics3Animation();
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Choreographer.getInstance().removeFrameCallback(this);
    }


    /**
     * mBaseRadius fixes the zoom bounds in onLayout. Because mGap is added to each radius in
     * calcForces, repulsion starts once two edges come closer than 2 × mGap.
     */
    final static float mBaseRadius = 150;
    final static float mGap = 6;
    float distance(float x0, float y0, float x1, float y1){
        return (float) Math.sqrt((x0-x1)*(x0-x1) + (y0-y1)*(y0-y1));
    }
    /**
     * Writes the unit vector from the first point to the second into out. Coincident points would
     * divide by a zero length, so they get a random unit direction instead, which still lets
     * overlapping bubbles separate.
     */
    void direction(float x0, float y0, float x1, float y1, float[] out){
        if(x0 == x1 && y0 == y1){
            float r = (float) (Math.random() * 2 * Math.PI);
            out[0] = (float) Math.sin(r);
            out[1] = (float) Math.cos(r);
            return;
        }
        float l = distance(x0, y0, x1, y1);
        out[0] = (x1 - x0)/l;
        out[1] = (y1 - y0)/l;
    }

    /**
     * Set on touch-down to the bubble under the finger and cleared on tap and fling. calcForces
     * gives it no velocity, so it stays pinned while the others move around it.
     */
    TopicBubbleView mBubbleUnder;

    /**
     * Scratch output for direction, reused for every pair to avoid allocating on each frame.
     */
    float[] dir = new float[2];

    /**
     * Number of calcForces calls and milliseconds spent in them.
     */
    int count = 0;
    int totalTime = 0;
    /**
     * Each unordered pair is visited once, because the inner loop breaks on reaching c1. Overlap,
     * as a negative edge gap, is clamped to -25 and times 5. A positive gap attracts by 50000/d²
     * capped at 0.5, and the sum is scaled by 0.2. For padded radii of 106 and 106 with centres
     * 200 apart, the gap is -12, giving -60 and a scalar of -12. With centres 300 apart, 0.556 is
     * capped to 0.5, giving a scalar of 0.1.
     */
    void calcForces(){
        long starttime = System.currentTimeMillis();
        for(TopicBubbleView c1 : mBubbles){
            final float c1_radius = c1.getSmoothRadius(getWidth(), getHeight()) + mGap;
            for(TopicBubbleView c2 : mBubbles){
                if(c1 == c2){
                    break;
                }
                final float c2_radius = c2.getSmoothRadius(getWidth(), getHeight()) + mGap;
                final float distance_between_centers = distance(c1.mPosition_x, c1.mPosition_y, c2.mPosition_x, c2.mPosition_y);
                final float distance_from_radii = distance_between_centers - (c1_radius + c2_radius);
                float f_repulse = distance_from_radii < -25 ? -25 : distance_from_radii;
                f_repulse = f_repulse > 0 ? 0 : f_repulse; /* only want to repulse */
                f_repulse = f_repulse * 5;
                float f_spring_attract = distance_from_radii > 0 ? 50000/ (distance_between_centers *
                        distance_between_centers) : 0; /* since positive */
                f_spring_attract = f_spring_attract > 0.5f ? 0.5f : f_spring_attract;
                final float force_scalar = (f_repulse + f_spring_attract) * 0.2f;
                direction(c1.mPosition_x, c1.mPosition_y, c2.mPosition_x, c2.mPosition_y, dir);

                // Each bubble's share is inversely proportional to its padded radius squared, and
                // the two shares sum to 1, so the smaller bubble moves more. Padded radii of 50
                // and 100 give shares of 0.8 and 0.2.
                final float c1_part0 = (1.0f/(c1_radius * c1_radius));
                final float c2_part0 = (1.0f/(c2_radius * c2_radius));
                final float c1_part = (c1_part0) / (c1_part0 + c2_part0);
                final float c2_part = (c2_part0) / (c1_part0 + c2_part0);
                // When either bubble is pinned, it gets no velocity change and the other takes the
                // whole impulse, since the shares sum to 1.
                if(c1 == mBubbleUnder || c2 == mBubbleUnder){
                    if(c1 == mBubbleUnder){
                        c2.mVelocity_x -= dir[0] * force_scalar * (c2_part + c1_part);
                        c2.mVelocity_y -= dir[1] * force_scalar * (c2_part + c1_part);

                    }else if(c2 == mBubbleUnder){
                        c1.mVelocity_x += dir[0] * force_scalar * (c2_part + c1_part);
                        c1.mVelocity_y += dir[1] * force_scalar * (c2_part + c1_part);
                    }
                }
                else {
                    c1.mVelocity_x += dir[0] * force_scalar * c1_part;
                    c1.mVelocity_y += dir[1] * force_scalar * c1_part;
                    c2.mVelocity_x -= dir[0] * force_scalar * c2_part;
                    c2.mVelocity_y -= dir[1] * force_scalar * c2_part;
                }
            }
        }
        long endtime = System.currentTimeMillis();
        totalTime = (int) (totalTime + (endtime - starttime));
        count ++;
    }
    /**
     * Velocity is applied, then damped to 55% each frame. A single impulse of 10 moves a bubble
     * 10, 5.5, 3.0 and so on, about 22 in total.
     */
    void updatePositions(){
        for(TopicBubbleView c1 : mBubbles){
            c1.mPosition_x += c1.mVelocity_x;
            c1.mPosition_y += c1.mVelocity_y;
        }
        for(TopicBubbleView c1 : mBubbles){
            c1.mVelocity_x *= 0.55f;
            c1.mVelocity_y *= 0.55f;
        }
    }
    /**
     * The callback is re-posted first so the loop survives the early return. While a layout is
     * pending the step is skipped, so nothing simulates a list about to be replaced.
     */
    @Override
    public void doFrame(long frameTimeNanos){
        Choreographer.getInstance().postFrameCallback(this);
        if(mNeedsLayout){
            return;
        }
        // Fling inertia moves scroll by 1% of the velocity and then decays the velocity by 10%. A
        // velocity of 2000 gives steps of 20, 18, 16.2 and so on, about 200 world units in total.
        // Subtracting makes the content follow the fling direction.
        mScrollX -= mScrollX_velocity * 0.01f;
        mScrollY -= mScrollY_velocity * 0.01f;
        clampScroll();
        mScrollX_velocity = mScrollX_velocity * 0.9f;
        mScrollY_velocity = mScrollY_velocity * 0.9f;

        // Forces come before positions, and the screen transforms last, so each frame shows the
        // positions just computed.
        calcForces();

        updatePositions();

        transformCircles();
        switch (mState){
            case PAUSE0:
                mWait--;
                if(mWait == 0){
                    mState = State.GROW_BADGE_NEW;
                }
                break;
            case PAUSE1:
                mWait--;
                if(mWait == 0){
                    mState = State.REMOVE_MASK;
                }
                break;
            // If any grey mask still shows, the state goes back to REMOVE_MASK. Otherwise the
            // first displayed bubble whose badge is below 1.1 grows by 0.05, one bubble at a time.
            // Bubbles in any other state keep a badge scale of 0.
            case GROW_BADGE_OLD:
                /* check if complete */
                boolean complete = true;
                for(TopicBubbleView ev : mBubbles) {
                    if(ev.mGreyOutView.getAlpha() != 0){
                        complete &= false;
                        break;
                    }
                }
                if(!complete){
                    mState = State.REMOVE_MASK;
                    break;
                }
                boolean needScaleMore = false;
                for(TopicBubbleView ev : mBubbles) {
                    float scale = ev.mBadgeView.getScaleX();
                    if(ev.mState == Topic.State.state_displayed && scale < 1.1f) {
                        ev.mBadgeView.setScaleX(scale + 0.05f);
                        ev.mBadgeView.setScaleY(scale + 0.05f);
                        needScaleMore = true;
                        break;
                    }
                }
                if(needScaleMore){
                    break;
                }
                mState = State.COMPLETE;
                break;
            // The badges of new bubbles grow one bubble at a time, 0.1 per frame until each
            // reaches 1.1, and then PAUSE1 waits 30 frames.
            case GROW_BADGE_NEW:
                /* check if complete */
                needScaleMore = false;
                for(TopicBubbleView ev : mBubbles) {
                    float scale = ev.mBadgeView.getScaleX();
                    if(ev.mState == Topic.State.state_new && scale < 1.1f) {
                        ev.mBadgeView.setScaleX(scale + 0.1f);
                        ev.mBadgeView.setScaleY(scale + 0.1f);
                        needScaleMore = true;
                        break;
                    }
                }
                if(needScaleMore){
                    break;
                }
                mState = State.PAUSE1;
                mWait = 30;
                break;
            // Fades the masks of non-new bubbles by 0.02 per frame, about 45 frames from 0.9. If
            // every bubble is new, or none exists, finished stays false and the state remains
            // REMOVE_MASK.
            case REMOVE_MASK:
                boolean finished = false;
                for(TopicBubbleView ev : mBubbles) {
                    if(ev.mState == Topic.State.state_new){
                        continue;
                    }
                    float alpha = ev.mGreyOutView.getAlpha() - 0.02f;
                    alpha = alpha < 0 ? 0 : alpha;
                    ev.mGreyOutView.setAlpha(alpha);
                    if(alpha == 0){
                        finished = true;
                    }
                }
                if(finished){
                    mState = State.GROW_BADGE_OLD;
                }
                break;
            case COMPLETE:
                break;
        }
    }
    /**
     * Zooms about the view centre: the position minus scroll is taken as an offset from the
     * centre, scaled, then moved back. For x = 600, scroll 0, width 1080 and zoom 1.8: (600 - 540)
     * × 1.8 + 540 = 648.
     */
    static float calcTranslationX(float zoom, float x, float scrollx, float width){
        return (x - scrollx - 0.5f * width) * zoom + 0.5f *width;
    }
    static float calcTranslationY(float zoom, float y, float scrolly, float height){
        return (y - scrolly - height * 0.5f) * zoom + height * 0.5f;
    }
    private GestureDetectorCompat mDetector;
    private ScaleGestureDetector mScaleDetector;

    /**
     * Static, so every instance shares these and they outlive any single view.
     */
    static float mStartZoom = 0;
    static float mZoom = 0;
    /**
     * Replaced by values derived from the width on every onLayout.
     */
    float maxZoom = 16.0f;
    float minZoom = 0.0625f;
    /**
     * Baseline captured in onScaleBegin; onScale scales from it rather than step by step.
     */
    float mZoomAtScaleBegin;
    float mSpanAtZoomBegin;
    static float mScrollX = 0;
    static float mScrollY = 0;
    final static int mCircleViewDefaultWidth = 256;
    static float mScrollX_velocity = 0;
    static float mScrollY_velocity = 0;

    float mScrollXSaved;
    float mScrollYSaved;
    float mScrollXDiscover;
    float mScrollYDiscover;
    /**
     * Copied from mStartZoom when the object is built, which is 0 before any layout; onLayout then
     * replaces the 0.
     */
    float mZoomSaved = mStartZoom;
    float mZoomDiscover = mStartZoom;
    /**
     * Builds the screen bounding box of all bubbles including their radii. Half of the overflow
     * beyond the view is how far the box centre may sit from the view centre, or 0 when the box
     * fits. For width 1080 and a box from 0 to 2000, the allowed centre range is 80 to 1000. A
     * centre of 1100 adds 100/zoom to scroll, shifting the content 100 px left; dividing by zoom
     * turns pixels into world units.
     */
    void clampScroll(){
        if(mBubbles.size() == 0){
            return;
        }
        float minX = 100000;
        float maxX = -100000;
        float minY = 100000;
        float maxY = -100000;
        for(TopicBubbleView ev : mBubbles){
            float x = calcTranslationX(mZoom, ev.mPosition_x, mScrollX, getWidth());
            float y = calcTranslationY(mZoom, ev.mPosition_y, mScrollY, getHeight());
            float r = mZoom * ev.getSmoothRadius(getWidth(), getHeight());
            if(x - r < minX){
                minX = x - r;
            }
            if(x + r > maxX){
                maxX = x + r;
            }
            if(y - r < minY){
                minY = y - r;
            }
            if(y + r > maxY){
                maxY = y + r;
            }
        }
        float maxScrollMoveX = (maxX - minX - getWidth() )/2;
        float maxScrollMoveY = (maxY - minY - getHeight() )/2;
        maxScrollMoveX = maxScrollMoveX < 0 ? 0 : maxScrollMoveX;
        maxScrollMoveY = maxScrollMoveY < 0 ? 0: maxScrollMoveY;

        /* Keep the centre of the bubbles within maxScrollMove of the view centre */
        float moveBackX = (minX + maxX)/2 - (getWidth() * 0.5f - maxScrollMoveX);
        if(moveBackX < 0){
            mScrollX += moveBackX / mZoom;
        }
        moveBackX = (minX + maxX)/2 - (getWidth() * 0.5f + maxScrollMoveX);
        if(moveBackX > 0){
            mScrollX += moveBackX / mZoom;
        }
        float moveBackY = (minY + maxY)/2 - (getHeight() * 0.5f - maxScrollMoveY);
        if(moveBackY < 0){
            mScrollY += moveBackY / mZoom;
        }
        moveBackY = (minY + maxY)/2 - (getHeight() * 0.5f + maxScrollMoveY);
        if(moveBackY > 0){
            mScrollY += moveBackY / mZoom;
        }
    }
    /**
     * An opaque circle is drawn first so that SRC_IN keeps bitmap pixels only inside it. The ratio
     * fits the shorter side to the diameter from the top-left, cropping the longer side at the
     * right or bottom. For example, 200×400 into 100 gives 100×200 with the bottom half cut. A
     * tinted circle is drawn over the result.
     */
    static Bitmap getCircularBitmap(Bitmap bitmap, int diameter) {
        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = 0xFF000000;
        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(output.getWidth() / 2, output.getHeight() / 2, output.getWidth() / 2 - 1, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        float ratio;
        if (bitmap.getWidth() < bitmap.getHeight()) {
            ratio = (float) canvas.getWidth() / (float) bitmap.getWidth();
        } else {
            ratio = (float) canvas.getWidth() / (float) bitmap.getHeight();
        }
        Matrix matrix = new Matrix();
        matrix.setScale(ratio, ratio);
        canvas.drawBitmap(bitmap, matrix, paint);
/* Draw grey circle on top */
        Paint paint1 = new Paint();
        paint1.setColor(0x342F49);
        // setAlpha runs after setColor, so it sets the tint's alpha to 85 of 255.
        paint1.setAlpha(85);    //transparency
        canvas.drawCircle((float)output.getWidth() *0.5f, (float)output.getHeight() *0.5f, (float)output.getWidth() * 0.5f , paint1);
        return output;
    }

    /**
     * Placeholder shown when the current submenu has no topics, and null otherwise.
     */
    View mNoTopicView;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if(!mScaleDetector.isInProgress()) {
            mDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float diff = detector.getCurrentSpan();
        float factor = diff/ mSpanAtZoomBegin;
        float newZoom = mZoomAtScaleBegin * factor;
        newZoom = newZoom < maxZoom ? newZoom : maxZoom;
        newZoom = newZoom < minZoom ? minZoom : newZoom;
        mZoom = newZoom;
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mZoomAtScaleBegin = mZoom;
        mSpanAtZoomBegin = detector.getCurrentSpan();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Touch-down stops any fling and pins the bubble under the finger for calcForces.
        mScrollY_velocity = 0;
        mScrollX_velocity = 0;
        mBubbleUnder = getBubbleUnder(e);
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        mBubbleUnder = null;
        Rect rect = new Rect();
        for(int i = 0; i < getChildCount(); ++i){
            View child = getChildAt(i);
            child.getHitRect(rect);
            if(rect.contains((int)e.getX(), (int)e.getY())){
                try{
                    TopicBubbleView view = ((TopicBubbleView) child);
                    if(mController.mInSelectionMode){
                        if(mController.mSelected.containsKey(view.mItem.mUuid)){
                            mController.mSelected.remove(view.mItem.mUuid);
                            view.mIcon.setChecked(false);
                        }else{
                            mController.mSelected.put(view.mItem.mUuid, view.mItem);
                            view.mIcon.setChecked(true);
                        }
                        mController.selectionChanged();

                    }else {
                        ArrayList<Topic> arr = new ArrayList<>();
                        arr.add(((TopicBubbleView) child).mItem);
                        ReportEvent.changeTopicState(arr, Topic.State.state_explored, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });
                        mController.onDrillDownClick(new JSONObject[]{((TopicBubbleView) child).mItem.mQueryFilter});
                        Mixpanel.trackFilter(getContext(), "topic", false, "topics", ((TopicBubbleView) child).mItem.mTopicType);
                    }
                }catch(Exception x){Log.e("TOPICSBUG", "exception", x);}
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The finger distance is divided by zoom to get world units, so content stays under the
        // finger at any zoom.
        mScrollX += distanceX / mZoom;
        mScrollY += distanceY / mZoom;
        clampScroll();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Rect rect = new Rect();
        for(int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains((int) e.getX(), (int) e.getY())) {
                try {
                    if(mController.mInSelectionMode){
                        Filter selectedFilter = mController.getSelectedFilter();
                        mController.selectionMode();/*toggle off selection mode*/
                        mController.onDrillDownLongClick(new JSONObject[]{new JSONObject(selectedFilter.toString())}, mController);
                        Mixpanel.trackFilter(getContext(), "topic", true, "topics");
                    }else {
                        mController.onDrillDownLongClick(new JSONObject[]{((TopicBubbleView) child).mItem.mQueryFilter}, ((TopicBubbleView)child));
                        Mixpanel.trackFilter(getContext(), "topic", true, "topics");
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }
                return;
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Velocity is stored in world units for doFrame to apply and decay; the pinned bubble is
        // released.
        mScrollX_velocity = velocityX / mZoom;
        mScrollY_velocity = velocityY / mZoom;
        mBubbleUnder = null;
        return true;
    }

    /**
     * Placeholder and other non-bubble children are skipped; the first matching bubble in child
     * order wins.
     */
    TopicBubbleView getBubbleUnder(MotionEvent e){
        Rect rect = new Rect();
        for(int i = 0; i < getChildCount(); ++i){
            View child = getChildAt(i);
            if(child instanceof TopicBubbleView == false){
                continue;
            }
            child.getHitRect(rect);
            if(rect.contains((int)e.getX(), (int)e.getY())){
                return (TopicBubbleView) child;
            }
        }
        return null;
    }
    /**
     * Requests the topics path built from the base URL, "gettopics", the session and the two fixed
     * arguments, in that order.
     */
    private static class GetTopics extends PendingJsonArrayRequest{
        public GetTopics(Response.Listener<JSONArray> response, Response.ErrorListener err){
            super(response, err, new String[]{"0", "1024"});
        }
        @Override
        public String getUri(String session) {
            String temp = Uri.parse(getDarcyUrl()).buildUpon()
                    .appendPath("gettopics").appendPath(session).appendPath(presleyArguments[0]).appendPath(presleyArguments[1]).build()
                    .toString();
            return temp;

        }
    }


}
