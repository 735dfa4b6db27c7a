/*
 * Hosts the app's main screen: it swaps view controllers in and out of one container, keeps a
 * drill-down stack of earlier views, and runs the navigation drawer, toolbar, bottom menu and
 * analytics calls around them. Moving forward pushes a DrillDown record and slides a half-size
 * screenshot out to the left. Back, the home button and the search intent pop records and restore
 * each view's filter, submenu and state. Shared static fields carry the root view, map view,
 * controller cache and premium state over into later instances. Startup also checks premium state
 * with the server, connects billing to verify and acknowledge subscriptions, and copies account
 * preferences into local preferences. A watchdog hook drives loading indicators, forced upgrades
 * and onboarding.
 */
package com.syvotia.android.client.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.material.navigation.NavigationView;
import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.BuildConfig;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ReportEvent;
import com.syvotia.android.client.SignInHandler;
import com.syvotia.android.client.Zynapp;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.filter.FilterHandler;
import com.syvotia.android.client.filter.Search;
import com.syvotia.android.client.foregroundprovider.Uploader;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.notifications.Message;
import com.syvotia.android.client.preferences.Preferences;
import com.syvotia.android.client.premium.PremiumActivity;
import com.syvotia.android.client.premium.PurchaseAuthenticationHandler;
import com.syvotia.android.client.premium.Storage;
import com.syvotia.android.client.premium.StorageSliderText;
import com.syvotia.android.client.spotify.SpotifyRemoteSdk;
import com.syvotia.android.client.sync.DarcySyncAdapter;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.apps.PassiveProviderError;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;
import com.syvotia.android.client.ui.deets.PeopleViewController;
import com.syvotia.android.client.ui.deets.TagViewController;
import com.syvotia.android.client.ui.feed.FeedViewController;
import com.syvotia.android.client.ui.places.PlacesViewController2;
import com.syvotia.android.client.ui.search.SearchView;
import com.syvotia.android.client.ui.settings.DynamicSettingsActivity;
import com.syvotia.android.client.ui.tagging.GetCommonTagsRequest;
import com.syvotia.android.client.ui.timeline.TimelineV3ViewController;
import com.syvotia.android.client.ui.tooltips.ToolTipContainerView;
import com.syvotia.android.client.ui.topics.TopicsViewController;
import com.syvotia.android.client.ui.wheelviewv2.WheelViewController;
import com.syvotia.android.client.upgrade.UpgradeActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the billing client's purchase listener, so billing results come back into
 * onPurchasesUpdated on this activity.
 */
public class PQFActivity extends ZynappActivity implements PurchasesUpdatedListener {

    /**
     * Read from the current controller in watchdog: LOADING_IN_FOREGROUND shows the feed loader,
     * LOADING_IN_BACKGROUND shows the small toolbar spinner, and LOADED hides both.
     */
    public enum LoadingState {
        LOADED,
        LOADING_IN_BACKGROUND,
        LOADING_IN_FOREGROUND
    }

    /**
     * Each DrillDown starts both its area and its time range field at WAITING.
     */
    public enum RangeFilterState {
        WAITING,
        SET,
        USER
    }
    /**
     * Passed to a controller's show() to say how it arrived: DOWN when a view is pushed on top of
     * the stack, UP when a stored entry is restored, SIDEWAYS for a switch that leaves the stack
     * alone.
     */
    public enum DrillDownState {
        UP,
        DOWN,
        SIDEWAYS
    }
    /**
     * Keys the static controller cache and the bottom menu selection. NONE means no view has been
     * chosen yet; onResume then picks the start view from preferences, and getViewController has
     * no case for it, so it yields null.
     */
    public enum ViewControllerType {
        NONE,
        TOPICS,
        FEED,
        PLACES,
        TIMELINE,
        PEOPLE,
        TAGS,
        WHEEL
    }

    /**
     * Written by checkFreeOrPremium. getPremium counts both PREMIUM and LEGACY as premium, and
     * isEnabled lets LEGACY users gate music through a preference.
     */
    public enum FreePremiumState {
        NOTCHECKED,
        NOACCOUNT,
        LEGACY,
        FREE,
        PREMIUM,
        ERROR
    }

    /**
     * One entry of mDrillDownStack: the view type, the filter, the selected submenu option and the
     * opaque view state captured when the user drilled away from a view. setViewState feeds these
     * back in the same order so the view looks as it did before.
     */
    public class DrillDown {
        public RangeFilterState mAreaRangeFilterState = RangeFilterState.WAITING;
        public RangeFilterState mTimeRangeFilterState = RangeFilterState.WAITING;
        protected ViewControllerType mType;
        protected FilterHandler.FilterConjunct mFilter;
        protected int mSubMenuOption;
        /**
         * Whatever prev.getState() returned; it is handed back unchanged to setState when this
         * entry is restored.
         */
        public Object mViewState;
    };

    /**
     * Static handle to the most recently constructed instance. Static callbacks such as the
     * sign-in response and the image upload use it because they hold no activity reference of
     * their own.
     */
    private static PQFActivity mInstance;
    public static PQFActivity getInstance() {
        return mInstance;
    }

    public PQFActivity() {
        mInstance = this;
    }

    /**
     * Static, so the chosen view type outlives an activity instance together with the controller
     * cache below; a recreated activity resumes on the same view.
     */
    private static ViewControllerType mViewType = ViewControllerType.NONE;
    /**
     * Set by the sign-in response and read by watchdog, which starts the upgrade screen once and
     * clears the flag again.
     */
    static boolean mNeedUpgrade;
    /**
     * Only looks the type up; it never creates a controller. It returns null before the first
     * switch or while the type is NONE.
     */
    public static PQFViewController getCurrentViewController() {
        return getAllViewControllers().get(mViewType);
    }
    /**
     * Built lazily on first access and kept in a static field, so controllers are created once per
     * process and reused by every instance of this activity.
     */
    static private HashMap<ViewControllerType, PQFViewController> mViewControllers0;
    static public HashMap<ViewControllerType, PQFViewController> getAllViewControllers() {
        if(mViewControllers0 == null)
            mViewControllers0 = new HashMap<>();
        return mViewControllers0;
    }

    /**
     * Returns the cached controller, or builds one for the type and caches it. NONE matches no
     * case, so null is stored and returned, and the next call for NONE ends the same way.
     */
    public static PQFViewController getViewController(ViewControllerType type) {
        PQFViewController ret = getAllViewControllers().get(type);
        if(ret != null) {
            return ret;
        }
        switch (type) {
            case TOPICS:
                ret = new TopicsViewController();
                break;
            case PLACES:
                ret = new PlacesViewController2();
                break;
            case TIMELINE:
                ret = new TimelineV3ViewController();
                break;
            case PEOPLE:
                ret = new PeopleViewController();
                break;
            case TAGS:
                ret = new TagViewController();
                break;
            case WHEEL:
                ret = new WheelViewController();
                break;
            case FEED: {
                ret = new FeedViewController();
                // The new feed is brought to its top 100 ms after creation. wouldScroll(-1000)
                // above zero means there is distance to scroll, so any fling is stopped and the
                // scroll is run; otherwise the list simply jumps to position 0.
                final FeedViewController fvc = (FeedViewController) ret;
                // bring the new feed to its top once it is laid out
                getHandler().postDelayed(new Runnable() {
                    public void run() {
                        int willScroll = fvc.wouldScroll(-1000);
                        if (willScroll > 0) {
                            fvc.mRecyclerView.stopScroll();
                            fvc.onViewScrolled(-1000);
                        } else {
                            fvc.mRecyclerView.scrollToPosition(0);
                        }
                    }
                }, 100);
            }
            break;
        }
        // Caches every result, including the null for NONE, so later calls return the same
        // instance.
        getAllViewControllers().put(type, ret);
        return ret;
    }

    /**
     * Keeps the static mViewType and the highlighted bottom menu item in step; callers set the
     * type before showing the controller so both agree.
     */
    private void setViewType(ViewControllerType type) {
        mViewType = type;
        MainMenuLayout mainMenu = (MainMenuLayout) findViewById(R.id.main_menu);
        switch (mViewType) {
            case TOPICS:
                mainMenu.selectMenuItem(R.id.main_menu_topics);
                // Entering the topics view also hides that entry's badge by setting its alpha to
                // 0.
                mainMenu.setBadgeAlpha(R.id.main_menu_topics, 0);
                break;
            case PLACES:
                mainMenu.selectMenuItem(R.id.main_menu_places);
                break;
            case TIMELINE:
                mainMenu.selectMenuItem(R.id.main_menu_timeline);
                break;
            case PEOPLE:
                mainMenu.selectMenuItem(R.id.main_menu_people);
                break;
            case TAGS:
                mainMenu.selectMenuItem(R.id.main_menu_tags);
                break;
            case FEED:
                mainMenu.selectMenuItem(R.id.main_menu_feed);
                break;
            case WHEEL:
                // no main menu entry for the wheel
                mainMenu.selectMenuItem(-1);
                break;
        }
    }

    /**
     * With addPrevToStack and a current view, the current view is captured as a screenshot and a
     * DrillDown entry and the new view slides in DOWN. Otherwise the new view replaces it SIDEWAYS
     * with no stack change.
     */
    public void switchViewController(final ViewControllerType type, boolean addPrevToStack) {
        // mInTransition is true while renderViewToBitmap waits for a snapshot; ignoring calls then
        // keeps two pushes from racing over the screenshot views and the stack.
        if(mInTransition)
            return;

        if(getCurrentViewController() != null) {
            // The view being left is scrolled to its top first, so when it is shown again it
            // starts from the top.
            getCurrentViewController().onViewScrolled(-1000);
        }
        final PQFViewController prev = getCurrentViewController();
        if(prev != null && addPrevToStack) {
            // Kept only from the first push onward; resetTooltips instead moves it 180000 ms
            // (three minutes) into the past.
            if(mFirstInteraction == null) {
                mFirstInteraction = System.currentTimeMillis();
            }
            // remember the current view on the drill-down stack and slide in the new one
            renderViewToBitmap(findViewById(R.id.drawer_layout), 2, new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap snapshot) {
                    mScreenShotLeft.setImageBitmap(snapshot);
                    mScreenShotRight.setImageBitmap(snapshot);
                    // animSetLeft moves the drawer layout from +screen width to 0 while the left
                    // screenshot moves from 0 to -screen width, so the new view seems to push the
                    // old one off to the left.
                    animSetLeft.start();

                    // Reusing the old view's DrillDown keeps its area and time range states in the
                    // stored entry; a fresh one is made only if the view had none.
                    DrillDown drillDown = prev.mDrillDown != null ? prev.mDrillDown : new DrillDown();
                    drillDown.mType = mViewType;
                    drillDown.mFilter = PQFViewController.filterHandler.getOldFilter();
                    drillDown.mSubMenuOption = prev.mSubMenuOptionSelected;
                    drillDown.mViewState = prev.getState();
                    // Filled in only after the snapshot arrives, so the entry holds the view type
                    // before setViewType changes it a few lines below.
                    mDrillDownStack.add(drillDown);

                    // The drawer stays locked closed while anything is on the stack; it is
                    // unlocked again once back or the home button empties it.
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    setViewType(type);
                    // The pushed view starts with a fresh DrillDown, so its range filter states
                    // begin at WAITING.
                    getViewController(type).show(R.id.main_view_container, DrillDownState.DOWN, new DrillDown());
                    Mixpanel.trackView(PQFActivity.this, getString(getViewController(type).getTitle()), getViewController(type).getSubmenuString());
                }
            });
        } else {
            setViewType(type);
            PQFViewController vc = getViewController(type);
            // A sideways switch passes the old view's DrillDown on, so the range filter states
            // carry over to the new view; the analytics event is sent only with an account.
            vc.show(R.id.main_view_container, DrillDownState.SIDEWAYS, prev != null ? prev.mDrillDown : new DrillDown());
            if(AccountCommon.getAccount(this) != null) {
                Mixpanel.trackView(this, getString(vc.getTitle()), vc.getSubmenuString());
            }
        }
    }

    /**
     * Last element is the top. Back pops the last entry, the home button jumps to element 0 and
     * clears the rest, and an empty stack means the drawer indicator and badges are shown.
     */
    public ArrayList<DrillDown> mDrillDownStack = new ArrayList<>();


    /**
     * Last storage answer from requestStorageUI, null until the first one arrives;
     * configureStorageUI hides the storage section while it is null, and the premium button uses
     * it to choose between the storage dialog and the premium screen.
     */
    public Storage mStorage;
    /**
     * Created once together with mPlacesView in doAfterSplash; onResume and onPause forward the
     * lifecycle to it.
     */
    private static MapView mMapView;
    /**
     * While true, onCreate stops before doAfterSplash, and onPause, onResume, onDestroy and
     * onBackPressed skip the map, controller and analytics work.
     */
    public static boolean mSplash = true;
    /**
     * Set at the end of doAfterSplash; watchdog does nothing but the base work until then.
     */
    private static boolean mInitialised;
    public static FreePremiumState mFreePremiumState = FreePremiumState.NOTCHECKED;
    public static FreePremiumState getFreeOrPremiumState() {
        return mFreePremiumState;
    }
    /**
     * Full display width in pixels, used as the slide distance of the drill-down animations and
     * the start offset of the screenshots.
     */
    private int mScreenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    private BadgePreference mMobileUploadBadge;
    private BadgePermission mPermBadge;
    private Badge mPassiveBadge;

    private View mPremiumContainer;

    public AnimatorSet animSetRight, animSetLeft;
    public ImageView mScreenShotRight, mScreenShotLeft;

    public int mMainViewTopPadding, mMainViewBottomPadding;
    public static Long mFirstInteraction;
    /**
     * Inflated once per process and reused by later instances, which is why onCreate detaches it
     * from any earlier parent first.
     */
    public static View mRootView;

    public static View mPlacesView;

    private View mBadges;

    public boolean isUserExpandedFilter;
    /**
     * Created lazily and kept, so repeated pollLocations calls hand the location manager the same
     * listener.
     */
    LocationListener locationListener;

    /**
     * Static, so it can run without an activity instance. Without an account it sets NOACCOUNT and
     * returns with no request. Otherwise it posts the user id to the sign-in endpoint, and the
     * answer array sets mFreePremiumState from element 4 and mNeedUpgrade from element 6.
     */
    public static void checkFreeOrPremium() {
        final PQFActivity.FreePremiumState prevState = mFreePremiumState;

        if(AccountCommon.getAccount() == null) {
            mFreePremiumState = FreePremiumState.NOACCOUNT;
            return;
        }

        // The account's uuid is copied into preferences, so a later run whose account has no uuid
        // still sends the last known id; with neither, an empty string is sent.
        String userid = AccountCommon.getUserData("uuid");
        if(userid == null) {
            userid = getPrefs().getString("user_id", "");
        } else {
            getPrefs().edit().putString("user_id", userid).apply();
        }
        SignInHandler req = new SignInHandler(AccountCommon.getDarcyUrl() + "/signin/", new AbstractSimpleHttpWorker.HttpCallback() {
            @Override
            public void onIOException(IOException e) {
                // retry later
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkFreeOrPremium();
                    }
                }, 5000);
                mFreePremiumState = FreePremiumState.ERROR;
            }
            @Override
            public void onResponse(AbstractSimpleHttpWorker req, String result, int status) {
                if(status == 200) {
                    try {
                        // Parses the worker's stored result rather than the result argument.
                        JSONArray arr = new JSONArray(req.getResult());
                        // optString gives an empty string for a missing element 6, so equals is
                        // safe and only the exact upgrade marker sets the flag.
                        boolean upgrade = arr.optString(6).equals("upgrade-client");
                        if(upgrade)
                            mNeedUpgrade = true;
                        // A missing element 4 and any unknown value both end as LEGACY; for
                        // example "free" gives FREE and "premium" gives PREMIUM.
                        String premium = arr.optString(4, "legacy");
                        switch (premium) {
                            case "legacy":
                                mFreePremiumState = FreePremiumState.LEGACY;
                                break;
                            case "premium":
                                mFreePremiumState = FreePremiumState.PREMIUM;
                                break;
                            case "free":
                                mFreePremiumState = FreePremiumState.FREE;
                                break;
                            default:
                                mFreePremiumState = FreePremiumState.LEGACY;
                                break;
                        }
                        // Opens the premium screen only when this check moves the state from FREE
                        // to PREMIUM, measured against the state captured at the start of the
                        // call.
                        if(prevState == FreePremiumState.FREE && mFreePremiumState == FreePremiumState.PREMIUM) {
                            PremiumActivity.startActivity(getInstance());
                        }
                    } catch (Exception e) {
                        mFreePremiumState = FreePremiumState.ERROR;
                    }
                } else {
                    mFreePremiumState = FreePremiumState.ERROR;
                }
            }});
        // Sends the user id, the client name, a version string and a version number as the request
        // arguments.
        req.execute(new String[]{userid, Zynapp.getClientName(), "2.0.2", Integer.toString(200002)});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Setup order matters: billing and the premium check start before any UI, so the drawer
        // can show premium state once splash ends.
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // An instance launched with FLAG_ACTIVITY_BROUGHT_TO_FRONT finishes at once, before
        // billing, premium or layout setup.
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        billingInitialize();
        checkFreeOrPremium();
        checkUserPrefs();

        // The shared root view is reused; a view can have only one parent, so it is detached from
        // the old activity's hierarchy before setContentView.
        if(mRootView == null) {
            mRootView = getLayoutInflater().inflate(R.layout.navigation_drawer_activity, null);
        } else {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if(parent != null) {
                parent.removeView(mRootView);
            }
        }
        setContentView(mRootView);
        // Intents are handled before the splash check, so a start view override or a pending
        // search is recorded even while the splash is showing.
        handleIntent(getIntent());

        if(mSplash) {
            return;
        }
        // With the splash still up, the rest of setup is deferred; doAfterSplash must run later
        // for the UI fields to exist.
        doAfterSplash(savedInstanceState);
    }

    /**
     * Clears every key in the shared preferences, not only those written by checkUserPrefs.
     */
    public void removeUserPrefs() {
        mPrefs.edit().clear().apply();
    }

    /**
     * Fetches the account's preferences from the server and copies the known names into local
     * preferences; unknown names are skipped and a failed request leaves local values as they
     * were.
     */
    public void checkUserPrefs() {
        Preferences.GetAccountPreferencesRequest req = new Preferences.GetAccountPreferencesRequest(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                for(int i = 0; i < response.length(); i++) {
                    JSONObject obj = response.optJSONObject(i);
                    try {
                        switch (DarcyUtils.optString(obj, "name")) {
                            case "startview":
                                // A startview entry without a value stores "topics", which
                                // getStartView maps to TOPICS.
                                mPrefs.edit().putString(DarcyUtils.optString(obj, "name"), obj.optString("value", "topics")).apply();
                                break;
                            case "email":
                                mPrefs.edit().putString(DarcyUtils.optString(obj, "name"), DarcyUtils.optString(obj, "value")).apply();
                                break;
                            case "music":
                            case "thumbnail":
                                // music and thumbnail are stored as booleans, false when the value
                                // is missing or not a boolean.
                                mPrefs.edit().putBoolean(DarcyUtils.optString(obj, "name"), obj.optBoolean("value", false)).apply();
                                break;
                            case "ztags":
                                // ztags stores its boolean and then falls through into the
                                // mobiledata case, which stores nothing.
                                mPrefs.edit().putBoolean(DarcyUtils.optString(obj, "name"), obj.optBoolean("value", false)).apply();
                            case "mobiledata":
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
               // just ignore it silently
            }
        });
        req.addToQueue();
    }

    /**
     * Restores a popped entry. animSetRight moves the drawer layout in from -screen width while
     * the right screenshot leaves to +screen width. Then the submenu, filter and view state are
     * restored, the view is shown UP with the entry, and the drawer UI is rebuilt for the new
     * stack size.
     */
    public void setViewState(DrillDown prev) {
        animSetRight.start();
        PQFViewController vc = getViewController(prev.mType);
        // onSubMenuChanged runs only when the stored option differs from the controller's current
        // one.
        if(vc.mSubMenuOptionSelected != prev.mSubMenuOption) {
            vc.mSubMenuOptionSelected = prev.mSubMenuOption;
            vc.onSubMenuChanged();
        }
        // The filter is restored before setState and show, so the view redraws with the filter it
        // had when the entry was pushed.
        PQFViewController.filterHandler.restore(prev.mFilter);
        vc.setState(prev.mViewState);
        setViewType(prev.mType);
        vc.show(R.id.main_view_container, DrillDownState.UP, prev);
        setupNavigationDrawerUI();
    }

    /**
     * A pending mOverride wins once and is cleared. Otherwise the stored name is upper-cased, so
     * "timeline" gives TIMELINE, "contacts" and "people" both give PEOPLE, and an empty or unknown
     * name falls back to TOPICS; WHEEL is never chosen here.
     */
    private ViewControllerType getStartView(String startview) {
        if(mOverride != null) {
            ViewControllerType toReturn = mOverride;
            mOverride = null;
            return toReturn;
        }
        switch(startview.toUpperCase()) {
            case "FEED":
                return ViewControllerType.FEED;
            case "TOPICS":
                return ViewControllerType.TOPICS;
            case "PLACES":
                return ViewControllerType.PLACES;
            case "TIMELINE":
                return ViewControllerType.TIMELINE;
            case "CONTACTS":
            case "PEOPLE":
                return ViewControllerType.PEOPLE;
            case "TAGS":
                return ViewControllerType.TAGS;
            default:
                return ViewControllerType.TOPICS;
        }
    }

    @Override
    protected void onPause() {
        // Analytics are flushed on every pause, splash or not.
        Mixpanel.flush(this);

        // Static flag shared with other code; it is cleared again in onResume and fake_onResume.
        mPaused = true;
        if(mSplash) {
            super.onPause();
            return;
        }
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The remote SDK connection is dropped on every stop.
        SpotifyRemoteSdk.disconnect();
    }

    /**
     * Counts consecutive watchdog calls that found a filter set while the drill-down stack was
     * empty.
     */
    int mFilterExceptionCount = 0;

    @Override
    protected void watchdog() {
        // The base watchdog always runs; the rest waits until doAfterSplash has set mInitialised.
        super.watchdog();

        if(!mInitialised)
            return;

        // Refreshes the passive provider badge in the drawer from the latest provider errors.
        PassiveProviderError.pollForErrors(mPassiveBadge);

        // a filter left over without any drill-down is dropped after a while
        if(mDrillDownStack.size() == 0 && !PQFViewController.filterHandler.isEmpty()) {
            mFilterExceptionCount++;
            if(mFilterExceptionCount > 20) {
                PQFViewController.filterHandler.removeAll();
            }
        } else {
            mFilterExceptionCount = 0;
        }
        LoadingState loading = LoadingState.LOADED;
        // Loading is read from the controller only when no fragment is on the back stack; with a
        // fragment open it counts as LOADED, so both indicators are hidden.
        if(getCurrentViewController() != null && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            loading = getCurrentViewController().getLoading();
        }
        if(findViewById(R.id.feed_loader) != null)
            findViewById(R.id.feed_loader).setVisibility(loading == LoadingState.LOADING_IN_FOREGROUND ? View.VISIBLE : View.GONE);

        if(mToolbarSpinner != null) {
            // INVISIBLE rather than GONE keeps the spinner's space in the toolbar.
            mToolbarSpinner.setVisibility(loading == LoadingState.LOADING_IN_BACKGROUND ? View.VISIBLE : View.INVISIBLE);
        }

        // An upgrade request ends this call, so onboarding checks wait until the next one.
        if(mNeedUpgrade) {
            UpgradeActivity.startActivity(this);
            mNeedUpgrade = false;
            return;
        }

        boolean loggedIn = AccountCommon.getAccount() != null;

        // Onboarding user data opens the onboarding screen and switches to the timeline with no
        // transition animation; this repeats on each watchdog call while the value is present.
        String onboarding = AccountCommon.getUserData(this, "onboarding");
        if(onboarding != null) {
            ProviderSettingsActivity.startActivity(PQFActivity.this, ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING);
            PQFActivity.this.switchViewController(ViewControllerType.TIMELINE, false);
            PQFActivity.this.overridePendingTransition(0, 0);
        }
        // Logged-in users get nothing more here.
        if(loggedIn) {
            return;
        }

        // Logged out with a stored mail address, the account screen opens; with none, the
        // onboarding opens, a first-open event is tracked and the timeline is selected underneath.
        String mail = getPrefs().getString("mail", "");
        if(!mail.equals("")){ // known mail address: show the account screen instead of the onboarding
            ProviderSettingsActivity.startActivity(PQFActivity.this, ProviderSettingsActivity.Mode.ACCOUNT_ACTIVITY);
            return;
        }
        ProviderSettingsActivity.startActivity(PQFActivity.this, ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING);
        Mixpanel.trackOnboarding(this, "first time open");
        PQFActivity.this.switchViewController(ViewControllerType.TIMELINE, false);
        PQFActivity.this.overridePendingTransition(0, 0);
        return;
    }

    /**
     * Needs fine or coarse location permission and returns silently without both. It asks both the
     * GPS and the network provider for updates at most every 60000 ms (one minute) and 50 m. The
     * listener only logs, so the request mainly keeps location updates flowing.
     */
    void pollLocations() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
        }

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Created on the first call and kept, so every later call registers the same listener
        // object.
        if(locationListener == null) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.d("LocationSyncer", "poll location manager");
                    // location poller takes care of it
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
        }

        if (locationManager != null) {
            // Each provider has its own try, so a missing or refused GPS provider does not stop
            // the network request.
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 50, locationListener);
            } catch (Exception e) {
            }
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 50, locationListener);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Reports a provider failure for each provider whose preference is on but which lacks one of
     * its permissions. For example, "location" enabled with only coarse permission granted sends
     * provider_type "locations". Disabled providers are skipped. HashMap order means the reports
     * come in no fixed order.
     */
    private void sendProviderError() {
        HashMap<String,String[]> permissionsByPref = new HashMap<>();
        // Photo permissions come from the sync adapter's provider map rather than being listed
        // here.
        permissionsByPref.put("image", DarcySyncAdapter.providerPermissions.get("image"));
        permissionsByPref.put("contacts",new String[] {Manifest.permission.READ_CONTACTS});
        permissionsByPref.put("application/x.call-log",new String[] {Manifest.permission.READ_CALL_LOG});
        permissionsByPref.put("application/x.sms",new String[] {Manifest.permission.READ_SMS});
        permissionsByPref.put("application/calendar+json",new String[] {Manifest.permission.READ_CALENDAR});
        permissionsByPref.put("location",new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});

        for(Map.Entry<String,String[]> pref : permissionsByPref.entrySet()) {
            boolean allSet = true;
            boolean enabled = getPrefs().getBoolean(pref.getKey(), false);
            if(!enabled)
                continue;
            String perms[] = pref.getValue();
            // Every permission of a provider is checked; a single one missing marks it failed.
            for (String perm : perms) {
                int permissionCheck = this.checkCallingOrSelfPermission(perm);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    allSet = false;
                }
            }
            if(!allSet) {
                String failure = "unknown";
                // Maps the preference key to the name sent to the server; every key put into the
                // map above has a case, so "unknown" is not reached for them.
                switch(pref.getKey()) {
                    case "image" : failure = "photos"; break;
                    case "contacts" : failure = "contacts"; break;
                    case "application/x.call-log" : failure = "calls"; break;
                    case "application/x.sms" : failure = "sms"; break;
                    case "application/calendar+json" : failure = "calendars"; break;
                    case "location" : failure = "locations"; break;
                }
                try {
                    JSONObject objParam = new JSONObject();
                    objParam.put("originator_token",  Message.getUniqueTokenForDevice(this));
                    objParam.put("provider_type", failure);
                    ReportEvent.send("providerfailure", objParam);
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Static and public so code outside the activity can read whether it is in the background.
     */
    public static boolean mPaused;

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;

        // During the splash, only the paused flag changes; the map and controllers may not exist
        // yet.
        if(mSplash) {
            return;
        }

        mMapView.onResume();

        // An existing controller only refetches its data. With no view chosen yet, the start view
        // from preferences is shown; with a type set but no controller cached, that type is shown
        // again.
        if(getCurrentViewController() != null) {
            getCurrentViewController().fetchData();
        } else if(mViewType == ViewControllerType.NONE) {
             switchViewController(getStartView(mPrefs.getString("startview", "")), false);
        } else {
            switchViewController(mViewType, false);
        }


        // Location updates, new messages, clearing the search overlay, the storage dialog, the
        // visit event and the provider failure check all run after the view is set up.
        pollLocations();
        Message.checkForMessages(this);

        // Any open search overlay is closed on resume.
        if(((ViewGroup) findViewById(R.id.search_container)).getChildCount() > 0) {
            ((ViewGroup) findViewById(R.id.search_container)).removeAllViews();
        }

        Message.showMessagesOrStorageDialog(this);

        ReportEvent.send("visited", null);
        sendProviderError();
    }

    /**
     * Repeats the data refresh of onResume without calling the lifecycle super method, polling
     * locations, clearing the search overlay or reporting provider failures, and additionally
     * refreshes the storage UI. It needs a current controller, since fetchData is called without a
     * null check.
     */
    public void fake_onResume() {
        mPaused = false;

        if(mSplash) {
            return;
        }

        mMapView.onResume();

        getCurrentViewController().fetchData();
        Message.checkForMessages(this);

        ReportEvent.send("visited", null);
        requestStorageUI(null);

        Message.showMessagesOrStorageDialog(this);
        // we do not call sendProviderError here
    }


    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The drawer toggle, built in setupNavigationDrawerUI, is told about the new configuration
        // so its indicator stays in step.
        toggle.onConfigurationChanged(config);
    }

    private FlowLayout commonTagView;

    /**
     * Loads the most common tags into the flow layout and wires the expand checkbox; a failed
     * request only logs the HTTP status, or -1 when there was no network response.
     */
    protected void setupSearchTokenContextToolbar() {
        commonTagView = (FlowLayout) findViewById(R.id.commonTagView);

        GetCommonTagsRequest getMostCommonTagsRequest = new GetCommonTagsRequest(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray common_tags) {
                updateMostCommonTagsLayout(common_tags);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Volley Session error: ", String.valueOf(error.networkResponse == null ? -1 : error.networkResponse.statusCode));
            }
        }, null);

        getMostCommonTagsRequest.addToQueue();

        TextView tv = (TextView)findViewById(R.id.common_tags_header);
        tv.setTextColor(getResources().getColor(R.color.zynapp_white));

        CheckBox cb = (CheckBox) findViewById(R.id.expand_common_tags);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                // The checkbox works inverted: checked hides the tags and unchecked shows them.
                commonTagView.setVisibility(checked ? View.GONE : View.VISIBLE);
            }
        });
    }

    // Handler for purchases updated event
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Handles only an OK result with a purchase list while an account exists. Each purchased
        // item containing the premium subscription product goes to the server for verification,
        // and the callback then acknowledges it with Google Play if that has not been done yet.
        // Existing purchases also arrive here through queryPurchasesAsync in billingInitialize.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null
                && AccountCommon.getAccount(this) != null) {
            // Captured in a final local so the callback uses the client that existed when the
            // update arrived, even if onDestroy nulls the field meanwhile.
            final BillingClient finalMBillingClient = mBillingClient;
            // split(":", 2) cuts the constant at its first colon; element 1 is the product id
            // checked against each purchase, and element 0, "subs", is the product type used in
            // billingInitialize.
            final String productId = "subs:com.syvotia.android.client.production.premium.subscription".split(":",2)[1];
            for (Purchase purchase : purchases) {
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && purchase.getProducts().contains(productId) ) {
                    final String pToken = purchase.getPurchaseToken();
                    // let the server verify the purchase, then acknowledge it at Google Play
                    PurchaseAuthenticationHandler mPurchaseAuthenticationHandler = new PurchaseAuthenticationHandler(
                            pToken, productId, () -> {
                        // Acknowledgement waits for the server's verification callback, and an
                        // already acknowledged purchase or a client that is not ready is skipped.
                        if(! purchase.isAcknowledged() && finalMBillingClient != null && finalMBillingClient.isReady()) {

                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(pToken)
                                            .build();

                            finalMBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                    billingResultPurchAck -> {
                                // A failed acknowledgement is only logged; the purchase is not
                                // retried here.
                                if (billingResultPurchAck.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    Log.w("PREMIUM", "Google Play did not acknowledge the purchase");
                                }
                            });
                        }
                    });

                    mPurchaseAuthenticationHandler.execute();
                }
            }
        }
    }

    /**
     * Null in parallel-install builds, where billing is skipped, and after onDestroy ends the
     * connection.
     */
    public BillingClient mBillingClient;

    /**
     * Builds the client with this activity as purchase listener, enables pending one-time
     * purchases and automatic reconnection, and connects. On a successful setup it queries owned
     * subscriptions and passes them to onPurchasesUpdated, so purchases already owned go through
     * the same verification and acknowledgement.
     */
    void billingInitialize() {
        if(BuildConfig.PARALLEL_INSTALL) {
            return;
        };

        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();

        BillingClient.Builder builder = BillingClient.newBuilder(this);
        mBillingClient = builder.setListener(this)
                .enablePendingPurchases(pendingPurchasesParams)
                .enableAutoServiceReconnection()
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if(mBillingClient != null) {
                        final String productType = "subs:com.syvotia.android.client.production.premium.subscription".split(":", 2)[0];

                        // existing purchases are handled like updated ones
                        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                                PQFActivity.this::onPurchasesUpdated);
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged; reconnection is left to the client's automatic
                // reconnection.
                Log.d("PREMIUM", "Google Play Billing disconnected");
            }
        });
    }

    /**
     * Builds the interactive UI once the splash is gone. The order matters: the toolbar and drawer
     * must exist before the start view is shown, the screenshot animations must exist before any
     * push or pop, and mInitialised is set only at the end so watchdog waits for all of it.
     */
    public void doAfterSplash(Bundle savedInstanceState) {

        // The places layout and its map are created once per process, and only that first creation
        // passes the saved state to the map's onCreate.
        if(mPlacesView == null) {
            mPlacesView = (
                    (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.fragment_places, null, false);

            mMapView = (MapView) mPlacesView.findViewById(R.id.map);
            mMapView.onCreate(savedInstanceState);
        }
        try {
            // A failed cache trim is only logged and does not stop setup.
            OS.trimCache(this);
        } catch(Exception e) {
            Log.e("DIDI", "Exception trying to clear cache"+e);
        }

        // On every layout pass the view paddings are recomputed: top is the toolbar container
        // height plus the submenu tabs height when visible, for example 56 + 48 = 104 px, and
        // bottom is the main menu height. The listener reads mSubMenuTabsContainer, assigned
        // further down, which is safe because it runs at layout time.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(getCurrentViewController() == null) {
                    return;
                }
                ViewGroup toolbarContainer = (ViewGroup) findViewById(R.id.all_top_bars);
                if(toolbarContainer == null)
                    return;
                int topBarHeight = toolbarContainer.getMeasuredHeight() + (mSubMenuTabsContainer.getVisibility() == View.VISIBLE ? mSubMenuTabsContainer.getMeasuredHeight() : 0);
                mMainViewTopPadding = topBarHeight;

                ViewGroup bottomMenu = (ViewGroup) findViewById(R.id.main_menu);
                if(bottomMenu == null)
                    return;

                mMainViewBottomPadding = bottomMenu.getMeasuredHeight();
                getCurrentViewController().paddingMayHaveChanged();
                getCurrentViewController().setPadding((ViewGroup) findViewById(R.id.main_view_container), mMainViewTopPadding, mMainViewBottomPadding);
            }
        });
        mPremiumContainer = findViewById(R.id.premium_switch_2);
        mPremiumContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A full storage (zero left) opens the storage dialog; otherwise, including before
                // storage has loaded, the premium screen opens.
                if(mStorage != null && mStorage.getLeft() == 0) {
                    Storage.showDialog(PQFActivity.this);
                } else {
                    PremiumActivity.startActivity(PQFActivity.this);
                }
            }
        });
        mToolbarSpinner = findViewById(R.id.toolbar_spinner);

        mFilterButtonLayout = (ViewGroup) findViewById(R.id.filter_complete_layout);
        mExplicitFilterButton = (ImageView) findViewById(R.id.explicit_filter_button);
        mExplicitFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title resource tells the views apart, so only places and timeline send the
                // range button event.
                int curType = getCurrentViewController().getTitle();
                getCurrentViewController().onDrillDownClick(getCurrentViewController().getExplicitFilter());
                switch (curType) {
                    case R.string.title_places:
                        Mixpanel.trackFilter(PQFActivity.this, "rangebutton", false, "places");
                        break;
                    case R.string.title_timeline:
                        Mixpanel.trackFilter(PQFActivity.this, "rangebutton", false, "timeline");
                        break;
                }
            }
        });
        // The long press also hands the controller itself to the drill-down handler and returns
        // true so no click follows.
        mExplicitFilterButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int curType = getCurrentViewController().getTitle();
                getCurrentViewController().onDrillDownLongClick(getCurrentViewController().getExplicitFilter(), getCurrentViewController());
                switch (curType) {
                    case R.string.title_places:
                        Mixpanel.trackFilter(PQFActivity.this, "rangebutton", true, "places");
                        break;
                    case R.string.title_timeline:
                        Mixpanel.trackFilter(PQFActivity.this, "rangebutton", true, "timeline");
                        break;
                }
                return true;
            }
        });

        mTitle = (TextView) findViewById(R.id.view_title);

        mSubMenuTabs = (ViewGroup) findViewById(R.id.submenu_tabs);

        // The listener sits on the back arrow's parent, so taps anywhere in that parent act as
        // back.
        mSubmenuBackbutton = (View) findViewById(R.id.submenu_backbutton).getParent();
        mSubmenuBackbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mHomeButton = findViewById(R.id.home_button_container);

        mSubMenuTabsContainer = (ViewGroup) findViewById(R.id.submenu_tabs_container);
        mSubMenuTabs = (ViewGroup) findViewById(R.id.submenu_tabs);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarContainer = (ViewGroup) findViewById(R.id.toolbar_container);
        setSupportActionBar(mToolbar);
        // The title is shown in mTitle, so the action bar's own title is hidden while its home
        // button stays on for the drawer toggle.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        setupNavigationDrawerUI();

        setupSearchTokenContextToolbar();

        mCategoryFilterView = (CategoryFilterView) findViewById(R.id.category_filter);


        // Runs after the category popup closes. It collects the selected categories' names into a
        // set, so no name appears twice, builds {"operation":"inCategories","categories":[...]}
        // and saves the filter before pushing. Only when pushCategories returns true is the same
        // view shown again as a pushed drill-down, so back returns to the unfiltered view.
        mCategoryFilterView.mAfterCategoryFilterPopin = new Runnable() {
            @Override
            public void run() {
                try {
                    // the new category filter.
                    Set<String> categories = new HashSet<String>();
                    for (CategoryFilterView.CategoryButton button : mCategoryFilterView.mCategoryButtons) {
                        if (button.isSelected()) {
                            categories.add(button.mCategory.name());
                        }
                    }
                    JSONObject filter = new JSONObject();
                    filter.put("operation", "inCategories");
                    filter.put("categories", new JSONArray(categories));
                    PQFActivity.getCurrentViewController().filterHandler.save();
                    if (PQFActivity.getCurrentViewController().filterHandler.pushCategories(filter)) {
                        switchViewController(PQFActivity.getCurrentViewController().getType(), true);
                        Mixpanel.trackFilter(PQFActivity.this, "category-type", false, getString(getCurrentViewController().getTitle()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // The start view is chosen only when no controller is current; a process that already
        // showed a view keeps it.
        if(getCurrentViewController() == null) {
            switchViewController(getStartView(mPrefs.getString("startview", "")), false);
        }

        // A bottom menu tap leaving the wheel view saves the filter and pushes the wheel onto the
        // stack, so back returns to it; from any other view the switch is sideways. Tapping the
        // item that is already shown resets topics, scrolls the feed or timeline up, and does
        // nothing for places, people and tags.
        mMainMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // leaving the wheel view: save the filter state before switching to the new view.
                if(mViewType == ViewControllerType.WHEEL) {
                    PQFViewController.filterHandler.save();
                }
                // anchor is always true; only the WHEEL test decides whether a tap pushes onto the
                // stack.
                boolean anchor = true;
                switch (v.getId()) {
                    case R.id.main_menu_topics:
                        if(mViewType != ViewControllerType.TOPICS) {
                            switchViewController(ViewControllerType.TOPICS, mViewType == ViewControllerType.WHEEL ? anchor : false);
                        } else {
                            getCurrentViewController().onResetView();
                        }
                        break;
                    case R.id.main_menu_feed:
                        if(mViewType != ViewControllerType.FEED) {
                            switchViewController(ViewControllerType.FEED, mViewType == ViewControllerType.WHEEL ? anchor : false);
                        } else {
                            // scroll to top
                            int willScroll = getCurrentViewController().wouldScroll(-1000);
                            // Same top-of-feed logic as in getViewController: scroll when there is
                            // distance, otherwise jump to the first position.
                            if(willScroll > 0) {
                                ((FeedViewController)getCurrentViewController()).mRecyclerView.stopScroll();
                                getCurrentViewController().onViewScrolled(-1000);
                            } else {
                                ((FeedViewController)getCurrentViewController()).mRecyclerView.scrollToPosition(0);
                            }
                        }
                        break;
                    case R.id.main_menu_places:
                        if(mViewType != ViewControllerType.PLACES) {
                            switchViewController(ViewControllerType.PLACES, mViewType == ViewControllerType.WHEEL ? anchor : false);
                        }
                        break;
                    case R.id.main_menu_timeline:
                        if(mViewType != ViewControllerType.TIMELINE) {
                            switchViewController(ViewControllerType.TIMELINE, mViewType == ViewControllerType.WHEEL ? anchor : false);
                        } else {
                            // scroll to top if possible, otherwise reset the view
                            int willScroll = getCurrentViewController().wouldScroll(-1000);
                            // The timeline scrolls up when it can, and a tap already at the top
                            // resets the view instead.
                            if(willScroll > 0) {
                                getCurrentViewController().onViewScrolled(-1000);
                            } else {
                                getCurrentViewController().onResetView();
                            }
                        }
                        break;
                    case R.id.main_menu_people:
                        if(mViewType != ViewControllerType.PEOPLE) {
                            switchViewController(ViewControllerType.PEOPLE, mViewType == ViewControllerType.WHEEL ? anchor : false);
                        }
                        break;
                    case R.id.main_menu_tags:
                        if(mViewType != ViewControllerType.TAGS) {
                            switchViewController(ViewControllerType.TAGS, mViewType == ViewControllerType.WHEEL ? anchor : false);
                        }
                        break;
                }
            }
        };
        findViewById(R.id.main_menu_topics).setOnClickListener(mMainMenuListener);
        findViewById(R.id.main_menu_feed).setOnClickListener(mMainMenuListener);
        findViewById(R.id.main_menu_places).setOnClickListener(mMainMenuListener);
        findViewById(R.id.main_menu_timeline).setOnClickListener(mMainMenuListener);
        findViewById(R.id.main_menu_people).setOnClickListener(mMainMenuListener);
        findViewById(R.id.main_menu_tags).setOnClickListener(mMainMenuListener);

        mHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set here as well as in renderViewToBitmap, so a second tap is ignored until the
                // snapshot arrives.
                if(mInTransition)
                    return;
                mInTransition = true;
                // go back to the bottom of the drill-down stack
                renderViewToBitmap(findViewById(R.id.drawer_layout), 2, new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap snapshot) {
                        // With an empty stack there is nothing to return to; mInTransition has
                        // already been cleared by renderViewToBitmap.
                        if(mDrillDownStack.size() == 0)
                            return;

                        mScreenShotLeft.setImageBitmap(snapshot);
                        mScreenShotRight.setImageBitmap(snapshot);
                        // Jumps straight to the bottom entry, for example stack [A, B, C] shows A
                        // again, then empties the stack and unlocks the drawer.
                        DrillDown prev = mDrillDownStack.get(0);
                        mDrillDownStack.clear();
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        getSupportActionBar().setHomeAsUpIndicator(null);
                        setViewState(prev);

                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        setDrawerIndicatorEnabled(toggle, true);

                        toggle.syncState();
                    }
                }
                );
            }
        });

        mScreenShotLeft = (ImageView) findViewById(R.id.drilldown_screenshot_left);
        mScreenShotRight = (ImageView) findViewById(R.id.drilldown_screenshot_right);

        // Both screenshot views start one screen width off-screen, left and right, so they are
        // hidden until an animation moves them.
        mScreenShotLeft.setTranslationX(-mScreenWidth);
        mScreenShotRight.setTranslationX(+mScreenWidth);

        // animSetRight runs for restores in setViewState and animSetLeft for pushes in
        // switchViewController; both last 300 ms and animate the drawer layout back to translation
        // 0.
        animSetRight = new AnimatorSet();
        animSetRight.setDuration(300);
        animSetRight.playTogether(
            ObjectAnimator.ofFloat(mDrawerLayout, "translationX", -mScreenWidth, 0),
            ObjectAnimator.ofFloat(mScreenShotRight, "translationX", 0, mScreenWidth)
        );
        animSetLeft = new AnimatorSet();
        animSetLeft.setDuration(300);
        animSetLeft.playTogether(
            ObjectAnimator.ofFloat(mDrawerLayout, "translationX", mScreenWidth, 0),
            ObjectAnimator.ofFloat(mScreenShotLeft, "translationX", 0, -mScreenWidth)
        );
        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            // The screenshots are released at the end of either animation so the bitmaps are not
            // held.
            @Override
            public void onAnimationEnd(Animator animator) {
                mScreenShotLeft.setImageBitmap(null);
                mScreenShotRight.setImageBitmap(null);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        };
        animSetLeft.addListener(listener);
        animSetRight.addListener(listener);

        // Stored tasks run only after the UI is ready, and mInitialised is set first so watchdog
        // starts in the same pass.
        mInitialised = true;
        AccountCommon.runStoredTasks();
    }

    /**
     * True from the start of renderViewToBitmap until its snapshot is delivered; pushes, the home
     * button and the back stack handling all ignore input while it is set.
     */
    boolean mInTransition;

    /**
     * Fetches the storage state, stores it in mStorage, passes it on to the optional listener and
     * redraws the storage section only when the drawer is open. Errors are ignored, so mStorage
     * keeps its last value.
     */
    public void requestStorageUI(final Response.Listener<Storage> listener) {
        Storage.getStorage(
                new Response.Listener<Storage>() {
                    @Override
                    public void onResponse(Storage response) {
                        mStorage = response;
                        if(listener != null) {
                            listener.onResponse(response);
                        }
                        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
                            configureStorageUI();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        );
    }

    /**
     * Draws the drawer's storage section from mStorage, returning when the layout has no such
     * section. Null hides it. A full storage shows the limit warning, the removal date when known
     * and the full bar. Otherwise the usage bar splits by weight: used 0.3 and left 0.7 give a
     * 30/70 split, 7 dp high.
     */
    void configureStorageUI() {
        View storageContainer = findViewById(R.id.storage_container);
        if (storageContainer == null) {
            return;
        }
        if (mStorage == null) {
            findViewById(R.id.storage_container).setVisibility(View.GONE);
            findViewById(R.id.drawer_storage_badge).setVisibility(View.GONE);
        } else {
            findViewById(R.id.storage_container).setVisibility(View.VISIBLE);
            ((ViewGroup) findViewById(R.id.storage_progress_container)).setLayoutTransition(new LayoutTransition());

            // Zero bytes left counts as full; the badge on the drawer entry is shown only in this
            // case.
            if (mStorage.getLeft() == 0) {
                findViewById(R.id.drawer_storage_badge).setVisibility(View.VISIBLE);
                findViewById(R.id.storage_exclamation).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.storage_advise)).setText(String.format("You have reached your *%s* storage limit.", mStorage.getLimitString()));
                findViewById(R.id.storage_progress).setVisibility(View.GONE);
                findViewById(R.id.storage_progress_full).setVisibility(View.VISIBLE);
                findViewById(R.id.storage_progress_removed).setVisibility(mStorage.getDateString() != null ? View.VISIBLE : View.GONE);
                ((TextView) findViewById(R.id.storage_progress_removed)).setText(mStorage.getDateString() != null ? String.format("Content before this date is removed: *%s", mStorage.getDateString()) : "Content will be removed");
                findViewById(R.id.storage_progress_container_x).setVisibility(View.GONE);
            } else {
                findViewById(R.id.drawer_storage_badge).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.storage_used)).setText(mStorage.getUsedString());
                findViewById(R.id.storage_progress_container_x).setVisibility(View.VISIBLE);
                findViewById(R.id.storage_exclamation).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.storage_advise)).setText(String.format("On the free plan, only *%s* of your personal data is stored.", mStorage.getLimitString()));
                findViewById(R.id.storage_progress).setVisibility(View.VISIBLE);
                findViewById(R.id.storage_progress_full).setVisibility(View.GONE);
                findViewById(R.id.storage_progress_removed).setVisibility(View.GONE);
                View left = findViewById(R.id.storage_progress_left);
                View right = findViewById(R.id.storage_progress_right);
                LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, (int) (ImageUtils.pxFromDp(7)), mStorage.getUsedFraction());
                LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, (int) (ImageUtils.pxFromDp(7)), mStorage.getLeftFraction());
                left.setLayoutParams(leftParams);
                right.setLayoutParams(rightParams);
                ((StorageSliderText) findViewById(R.id.storage_used)).setFraction(mStorage.getUsedFraction());
            }
        }
    }
    View.OnClickListener mMainMenuListener;
    private View mToolbarSpinner;
    public Toolbar mToolbar;
    public ViewGroup mToolbarContainer;
    public TextView mTitle;
    /**
     * Used by the tag buttons when present; each tapped tag is also added to it as a token.
     */
    protected SearchTokenAutoCompleteTextView searchField;
    public ViewGroup mSubMenuTabs, mSubMenuTabsContainer;
    /**
     * One-shot start view, set by a shared image and consumed by the next getStartView call.
     */
    ViewControllerType mOverride;
    public View mHomeButton;

    /**
     * Static, as is the toggle, so they survive into the next instance; mDrawerBound is per
     * instance and decides when they are rebuilt.
     */
    public static DrawerLayout mDrawerLayout;
    protected NavigationView navigationView;
    public static ActionBarDrawerToggle toggle;
    private static DrawerLayout.DrawerListener mDrawerSlideListener;
    private boolean mDrawerBound;
    public static CategoryFilterView mCategoryFilterView;
    public ImageView mExplicitFilterButton;
    public ViewGroup mFilterButtonLayout;
    protected View mSubmenuBackbutton;

    /**
     * Called on setup, after each restore from the stack and on menu taps. The drawer, toggle and
     * listeners are bound once per activity instance, replacing those of an earlier instance, so
     * repeated calls do not add duplicate listeners. Each call refreshes storage, rebuilds drawer items and badges, and sets
     * the indicator from the stack size.
     */
    protected void setupNavigationDrawerUI() {

        requestStorageUI(null);

        if(!mDrawerBound) {
            // The static layout may still carry the previous instance's toggle and slide listener;
            // they are removed before the fields are reassigned.
            if(mDrawerLayout != null) {
                mDrawerLayout.removeDrawerListener(toggle);
                mDrawerLayout.removeDrawerListener(mDrawerSlideListener);
            }
            mDrawerBound = true;
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            toggle = new ActionBarDrawerToggle(
                    this, mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

            // Syncs the indicator with the drawer's current open or closed state right after
            // creation.
            toggle.syncState();

            mDrawerLayout.addDrawerListener(toggle);

            // the content slides along with the drawer
            mDrawerSlideListener = new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // The scrim alpha grows with the slide over white: 0x99 times the offset goes
                    // into the top byte, so offset 0.5 gives alpha 76 (0x4C).
                    mDrawerLayout.setScrimColor(((int) (0x99 * slideOffset) << 24) | 0x00FFFFFF);
                    View view = findViewById(R.id.all_ui_layout);
                    if(view != null) {
                        // The content moves right by drawer width times offset, for example 300 px
                        // at 0.5 moves it 150 px.
                        findViewById(R.id.all_ui_layout).setTranslationX(drawerView.getWidth() * slideOffset);
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    Mixpanel.trackView(PQFActivity.this, "sidemenu", null);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    mDrawerLayout.setScrimColor(0);
                    View view = findViewById(R.id.all_ui_layout);
                    if (view != null) {
                        view.setTranslationX(0);
                    }
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    // Dragging open from closed starts a storage request; once the drawer rests
                    // open the storage section is drawn from what has arrived.
                    if(newState == DrawerLayout.STATE_DRAGGING && !mDrawerLayout.isDrawerOpen(Gravity.START)) {
                        requestStorageUI(null);
                    }
                    if(newState == DrawerLayout.STATE_IDLE && mDrawerLayout.isDrawerOpen(Gravity.START)) {
                        configureStorageUI();
                    }
                }
            };
            mDrawerLayout.addDrawerListener(mDrawerSlideListener);
        }
        // Reset to transparent on every call, since the slide listener leaves the scrim color set.
        mDrawerLayout.setScrimColor(0);

        navigationView = (NavigationView) findViewById(R.id.navigation_drawer);
        navigationView.setItemIconTintList(null);

        // Drawer items are rebuilt on every call, which also recreates mAppsBadge used at the end
        // of this method.
        drawerAdapter = new DrawerItemAdapter();
        drawerAdapter.fillLinearLayout((LinearLayout) findViewById(R.id.menu_items));

        findViewById(R.id.premium_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PremiumActivity.startActivity(PQFActivity.this);
                // The drawer is closed without animation 250 ms after the premium screen starts.
                getHandler().postDelayed(new Runnable() {
                    public void run() {
                        mDrawerLayout.closeDrawer(Gravity.LEFT, false);
                    }
                }, 250);
            }
        });

        mBadges = findViewById(R.id.drawer_badges);
        mMobileUploadBadge = (BadgePreference) findViewById(R.id.drawer_pref_badge);
        // NEED_ONE shows the mobile upload badge according to one of the two listed preferences.
        mMobileUploadBadge.setMode(BadgePreference.PreferenceMode.NEED_ONE);
        mMobileUploadBadge.init("drawer", new String[]{"mobiledata_warning", "mobiledata"});
        mPermBadge = (BadgePermission) findViewById(R.id.drawer_permission_badge);
        mPermBadge.init();
        mPassiveBadge = (Badge) findViewById(R.id.drawer_passive_badge);

        // The hamburger indicator and badges are shown only with an empty stack; with entries, the
        // back arrow drawable replaces the indicator.
        setDrawerIndicatorEnabled(toggle, mDrillDownStack.size() == 0);

        if (mDrillDownStack.size() > 0) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.white_back_arrow0);
        }

        View view = findViewById(R.id.premium_switch_1);
        // Both premium buttons are hidden for PREMIUM and LEGACY users.
        view.setVisibility(getPremium() ? View.GONE : View.VISIBLE);
        view = findViewById(R.id.premium_switch_2);
        view.setVisibility(getPremium() ? View.GONE : View.VISIBLE);

        // show the apps badge if any of the drawer badges is visible
        drawerAdapter.mAppsBadge.setVisibility(
            mMobileUploadBadge.getVisibility() == View.VISIBLE
                    ||
            mPermBadge.getVisibility() == View.VISIBLE
                    ||
            mPassiveBadge.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    DrawerItemAdapter drawerAdapter;

    /**
     * The drawer badges follow the drawer indicator, so they are hidden while drilled down.
     */
    protected void showBadges(boolean on) {
        mMobileUploadBadge.hideOrHandle(on);
        mBadges.setVisibility(on ? View.VISIBLE : View.GONE);
    }
    protected  void setDrawerIndicatorEnabled(ActionBarDrawerToggle drawerToggle, boolean enabled) {
        showBadges(enabled);
        drawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    /**
     * Rebuilds the tag buttons from scratch. A tap reads the token object from the view's tag,
     * adds it to the search field when one exists, and runs a one-token search on the current
     * controller.
     */
    protected void updateMostCommonTagsLayout(JSONArray common_tags) {
        commonTagView.removeAllViews();
        for(int i = 0; i < common_tags.length(); i++) {
            SearchTokenView stv = new SearchTokenView(this);
            stv.setSearchToken(common_tags.optJSONObject(i), false, false);
            stv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject search_token = (JSONObject) v.getTag();
                    if(searchField != null) {
                        searchField.addObject(search_token);
                    }
                    // now execute the filter command...
                    ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
                    arr.add(search_token);
                    getCurrentViewController().onExecuteSearch(arr);
                }
            });
            commonTagView.addView(stv);
        }
    }

    /**
     * Replaces any open search overlay with a fresh SearchView filling the container; back and
     * onResume remove it again.
     */
    void ftsSearch() {
        Mixpanel.trackView(this, "search", null);
        ((ViewGroup) findViewById(R.id.search_container)).removeAllViews();
        SearchView v = new SearchView(PQFActivity.this, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(params);
        ((ViewGroup) findViewById(R.id.search_container)).addView(v);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Home acts as back while drilled down or in selection mode; otherwise it falls
                // through to the drawer toggle.
                if(mDrillDownStack.size() > 0 || (getCurrentViewController() != null && getCurrentViewController().mInSelectionMode)) {
                    onBackPressed();
                    return true;
                }
                break;
            case R.id.search_item:
                ftsSearch();
                return true;
            case R.id.selection_mode:
                if(getCurrentViewController() != null)
                    getCurrentViewController().selectionMode();
                return true;
        }
        // The drawer contents are refreshed before the toggle handles the item, so an opening
        // drawer shows current badges and premium state.
        setupNavigationDrawerUI();

        return toggle.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The current controller fills the menu and must exist by the time the menu is created.
        getCurrentViewController().onCreateOptionsMenu(mToolbar, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    protected void onDestroy() {

        // The billing connection is ended and the field nulled even during the splash; only
        // analytics flushing depends on the splash being over.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        if(mSplash) {
            super.onDestroy();
            return;
        }

        Mixpanel.flush(this);
        super.onDestroy();
    }

    /**
     * Captures a view at 1/factor size, for example 1080x1920 at factor 2 gives 540x960, and hands
     * it to the callback. In the places view the map is absent from the drawing cache, so the
     * callback waits for the map snapshot and gets the view laid over it. mInTransition stays true
     * until delivery.
     */
    public void renderViewToBitmap(final View view, final int factor, final GoogleMap.SnapshotReadyCallback callback) {
        mInTransition = true;
        view.setDrawingCacheEnabled(true);
        final Bitmap renderedView = Bitmap.createScaledBitmap(view.getDrawingCache(),
                view.getDrawingCache().getWidth() / factor,
                view.getDrawingCache().getHeight() / factor, true);
        // The scaled bitmap is a separate copy, so the drawing cache can be turned off before the
        // image is used.
        view.setDrawingCacheEnabled(false);

        // the map is not part of the drawing cache, so its snapshot is laid under the rendered view
        if(mViewType == ViewControllerType.PLACES) {
            PlacesViewController2 vc = (PlacesViewController2) getAllViewControllers().get(mViewType);
            vc.getSnapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    // In the places path the flag clears before the callback, so the callback may
                    // itself start a new transition.
                    mInTransition = false;
                    callback.onSnapshotReady(ImageUtils.overlay(bitmap, renderedView));
                }
            }
            );
        } else {
            callback.onSnapshotReady(renderedView);
            mInTransition = false;
        }
    }

    @Override
    public void onBackPressed() {

        // Each check handles one layer and returns, from the top down: open start drawer, tooltip,
        // search overlay, then transition guard, merge view, selection mode, splash, end drawer,
        // category popup, fragments, and only then the drill-down stack.
        if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
            return;
        }

        if(findViewById(R.id.tooltip_container).getVisibility() == View.VISIBLE) {
            ((ToolTipContainerView)findViewById(R.id.tooltip_container)).hideToolTip();
            return;
        }

        if(((ViewGroup) findViewById(R.id.search_container)).getChildCount() > 0) {
            ((ViewGroup) findViewById(R.id.search_container)).removeAllViews();
            return;
        }

        // The guard comes after the overlays so they can still be closed while a snapshot is
        // pending.
        if(mInTransition) {
            return;
        }

        if(getCurrentViewController() instanceof PeopleViewController && findViewById(R.id.merge_contacts_view).getVisibility() == View.VISIBLE) {
            findViewById(R.id.merge_contacts_view).setVisibility(View.GONE);
            return;
        }

        if(getCurrentViewController() != null && getCurrentViewController().mInSelectionMode) {
            getCurrentViewController().selectionMode();
            return;
        }

        if(mSplash) {
            super.onBackPressed();
            return;
        }

        if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.END)) {
            mDrawerLayout.closeDrawer(Gravity.END);
            return;
        }

        if(mCategoryFilterView.getVisibility() == View.VISIBLE &&
           mCategoryFilterView.getState() == CategoryFilterView.State.POPPED_OUT)
        {
            mCategoryFilterView.onBackPressed();
            return;
        }

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // With any fragment present, the system back handling runs instead of popping the stack.
        if(fragments != null && fragments.size() > 0) {
            super.onBackPressed();
            return;
        }

        if(mDrillDownStack.size() == 0) {
            super.onBackPressed();
        } else {

            renderViewToBitmap(findViewById(R.id.drawer_layout), 2, new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap snapshot) {
                    mScreenShotLeft.setImageBitmap(snapshot);
                    mScreenShotRight.setImageBitmap(snapshot);
                    // Pops only the top entry, for example stack [A, B] restores B and leaves [A],
                    // so the drawer stays locked until the last pop.
                    DrillDown prev = mDrillDownStack.get(mDrillDownStack.size() - 1);
                    mDrillDownStack.remove(mDrillDownStack.size() - 1);

                    if (mDrillDownStack.size() == 0) {
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        getSupportActionBar().setHomeAsUpIndicator(null);
                    }
                    setViewState(prev);
                    setDrawerIndicatorEnabled(toggle, mDrillDownStack.size() == 0);
                    if (mDrillDownStack.size() == 0) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        toggle.syncState();
                    }
                }
            });

        }
    }

    /**
     * Clears every overlay like back does, but without returning, then unwinds the whole stack at
     * once without screenshots, and finally shows the feed drilled down by the given filter. The
     * search intent calls it after login.
     */
    void resetDrillDownAndShowFilteredFeed(final Filter filter) {
        if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
        if(findViewById(R.id.tooltip_container).getVisibility() == View.VISIBLE) {
            ((ToolTipContainerView)findViewById(R.id.tooltip_container)).hideToolTip();
        }
        if(((ViewGroup) findViewById(R.id.search_container)).getChildCount() > 0) {
            ((ViewGroup) findViewById(R.id.search_container)).removeAllViews();
        }
        if(getCurrentViewController() instanceof PeopleViewController && findViewById(R.id.merge_contacts_view).getVisibility() == View.VISIBLE) {
            findViewById(R.id.merge_contacts_view).setVisibility(View.GONE);
        }
        if(getCurrentViewController() != null && getCurrentViewController().mInSelectionMode) {
            getCurrentViewController().selectionMode();
        }
        if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.END)) {
            mDrawerLayout.closeDrawer(Gravity.END);
        }
        if(mCategoryFilterView != null && mCategoryFilterView.getVisibility() == View.VISIBLE &&
           mCategoryFilterView.getState() == CategoryFilterView.State.POPPED_OUT)
        {
            mCategoryFilterView.onBackPressed();
        }
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments != null && fragments.size() > 0) {
            super.onBackPressed();
        }

        // Pops one entry at a time and restores each in turn, so the bottom entry is the view
        // shown when the loop ends; each restore also starts animSetRight.
        while(mDrillDownStack.size() > 0) {
            DrillDown prev = mDrillDownStack.get(mDrillDownStack.size() - 1);
            mDrillDownStack.remove(mDrillDownStack.size() - 1);
                                    if (mDrillDownStack.size() == 0) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                getSupportActionBar().setHomeAsUpIndicator(null);
            }
            setViewState(prev);
            if (mDrillDownStack.size() == 0) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                setDrawerIndicatorEnabled(toggle, true);
                toggle.syncState();
            }

        }

        // The feed is selected sideways first, so the drill-down that follows starts from an empty
        // stack.
        switchViewController(ViewControllerType.FEED, false);

        // show the feed drilled down by the given filter
        getCurrentViewController().onDrillDownClick(new JSONObject[]{filter.getJSONObject()});
    }

    /**
     * Marks the welcome, provider and loading steps as seen, and moves the first interaction
     * 180000 ms (three minutes) back. It returns false only when building the JSON fails.
     */
    public static boolean resetTooltips() {
        try {
            JSONObject progress = new JSONObject("{}");
            progress.put("hasSeenWelcomeScreen", true);
            progress.put("hasConnectedProviders", true);
            progress.put("hasSeenLoadingScreen", true);
            mPrefs.edit().putString("tooltipprogress", progress.toString()).apply();
            mFirstInteraction = System.currentTimeMillis() - 180000L;
            return true;
        } catch(JSONException e) {
        }
        return false;
    }

    /**
     * music is on for every state except LEGACY, where the stored preference decides; for example
     * a FREE user gets true whatever is stored. Every other key reads its preference, false when
     * unset.
     */
    public static boolean isEnabled(String key) {
        switch(key) {
            case "music":
                if(mFreePremiumState == PQFActivity.FreePremiumState.LEGACY)
                    return mPrefs.getBoolean(key, false) ? true : false;
                else
                    return true;
            default:
                return mPrefs.getBoolean(key, false) ? true : false;
        }
    }
    public static boolean getPremium() {
        // LEGACY counts as premium, so legacy users see no premium buttons.
        return mFreePremiumState == FreePremiumState.PREMIUM || mFreePremiumState == FreePremiumState.LEGACY;
    }

    /**
     * Search actions run independently of the if-else chain below; that chain handles shares,
     * notifications and the location service action. Work that needs a login is wrapped in
     * doAfterLoggedIn.
     */
    void handleIntent(final Intent intent) {
        final String action = intent.getAction();
        final String type = intent.getType();

        if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
            String query = intent.getStringExtra("query");
            // The query string is turned into search terms and then a filter, captured for use
            // after login.
            final Filter filter = Search.fromSearchTerms(Search.fromQueryString(query));
            AccountCommon.doAfterLoggedIn(new Runnable() {
                @Override
                public void run() {
                    PQFActivity.this.resetDrillDownAndShowFilteredFeed(filter);
                }
            });
        }

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                // Handle the image
                mOverride = ViewControllerType.FEED;
                AccountCommon.doAfterLoggedIn(new Runnable() {
                    @Override
                    public void run() {
                        Uploader.handleSendImage(PQFActivity.getInstance(), intent, type); // Handle single image being sent
                    }
                });
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                // Several shared images are handed to the uploader right away, without a login
                // wait or a start view override.
                Uploader.handleSendMultipleImages(intent, type); // Handle multiple images being sent
            }
        } else if("notification".equals(action)) {
            Message msg = new Message(intent);
            Mixpanel.trackNotification(this, msg, true, true);
            switch(msg.getMessageType()) {
                case storagelimit:
                    // A storage limit notification marks the message read, stores it and requests
                    // the storage dialog.
                    Message.setShowStorage(true);
                    msg.markAsRead();
                    Message.add(msg);
                    break;
                case providerfailed:
                    // poll for provider errors again right away
                    PassiveProviderError.mTimeLastPolled = 0;
                    break;
                default:
                    break;
            }
        } else if("location_foreground_service".equals(action)) {
            // Opens the dynamic settings screen with animate 2 through the latest instance.
            PQFActivity.getInstance().startActivity(new Intent(this, DynamicSettingsActivity.class).putExtra("animate", 2));
        }
    }
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // New intents for the running instance go through the same handler; getIntent() still
        // returns the launch intent because setIntent is not called.
        handleIntent(intent);
    }
}
