/*
 * Builds the rows of an expandable list of data sources: local phone sources that the user
 * switches on or off, and server-side accounts grouped by provider type. Each Provider adds itself
 * to mProviders when constructed, so construction order is display order, and the adapter's
 * overrides at the end forward every group and child query to the Provider at that position. The
 * populate methods fill the list: local rows are created at once, and passive rows are created
 * later, when an asynchronous provider-type request answers. updatePassiveProviderAccounts then
 * fetches the user's accounts and attaches them as children through mPassiveProvidersMap, which
 * maps each provider type id to its PassiveProvider. Switches write SharedPreferences keyed by
 * each source's preference string, and the rest of the code reads those values back when rows are
 * redrawn.
 */
package com.syvotia.android.client.ui.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.BuildConfig;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.PendingPresleyStringRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.premium.PremiumActivity;
import com.syvotia.android.client.providerauthenticators.LocalProviderCredentials;
import com.syvotia.android.client.sync.DarcySyncAdapter;
import com.syvotia.android.client.ui.BadgePermission;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PermissionDetector;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.onboarding.OnboardingPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter whose groups are Provider objects and whose children are CollapsibleChild objects; the
 * providers themselves decide layout, child count and click handling.
 */
public class ProviderAdapter extends BaseExpandableListAdapter {
    /**
     * Ordered group list; a group's position equals its index here, and in this code entries are
     * only ever appended, by the Provider constructor.
     */
    private List<Provider> mProviders = new ArrayList<Provider>();
    /**
     * Passive providers keyed by their JSON "id"; a ProviderAccount uses this map to find its
     * parent, so passive providers must exist before accounts are created. A second provider with
     * the same id replaces the first in the map but stays in mProviders.
     */
    private HashMap<Integer,PassiveProvider> mPassiveProvidersMap = new HashMap<Integer,PassiveProvider>();

    /**
     * Base group row. Because it is an inner class, each instance belongs to one adapter, and the
     * constructor appends it to that adapter's list, so creating a provider is enough to show it.
     */
    public abstract class Provider {
        /**
         * When true the row is greyed out, its controls are replaced by a premium star, and
         * passive rows report no children.
         */
        boolean mShowPremiumStar;
        Provider() {
            mProviders.add(this);
        }

        /**
         * Must return a row for this group; convertView, when given, comes from a group of the
         * same type, because the adapter reports getGroupType per group.
         */
        abstract View getView  (int groupPosition, boolean isExpanded, View convertView, ViewGroup parent);
        abstract int  getGroupType                                                      ();
        int           getChildrenCount                                                  () { return 0; }
        CollapsibleChild  getChild                                                      (int childPosition   ) { return null; }
        /**
         * Default for groups without clickable children; returning false leaves click handling to
         * the list.
         */
        boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id, ProviderAdapter adapter, ProviderSettingsActivity caller) { return false; }
    }

    /**
     * Group type ids 0 to 6; the adapter reports GROUP_TYPE_COUNT view types, so the list recycles
     * rows only between groups of the same type.
     */
    private static final int GROUP_TYPE_HEADER = 0;
    private static final int GROUP_TYPE_PASSIVE = 1;
    private static final int GROUP_TYPE_ACTIVE = 2;
    private static final int GROUP_TYPE_INFO = 3;
    private static final int GROUP_TYPE_PAGER = 4;
    private static final int GROUP_TYPE_CONTINUE = 5;
    private static final int GROUP_TYPE_TEXT = 6;
    private static final int GROUP_TYPE_COUNT = 7;

    /**
     * Group row holding an OnboardingPager filled with the given page views.
     */
    class PagerProvider extends Provider {
        View[] mPages;
        @Override int getGroupType() { return GROUP_TYPE_PAGER; }

        PagerProvider(View[] pages) {
            mPages = pages;
        }

        @Override View getView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A recycled pager row already holds its pages, so it is returned unchanged; the pages
            // are set only when the row is first inflated.
            if(convertView != null) return convertView;
            View view = LayoutInflater.from(ZynappActivity.getInstance()).inflate(R.layout.onboardingpager, null);
            ((OnboardingPager)view.findViewById(R.id.pager)).setPages(mPages);
            return view;
        }
    }



    /**
     * Static informational row, shown first in onboarding mode by populateForAppView.
     */
    class InfoProvider extends Provider {
        @Override int getGroupType() { return GROUP_TYPE_INFO; }

        @Override View getView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView != null) return convertView;
            View view = LayoutInflater.from(ZynappActivity.getInstance()).inflate(R.layout.provider_info, null);

            return view;
        }
    }

    /**
     * Section header row with an optional spinner. showSpinner and hideSpinner only change the
     * flag; the spinner follows it the next time getView runs, so callers call
     * notifyDataSetChanged afterwards.
     */
    class HeaderProvider extends Provider {
        @Override int getGroupType() { return GROUP_TYPE_HEADER; }
        boolean mShowSpinner;

        void showSpinner() { mShowSpinner = true; }
        void hideSpinner() { mShowSpinner = false; }

        @Override View getView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view;
            if(convertView != null) view = convertView;
            else view = LayoutInflater.from(ZynappActivity.getInstance()).inflate(R.layout.provider_category_header, null);
            View spinner = view.findViewById(R.id.spinner);
            // INVISIBLE rather than GONE keeps the spinner's space, so the header keeps the same
            // height either way.
            spinner.setVisibility(mShowSpinner ? View.VISIBLE : View.INVISIBLE);
            return view;
        }
    }

    /**
     * Fixed identifiers of the six local sources; ActiveProvider sends them with the credentials
     * when a source is switched on and with the removal request when it is switched off.
     */
    public static final String UUID_ANDROID_PHOTOS = "9c41c06f-4cc0-5267-a7c1-ff8a73791212";
    public static final String UUID_ANDROID_CONTACTS = "b3e7597f-7fe0-51e5-8ac7-554c6e26de44";
    public static final String UUID_ANDROID_CALLS = "1a5ef3cc-ef77-5808-8144-51be84b81898";
    public static final String UUID_ANDROID_SMS = "276cee01-5a9f-5d90-9956-1ba721a406e2";
    public static final String UUID_ANDROID_CALENDAR = "72d11551-797c-5d89-8e59-cb3d57fed4e8";
    public static final String UUID_ANDROID_LOCATIONS = "5ef01e5f-4079-58ce-a704-81b4765a1e39";

    /**
     * Runs Restorer.restore on an AsyncTask worker thread; the string arguments and the result are
     * not used.
     */
    private static class RestoreTask extends AsyncTask<String, String, String> {
        private Restorer restorer;
        public RestoreTask(Restorer restorer) {
            super();
            this.restorer = restorer;
        }

        @Override
        protected String doInBackground(String... ignored) {
            restorer.restore();
            return null;
        }
    }


    /**
     * The SMS restorer, set when a RestorableProviderChild for "application/x.sms" is built; null
     * until then, in which case restoreSms does nothing.
     */
    private Restorer smsRestorer;

    /**
     * With showPrefs true the SMS restore runs in the background; with false no restore starts and
     * only the restorer's fireOnRestore is called.
     */
    public void restoreSms(boolean showPrefs) {
        if(smsRestorer != null) {
            if(showPrefs)
                new RestoreTask(smsRestorer).execute("");
            else
            smsRestorer.fireOnRestore();
        }
    }

    /**
     * Child row under the SMS and call-log providers offering a restore from backup, shown only
     * when BuildConfig.RESTORE_ENABLED is set.
     */
    public class RestorableProviderChild implements CollapsibleChild {
        private Timer timer;
        private Restorer restorer;
        /**
         * Picks the restorer from the source's preference string; any other name leaves restorer
         * null, so this class is created only for the two names handled here.
         */
        public RestorableProviderChild(Activity activity, String name) {
            super();
            switch(name) {
                case "application/x.call-log":
                    restorer = CallLogRestorer.getInstance(activity);
                    break;
                case "application/x.sms":
                    smsRestorer = restorer = SmsRestorer.getInstance(activity);
                    break;
            }
        }

        @Override
        public long getId() {
            // All restore rows share the id -1, the same id as the other fixed children.
            return -1;
        }

        @Override
        public View getView(View view, boolean isLastChild) {
            // A fresh row is inflated on every call, whatever view is passed in, and the same
            // child layout is reused with its toggle and hint hidden.
            view = LayoutInflater.from(ZynappActivity.getInstance()).inflate(R.layout.provider_childpref_row, null);
            view.findViewById(R.id.childpref_exclamation_icon).setVisibility(View.GONE);
            TextView title = (TextView)view.findViewById(R.id.childpref_title);
            title.setText("Restore from backup");
            TextView hint = (TextView)view.findViewById(R.id.childpref_hint);
            hint.setVisibility(View.GONE);

            SwitchCompat toggle = (SwitchCompat)view.findViewById(R.id.childpref_check_box);
            toggle.setVisibility(View.GONE);

            View button = view.findViewById(R.id.childpref_restore);
            // While a restore is running the button stays disabled and faint, also when the row is
            // rebuilt mid-restore.
            button.setEnabled(!restorer.isRestoring());
            button.setAlpha(restorer.isRestoring() ? 0.1f : 1.0f);

            // Read when the row is built, so it names the default SMS app from before the restore
            // button is pressed; the callback below hands the default role back to it.
            final String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(ProviderSettingsActivity.getInstance());
            // Called when the restore ends: if this app has been made the default SMS app for the
            // restore, the user is asked to switch back to the saved package, then the button is
            // re-enabled and the fading timer stopped.
            restorer.setOnRestore(new Runnable() {
                @Override
                public void run() {
                    // RestoreTask fires this on its worker thread; views may only be touched on the main thread.
                    button.post(new Runnable() { @Override public void run() {
                    if(ProviderSettingsActivity.isDefaultSmsApp(ZynappActivity.getInstance())) {
                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsApp);
                        ProviderSettingsActivity.getInstance().startActivity(intent);
                    }
                    button.setAlpha(1.0f);
                    button.setEnabled(true);
                    timer.cancel();
                    }});
                }
            });

            button.setVisibility(View.VISIBLE);
            // A press starts a pulsing fade, disables the button, and then starts the restore, or
            // for SMS first asks to become the default SMS app.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View buttonView) {
                    button.setAlpha(0.1f);
                    timer = new Timer();
                    TimerTask fader = new TimerTask() {
                        @Override
                        public void run() {
                            // Pulses the alpha while the restore runs: the tenths-of-a-second
                            // digit cycles 0..9, giving 0.15 to 0.60 once per second. At 1234 ms
                            // it is 1234/100 = 12, 12 % 10 = 2, alpha 0.25. Set on the main thread,
                            // and not once onRestore has enabled the button again (a tick may
                            // still run after the timer is cancelled).
                            button.post(new Runnable() { @Override public void run() {
                            if (!button.isEnabled()) button.setAlpha(0.15f + 0.05f * (System.currentTimeMillis()/100%10));
                            }});
                        }
                    };
                    // Ticks every 100 ms from now on. Each tick posts to the main thread, so the
                    // first alpha change runs after this handler has disabled the button and the
                    // enabled check lets it through.
                    timer.scheduleAtFixedRate(fader, 0, 100);
                    buttonView.setEnabled(false);

                    // For SMS, if this app is not yet the default SMS app, only the change-default
                    // request starts here, with request code 323; no restore task starts in this
                    // branch. When it already is default, the restore starts directly.
                    if(restorer == smsRestorer) {
                        if (!ProviderSettingsActivity.isDefaultSmsApp(ZynappActivity.getInstance())) {
                            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, ZynappActivity.getInstance().getPackageName());
                            ProviderSettingsActivity.getInstance().startActivityForResult(intent, 323);
                        } else {
                            new RestoreTask(restorer).execute("");
                        }
                    } else {
                        // Call-log restores need no default-app change and start at once.
                        new RestoreTask(restorer).execute("");
                    }
                }
            });

            return view;
        }
    }

    /**
     * Row for one local source, such as photos, contacts or location, with a switch stored under
     * mSyncAdapterPreference. It also listens to PermissionDetector for the answer to its
     * permission request.
     */
    class ActiveProvider extends Provider implements PermissionDetector.PermissionListener {
        String mUuid;
        int mProviderNameResId;
        int mProviderIconResId;
        String mSyncAdapterPreference;
        /**
         * Optional child row: a settings switch for "image" and "location", a restore row for SMS
         * and call log, null for the rest.
         */
        CollapsibleChild childSetting;

        @Override int getGroupType() { return GROUP_TYPE_ACTIVE; }

        /**
         * Must agree with the constructor: one child only where childSetting is set. Contacts,
         * calendar and the restore sources with RESTORE_ENABLED off report none.
         */
        @Override int getChildrenCount() {
            switch(mSyncAdapterPreference) {
                case "image":
                case "location":
                    return 1;
                case "application/x.sms":
                case "application/x.call-log":
                    return BuildConfig.RESTORE_ENABLED ? 1 : 0;
            }
            return 0;
        }

        @Override
        CollapsibleChild getChild(int childPosition) {
            // Every child position maps to the single child setting.
            return childSetting;
        }
        /**
         * Runtime permissions this source needs, looked up by preference string in the
         * constructor.
         */
        String [] mPermissions;


        @Override
        public void onRequestPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
            Context context = ZynappActivity.getInstance();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putBoolean(mSyncAdapterPreference, true).apply();
            ProviderAdapter.this.notifyDataSetChanged();
            ZynappActivity.getInstance().doSync();
            Mixpanel.trackProvider(context, getProviderName(), isOnboarding() ? "onboarding" : "apps", null, "completed");
            PermissionDetector.getInstance(context).removeListener(ActiveProvider.this);
        }

        @Override
        public void onRequestPermissionsDenied(int requestCode, String[] permissions, int[] grantResults) {
            Context context = ZynappActivity.getInstance();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putBoolean(mSyncAdapterPreference, false).apply();
            ProviderAdapter.this.notifyDataSetChanged();
            ZynappActivity.getInstance().doSync();
            Mixpanel.trackProvider(context, getProviderName(), isOnboarding() ? "onboarding" : "apps", null, "aborted");
            PermissionDetector.getInstance(context).removeListener(ActiveProvider.this);
        }

        @Override
        public void onRequestPermissionsPermanentlyDenied(int requestCode, String[] permissions, int[] grantResults) {
            Context context = ZynappActivity.getInstance();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putBoolean(mSyncAdapterPreference, false).apply();
            ProviderAdapter.this.notifyDataSetChanged();
            ZynappActivity.getInstance().doSync();
            Mixpanel.trackProvider(context, getProviderName(), isOnboarding() ? "onboarding" : "apps", null, "denied");
            PermissionDetector.getInstance(context).removeListener(ActiveProvider.this);
        }

        @Override
        public List<String> getPermissions() {
            // Returns a fixed-size list view of mPermissions.
            return Arrays.asList(mPermissions);
        }


        /**
         * Constructing the provider appends it to the list; the Resources come from
         * ProviderSettingsActivity's instance, which must already exist.
         */
        ActiveProvider(int providerNameResId, int providerIconResId, String syncAdapterPreference, String uuid, boolean showPremiumStar) {
            mUuid = uuid;
            mShowPremiumStar = showPremiumStar;
            mProviderNameResId = providerNameResId;
            mProviderIconResId = providerIconResId;
            mSyncAdapterPreference = syncAdapterPreference;

            mPermissions = DarcySyncAdapter.providerPermissions.get(mSyncAdapterPreference);

            Resources res = ProviderSettingsActivity.getInstance().getResources();

            // Builds the child row for sources that have one. The image child warns when mobile
            // upload is off; the location child shows a hint and no warning.
            switch(mSyncAdapterPreference) {
                case "image":
                    childSetting = new ProviderChildSetting(-1, "mobiledata", res.getString(R.string.mobile_network_upload), null, res.getString(R.string.mobile_network_upload_hint), true);
                    break;
                case "application/x.sms":
                case "application/x.call-log":
                    if(BuildConfig.RESTORE_ENABLED)
                        childSetting = new RestorableProviderChild(ZynappActivity.getInstance(), mSyncAdapterPreference);
                    break;
                case "location":
                    childSetting = new ProviderChildSetting(-1, "location_foregroundservice", res.getString(R.string.location_foreground_service), res.getString(R.string.location_foreground_service_hint), null, false);
                    break;
            }

        }

        String getProviderName() {
            // Produces "android " followed by the localised name, so a name resource of "X" gives
            // "android X"; used in analytics and credentials.
            return "android " + ProviderSettingsActivity.getInstance().getResources().getString(mProviderNameResId);
        }

        @Override View getView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
            final View view;
            if(convertView != null) view = convertView;
            else view = LayoutInflater.from(ZynappActivity.getInstance()).inflate(R.layout.provider_active_list_row, null);
            // The parent is cast to ExpandableListView, so these rows work only inside that
            // widget.
            final ExpandableListView elv = (ExpandableListView) parent;

            final View icon = view.findViewById(R.id.icon);
            final View premiumStar = view.findViewById(R.id.premium_star);
            final BadgePermission permBadge = (BadgePermission)view.findViewById(R.id.perm_badge);

            final TextView name = (TextView) view.findViewById(R.id.display_name);
            final SwitchCompat toggle = (SwitchCompat) view.findViewById(R.id.check_box);

            name.setText(mProviderNameResId);
            icon.setBackgroundResource(mProviderIconResId);

            permBadge.init(mSyncAdapterPreference, mPermissions);

            try {
                // The divider is hidden before a header and for the last provider: there
                // indexOf(this)+1 runs past the end, get throws, and the catch hides it.
                Provider nextProvider = mProviders.get(mProviders.indexOf(this) + 1);
                view.findViewById(R.id.active_provider_divider).setVisibility(nextProvider.getGroupType() == GROUP_TYPE_HEADER ? View.GONE : View.VISIBLE);
            } catch(Exception E) {
                view.findViewById(R.id.active_provider_divider).setVisibility(View.GONE);
            }

            // The switch always shows the stored value, false when never set, and the group is
            // expanded or collapsed to match on every redraw.
            boolean enabled = ZynappActivity.getPrefs().getBoolean(mSyncAdapterPreference, false);
            setGroupExpansion(elv, ActiveProvider.this, enabled);

            toggle.setTag(mSyncAdapterPreference);
            // The listener is removed before setChecked, so showing the stored value on a recycled
            // row does not fire the previous row's listener and write or expand anything.
            toggle.setOnCheckedChangeListener(null);

            toggle.setChecked(enabled);

            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {


                    // Premium-locked rows hide the switch, but a row tap still flips it, so every
                    // change here opens PremiumActivity and finishes the current activity without
                    // storing anything.
                    if (mShowPremiumStar){
                        PremiumActivity.startActivity(buttonView.getContext());
                        ((Activity)buttonView.getContext()).finish();
                    } else {

                        SharedPreferences prefs = ZynappActivity.getPrefs();
                        // The new value goes to ZynappActivity's preferences at once; the default
                        // shared preferences get it below, on the path the permission state takes.
                        prefs.edit().putBoolean((String) buttonView.getTag(), isChecked).apply();

                        String tag = (String) buttonView.getTag();
                        setGroupExpansion(elv, ActiveProvider.this, isChecked);

                        // Turning on registers the source with the server, sent with its UUID,
                        // before checking the permissions.
                        if (isChecked) {
                            /// SEND CREDENTIALS TO BACKEND
                            LocalProviderCredentials credentials = new LocalProviderCredentials(
                                    (ProviderSettingsActivity) ProviderSettingsActivity.getInstance(),
                                    getProviderName(),
                                    getProviderName(),
                                    17,
                                    mUuid);
                            credentials.send(ProviderSettingsActivity.getInstance());

                            Mixpanel.trackProvider(view.getContext(), getProviderName(), isOnboarding() ? "onboarding" : "apps", null, "initiated");

                            // if any permission is missing, ask for it
                            if (!hasPermissions()) {
                                Mixpanel.trackProvider(view.getContext(), getProviderName(), !isOnboarding() ? "apps" : "onboarding", null, "alertbox");
                                PermissionDetector.getInstance(toggle.getContext()).addListener(toggle.getContext().getResources().getString(mProviderNameResId), ActiveProvider.this);
                                PermissionDetector.getInstance(toggle.getContext()).requestPermissions(ZynappActivity.getInstance(), mPermissions, 0);
                            } else {
                                // All permissions already held: the source is stored as on and
                                // syncing starts right away.
                                SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(ZynappActivity.getInstance());
                                prefs2.edit().putBoolean((String) buttonView.getTag(), isChecked).apply();
                                ZynappActivity.getInstance().doSync();
                                Mixpanel.trackProvider(view.getContext(), getProviderName(), !isOnboarding() ? "apps" : "onboarding", null, "completed");
                            }

                        } else {

                            // Turning off asks the server to remove this source for this device's
                            // Android id; both the response and the error are ignored, and the
                            // local preference is set to false whatever the outcome.
                            RemoveProviderByType remove = new RemoveProviderByType(
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                        }
                                    },
                                    mUuid,
                                    DarcyUtils.getAndroidId(ProviderSettingsActivity.getInstance()));
                            remove.addToQueue();

                            SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(ZynappActivity.getInstance());
                            prefs2.edit().putBoolean((String) buttonView.getTag(), isChecked).apply();
                        }
                    }
                }
            });



            // Tapping anywhere on the row flips the switch, which runs the listener above.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggle.setChecked(!toggle.isChecked());
                }
            });

            // Locked rows are shown at half opacity, with the star in place of the switch.
            icon.setAlpha(mShowPremiumStar ? 0.5f : 1.0f);

            premiumStar.setVisibility(mShowPremiumStar ? View.VISIBLE : View.GONE);
            toggle.setVisibility(mShowPremiumStar ? View.GONE : View.VISIBLE);
            name.setAlpha(mShowPremiumStar ? 0.5f : 1.0f);

            return view;
        }

        /**
         * Expands or collapses the row to match its switch, for the sources that have children.
         * Image and location rows follow the switch only in onboarding, SMS and call-log rows only
         * outside it; every other source is left as it is.
         */
        private void setGroupExpansion(ExpandableListView elv, ActiveProvider activeProvider, boolean expand) {
            switch(activeProvider.mSyncAdapterPreference) {
                case "image":
                case "location":
                    if(!isOnboarding())
                        break;
                    if(expand)
                        elv.expandGroup(mProviders.indexOf(activeProvider));
                    else
                        elv.collapseGroup(mProviders.indexOf(activeProvider));
                    break;
                case "application/x.sms":
                case "application/x.call-log":
                    if(isOnboarding())
                        break;
                    if(expand)
                        elv.expandGroup(mProviders.indexOf(activeProvider));
                    else
                        elv.collapseGroup(mProviders.indexOf(activeProvider));
                    break;
            }
        }

        /**
         * True only when every permission in mPermissions is granted; an empty array gives true.
         */
        boolean hasPermissions() {
            boolean hasPermissions = true;
            for(String perm: mPermissions)
                hasPermissions = hasPermissions && ContextCompat.checkSelfPermission(ZynappActivity.getInstance(), perm) == PackageManager.PERMISSION_GRANTED;
            return hasPermissions;
        }

        private void handlePermBadge(View permBadge, SwitchCompat toggle) {
            boolean hasPermissions = true;
            for(String perm: mPermissions)
                hasPermissions = hasPermissions && ContextCompat.checkSelfPermission(ZynappActivity.getInstance(), perm) == PackageManager.PERMISSION_GRANTED;

            Log.d("Permissions", "handleBadge: provider = " + mSyncAdapterPreference + " ; hasPermissions = " + hasPermissions + " ; isChecked = " + toggle.isChecked());

            // if provider is on and permissions not all granted, show badge
            if(toggle.isChecked() && !hasPermissions) {
                Log.e("Permissions", "Provider enabled but lacks permission");
                permBadge.setAlpha(1.0f);

            } else if (!toggle.isChecked() || hasPermissions) {
                // hide permission badge
                permBadge.setAlpha(0.0f);
            }
        }
    }

    /**
     * Child row that switches one boolean preference, mPref, with a title, a hint and an optional
     * exclamation icon shown when the preference is off.
     */
    public class ProviderChildSetting implements CollapsibleChild {
        String mPref = "mobiledata";
        long mId;
        String mTitle = null;
        String mHint = null;
        String mDisabledHint = null;
        boolean mDisabledWarn = true;


        private ProviderChildSetting(long id) { mId = id; }

        /**
         * The hint is shown when set, and disabledHint replaces it while the preference is off;
         * disabledWarn turns on the warning icon for the off state.
         */
        protected ProviderChildSetting(long id, String pref, String title, String hint, String disabledHint, boolean disabledWarn) {
            mId = id;
            mPref = pref;
            mTitle = title;
            mHint = hint;
            mDisabledHint = disabledHint;
            mDisabledWarn = disabledWarn;
        }

        @Override
        public View getView(View view, boolean isLastChild) {
            // A convertView is reused only if its id marks it as this child layout; children of
            // other kinds share the recycler, so any other view is replaced by a new one.
            if(view == null || view.getId() != R.id.provider_childpref_row)
                view = LayoutInflater.from(ZynappActivity.getInstance()).inflate(R.layout.provider_childpref_row, null);

            final View icon = view.findViewById(R.id.childpref_exclamation_icon);
            TextView title = (TextView)view.findViewById(R.id.childpref_title);
            final TextView hint = (TextView)view.findViewById(R.id.childpref_hint);

            SwitchCompat toggle = (SwitchCompat)view.findViewById(R.id.childpref_check_box);

            View view1 = view.findViewById(R.id.childpref_restore);
            // The shared layout's restore button belongs to RestorableProviderChild and is hidden
            // here.
            view1.setVisibility(View.GONE);

            boolean enabled = false;
            switch(mPref) {
                case "location_foregroundservice":
                    enabled = false;
                    break;
            }
            // Unset preferences read as false, so a new install starts with the setting off.
            enabled = ZynappActivity.getPrefs().getBoolean(mPref, enabled);

            if(mTitle != null)
                title.setText(mTitle);
            if(mHint != null)
                hint.setText(mHint);
            // Example: the image child has no hint, a disabled hint and a warning. Off, it shows
            // the disabled hint and the icon; on, both the hint and the icon are hidden.
            if(!enabled && mDisabledHint != null)
                hint.setText(mDisabledHint);

            icon.setVisibility(mDisabledWarn && !enabled ? View.VISIBLE : View.GONE);
            // The hint disappears only when there is no normal hint and the setting is on;
            // otherwise the disabled or normal text stays visible.
            hint.setVisibility(mHint == null && enabled ? View.GONE : View.VISIBLE);

            // Cleared before setChecked so binding the stored value does not fire a listener left
            // over from a recycled row.
            toggle.setOnCheckedChangeListener(null);
            toggle.setChecked(enabled);
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // In onboarding only switching on is tracked; outside it, both directions are.
                    if(!isOnboarding() || isChecked) {
                        Mixpanel.trackAccountMobileUpload(icon.getContext(), isChecked, isOnboarding() ? "onboarding" : "apps");
                    }
                    SharedPreferences prefs = ZynappActivity.getPrefs();
                    prefs.edit().putBoolean(mPref, isChecked).apply();
                    icon.setVisibility(mDisabledWarn && !isChecked ? View.VISIBLE : View.GONE);
                    hint.setVisibility(mHint == null && isChecked ? View.GONE : View.VISIBLE);
                }
            });
            return view;
        }

        @Override
        public long getId() {
            return mId;
        }
    }

    /**
     * Footer row with the onboarding continue button that calls the activity's onContinuePressed.
     */
    class ContinueButtonProvider extends Provider {
        @Override int getGroupType() { return GROUP_TYPE_CONTINUE; }
        ProviderSettingsActivity mActivity;
        ContinueButtonProvider(ProviderSettingsActivity activity) { super(); mActivity = activity; }

        @Override View getView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A recycled row already has its click listener, which calls the same activity's
            // onContinuePressed.
            if (convertView != null) return convertView;
            View view = LayoutInflater.from(ZynappActivity.getInstance()).inflate(R.layout.onboardingcontinue, null);
            view.findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.onContinuePressed();
                }
            });
            return view;
        }
    }

    /**
     * Child row contract: an id, where -1 marks fixed children such as settings, restore rows and
     * the "add account" entry, and a view builder that may reuse convertView.
     */
    interface CollapsibleChild {
        long getId();
        View getView(View convertView, boolean isLastChild);
    }

    /**
     * One account under a passive provider. Creating it inserts it at the front of that provider's
     * account list; the entry with id -1 is the "Add new account" item.
     */
    public class ProviderAccount implements CollapsibleChild {
        final long mId;
        final int mType;
        final String mUserName;
        boolean mFailed;

        @Override public long getId() { return mId; }
        /**
         * The -1 entry prints as an empty string, so it adds no name when the accounts are joined
         * into the row's user-name text.
         */
        @Override public String toString() { return mId == -1 ? "" : mUserName; }
        private ProviderAccount(int type, long id, String username, boolean failed) {
            mId = id;
            mType = type;
            mUserName = username;
            mFailed = failed;
            // Accounts whose type has no PassiveProvider are logged and left unattached, so they
            // never appear in the list.
            if(mPassiveProvidersMap.get(type) != null)
                mPassiveProvidersMap.get(type).mAccount.add(0, this);
            else
                Log.d("ProviderAdapter", "Passive provider of type '" + type + "' is null!");

        }

        @Override
        public View getView(View view, boolean isLastChild) {
            if(view == null || view.getId() != R.id.provider_row) view = LayoutInflater.from(ZynappActivity.getInstance()).inflate(R.layout.provider_row, null);
            View icon = view.findViewById(R.id.icon);
            TextView username = (TextView) view.findViewById(R.id.user_name);
            view.findViewById(R.id.fail_icon).setVisibility(mFailed ? View.VISIBLE : View.INVISIBLE);

            username.setText(mUserName);

            // The last child, which after a refresh is the -1 entry, gets the add icon; every
            // other account gets the delete icon.
            icon.setBackgroundResource(isLastChild ? R.drawable.app_view_add_new_appaccount : R.drawable.app_view_delete_appaccount);
            return view;
        }

        /**
         * Asks for confirmation, then sends a remove request for this account's id; on success the
         * account list is fetched again, on failure a toast is shown.
         */
        public void delete(Context context) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The message names the account and its provider, looked up by mType in the map, so
            // the provider must still be registered.
            String msg = context.getResources().getString(R.string.disconnect_passive_provider_message1) + " " + mUserName + " "+ context.getResources().getString(R.string.disconnect_passive_provider_message2) + " " + mPassiveProvidersMap.get(mType).mDisplayName;
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int whichButton) {

                    new PendingPresleyStringRequest(
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    updatePassiveProviderAccounts();
                                    Toast.makeText(ZynappActivity.getInstance(), "ProviderAccount disconnected", Toast.LENGTH_SHORT).show();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Toast.makeText(ZynappActivity.getInstance(), "Could not disconnect account", Toast.LENGTH_LONG).show();
                                }
                            },
                            new String[]{String.valueOf(mId)}) {

                        @Override public String getUri(String sessionId) {
                            // Builds the request URI as the base URL with the path segments
                            // removeprovider, the session id and this account's id.
                            return Uri.parse(getDarcyUrl()).buildUpon()
                                    .appendPath("removeprovider")
                                    .appendPath(sessionId)
                                    .appendPath(presleyArguments[0])
                                    .build().toString();
                        }
                    }.addToQueue();
                }
            }).setNegativeButton(R.string.cancel_dialog, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Group row for one server-side provider type, built from an entry of the provider-type
     * response; its children are the user's accounts of that type.
     */
    public class PassiveProvider extends Provider {
        public String mName;
        String mDisplayName;
        String mImageDigest;
        String mImageURL;
        int mType;
        /**
         * Accounts of this type, newest insertion first; updatePassiveProviderAccounts clears it
         * and adds the -1 entry before the real accounts.
         */
        private ArrayList<ProviderAccount> mAccount = new ArrayList<ProviderAccount>();

        /**
         * Set when any account of this type is reported as failed; shows the row's fail icon.
         */
        boolean mFailed;

        @Override
        int getGroupType() { return GROUP_TYPE_PASSIVE; }

        @Override int getChildrenCount() {
            // Locked providers cannot expand, because they report no children.
            return mShowPremiumStar ? 0 : mAccount.size();
        }
        @Override ProviderAccount getChild(int childPosition) {
            return mAccount.get(childPosition);
        }
        PassiveProvider(JSONObject passiveProviderJson) {
            // Missing fields become empty strings, and a missing "id" becomes 0.
            mDisplayName   = passiveProviderJson.optString("displayName", "");
            mName          = passiveProviderJson.optString("abbreviation", "");
            mImageDigest   = passiveProviderJson.optString("imageDigest", "");
            mImageURL      = passiveProviderJson.optString("imageURL", "");
            mType          = passiveProviderJson.optInt("id", 0);
            // Locked when the user is not premium and the JSON says "enabled": false; a missing
            // flag counts as enabled.
            mShowPremiumStar = !PQFActivity.getPremium() && !passiveProviderJson.optBoolean("enabled", true);
            mPassiveProvidersMap.put(mType, this);
        }

        @Override View getView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // More than one entry means at least one real account besides the -1 "add" entry.
            final boolean hasProviders = mAccount.size() > 1;
            final View view = convertView != null ? convertView : LayoutInflater.from(ZynappActivity.getInstance()).inflate(R.layout.provider_type_passive_row, null);

            view.findViewById(R.id.fail_icon).setVisibility(mFailed ? View.VISIBLE : View.GONE);

            final View icon = view.findViewById(R.id.icon);
            final TextView typeName = (TextView) view.findViewById(R.id.display_name);
            final TextView userName = (TextView) view.findViewById(R.id.user_name);
            final View edit = view.findViewById(R.id.edit_providers);

            // The arrow icon shows when there are accounts or the group is open; a type with no
            // accounts shows a plus icon.
            edit.setBackgroundResource(hasProviders || isExpanded ? R.drawable.category_filter_folddown_select_big_90 : R.drawable.app_view_connect_plus_ikon);
            final PassiveProvider passiveProvider = this;
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Climbs three parents from the button to reach the list, so this depends on
                    // the row layout nesting the button exactly that deep.
                    ExpandableListView elv = (ExpandableListView) view.getParent().getParent().getParent();
                    if (elv.isGroupExpanded(mProviders.indexOf(passiveProvider)))
                        elv.collapseGroup(mProviders.indexOf(passiveProvider));
                    else
                        elv.expandGroup(mProviders.indexOf(passiveProvider));
                }
            });

            // The background is cleared first so a recycled row does not show another provider's
            // image while this one loads.
            icon.setTag(mImageDigest);
            icon.setBackgroundResource(0);


            OS.i().getBitmap(
                    mImageDigest,
                    mImageURL,
                    new Presley.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response, boolean isFromCache) {
                            // A cached bitmap is set at once; otherwise the whole list is redrawn,
                            // so getView runs again and asks for the bitmap once more.
                            if (isFromCache) {
                                BitmapDrawable bitmapDrawable = new BitmapDrawable(icon.getContext().getResources(), response);
                                icon.setBackground(bitmapDrawable);
                            } else {
                                notifyDataSetChanged();
                            }
                        }
                    }, null, OS.BitmapType.RawBitmap, true);


            typeName.setText(mDisplayName);
            // Example: accounts [B, A, add] join to "B\nA\n", since the add entry prints as empty;
            // with only the add entry the text is empty.
            userName.setText(hasProviders ? TextUtils.join("\n", mAccount.toArray()) : "");

            edit.setAlpha(!hasProviders && isExpanded ? 0.5f : 1.0f);
            // The arrow turns from 180 to 90 degrees when the group opens; it is faded when the
            // group is open with no accounts.
            edit.setRotation(isExpanded ? 90 : 180);

            view.findViewById(R.id.premium_star).setVisibility(mShowPremiumStar ? View.VISIBLE : View.GONE);
            icon.setAlpha(mShowPremiumStar ? 0.5f : 1.0f);
            typeName.setAlpha(mShowPremiumStar? 0.5f : 1.0f);
            userName.setAlpha(mShowPremiumStar ? 0.5f : 1.0f);
            edit.setVisibility(mShowPremiumStar ? View.GONE : View.VISIBLE);

            return view;
        }

        @Override
        boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id, ProviderAdapter adapter, ProviderSettingsActivity caller) {
            // The -1 child is the add entry and starts the add-account flow for this type; any
            // other child asks to delete that account. Returning false lets the list handle the
            // click as well.
            if(adapter.getChildId(groupPosition, childPosition) == -1) {
                PassiveProvider provider = (PassiveProvider)adapter.getGroup(groupPosition);
                caller.addAccount(provider.mName, provider.mDisplayName, provider.mType);
            } else {
                ((ProviderAccount)adapter.getChild(groupPosition, childPosition)).delete(caller);
            }
            return false;
        }
    }

    /**
     * First onboarding screen: the pager, the photo source, then photo-storage passive providers
     * once the type request answers, and the continue row last. Returns false, where the other two
     * screens return true after showing the floating continue button.
     */
    boolean populateForOnboardingScreen1Images(View[] pages, final ProviderSettingsActivity activity) {

        PagerProvider pagerProvider = new PagerProvider(pages);
        ActiveProvider imageProvider = new ActiveProvider(R.string.image_provider, R.drawable.app_view_images_icon_android108x108, "image", UUID_ANDROID_PHOTOS, false);

        new GetAllProviderTypesRequest(
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); ++i) {
                            JSONObject passiveProviderJson = (JSONObject)response.opt(i);
                            // Entries without a credential type, display name or image type are
                            // skipped.
                            if (DarcyUtils.optString(passiveProviderJson, "credentialType") != null && DarcyUtils.optString(passiveProviderJson, "displayName") != null && DarcyUtils.optString(passiveProviderJson, "imageType") != null) {
                                // All six abbreviations fall through to the same constructor,
                                // which adds the row and its map entry by itself.
                                switch (DarcyUtils.optString(passiveProviderJson, "abbreviation")) {
                                    case "DROPBOX":
                                    case "GDRIVE":
                                    case "GPHOTO":
                                    case "MSDRIVE":
                                    case "INSTAPHO":
                                    case "FBPHOTO":
                                        PassiveProvider passiveProvider = new PassiveProvider(passiveProviderJson);
                                }            }
                        }
                        // The continue row is appended after the passive rows, so it ends up last;
                        // on error it is added with no passive rows.
                        ContinueButtonProvider continueButtonProvider = new ContinueButtonProvider(activity);
                        notifyDataSetChanged();
                        // Accounts are fetched only after the passive providers exist, because new
                        // accounts look up their parent in the map.
                        updatePassiveProviderAccounts();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        ContinueButtonProvider continueButtonProvider = new ContinueButtonProvider(activity);
                        notifyDataSetChanged();

                        Log.d("DIDI", error.toString() );
                    }
                }).addToQueue();

        return false;
    }

    /**
     * Onboarding mode is read from the activity's static mode field on every call, not cached.
     */
    public boolean isOnboarding() { return ProviderSettingsActivity.mMode == ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING; }


    /**
     * Second onboarding screen: the pager plus any provider whose abbreviation is "SPOTIFY", with
     * the floating continue button in place of a continue row.
     */
    boolean populateForOnboardingScreen2Music(View[] pages, final ProviderSettingsActivity activity) {
        PagerProvider pagerProvider = new PagerProvider(pages);

        new GetAllProviderTypesRequest(
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for(int i = 0; i < response.length(); ++i) {
                            JSONObject passiveProviderJson = (JSONObject)response.opt(i);

                            if(DarcyUtils.optString(passiveProviderJson, "credentialType") != null && DarcyUtils.optString(passiveProviderJson, "displayName") != null && DarcyUtils.optString(passiveProviderJson, "imageType") != null) {
                                switch (DarcyUtils.optString(passiveProviderJson, "abbreviation") ) {
                                    case "SPOTIFY":
                                        PassiveProvider passiveProvider = new PassiveProvider(passiveProviderJson);
                                    }
                            }
                        }
                        notifyDataSetChanged();
                        updatePassiveProviderAccounts();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        notifyDataSetChanged();
                        Log.d("DIDI", error.toString() );
                    }
                }).addToQueue();

        // The floating continue button is shown and wired up at once, before the provider request
        // answers.
        activity.findViewById(R.id.floating_continue_button).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.floating_continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onContinuePressed();
            }
        });
        // Adds 100 dp of bottom padding, converted to pixels, to the provider list while the
        // floating button is shown.
        activity.findViewById(R.id.passive_provider_list).setPadding(0,0,0, (int)ImageUtils.pxFromDp(100));

        return true;
    }


    /**
     * Third onboarding screen: the pager and the location source only; no network request is made.
     */
    boolean populateForOnboardingScreen3Locations(View[] pages, final ProviderSettingsActivity activity) {
        PagerProvider pagerProvider = new PagerProvider(pages);

        ActiveProvider locationProvider = new ActiveProvider(R.string.location_provider, R.drawable.app_view_locations_icon_android108x108, "location", UUID_ANDROID_LOCATIONS, false);

        activity.findViewById(R.id.floating_continue_button).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.floating_continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onContinuePressed();
            }
        });
        activity.findViewById(R.id.passive_provider_list).setPadding(0,0,0, (int)ImageUtils.pxFromDp(100));

        return true;
    }



    /**
     * Main list: an info row in onboarding, a header, the six local sources, then a second header
     * whose spinner runs until the provider-type request answers or fails. Photos and location are
     * always open; the other four are locked for non-premium users.
     */
    public void populateForAppView(final ProviderSettingsActivity activity, final boolean isOnboarding) {

        if(isOnboarding)
        new InfoProvider();
        new HeaderProvider();

        new ActiveProvider(R.string.image_provider, R.drawable.app_view_images_icon_android108x108, "image", UUID_ANDROID_PHOTOS, false);
        new ActiveProvider(R.string.contacts_provider, R.drawable.app_view_contacts_icon_android108x108, "contacts", UUID_ANDROID_CONTACTS, !PQFActivity.getPremium());
        new ActiveProvider(R.string.call_log_provider, R.drawable.app_view_call_icon_android108x108, "application/x.call-log", UUID_ANDROID_CALLS, !PQFActivity.getPremium());
        new ActiveProvider(R.string.sms_provider, R.drawable.app_view_sms_icon_android108x108, "application/x.sms", UUID_ANDROID_SMS, !PQFActivity.getPremium());
        new ActiveProvider(R.string.calendar_provider, R.drawable.app_view_events_icon_android108x108, "application/calendar+json", UUID_ANDROID_CALENDAR, !PQFActivity.getPremium());
        new ActiveProvider(R.string.location_provider, R.drawable.app_view_locations_icon_android108x108, "location", UUID_ANDROID_LOCATIONS, false);


        // Kept in a final local so the response handlers can stop its spinner.
        final HeaderProvider passiveHeader = new HeaderProvider();

        passiveHeader.showSpinner();

        new GetAllProviderTypesRequest(
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for(int i = 0; i < response.length(); ++i) {
                            JSONObject passiveProviderJson = (JSONObject)response.opt(i);

                            if(DarcyUtils.optString(passiveProviderJson, "credentialType") != null && DarcyUtils.optString(passiveProviderJson, "displayName") != null && DarcyUtils.optString(passiveProviderJson, "imageType") != null) {
                                // Every complete type from the server becomes a passive row,
                                // appended after the second header.
                                PassiveProvider passiveProvider = new PassiveProvider(passiveProviderJson);
                            }
                        }
                        passiveHeader.hideSpinner();

                        // The continue row is added only in onboarding and only when there is an
                        // activity to call.
                        if(isOnboarding && activity != null) {
                            ContinueButtonProvider continueButtonProvider = new ContinueButtonProvider(activity);
                        }

                        notifyDataSetChanged();
                        updatePassiveProviderAccounts();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        passiveHeader.hideSpinner();
                        notifyDataSetChanged();
                        Log.d("DIDI", error.toString() );
                    }
                }).addToQueue();
    }

    /**
     * Number of accounts read from the last account response; reset to 0 when a refresh starts, so
     * it reads 0 until the response arrives. Accounts of unknown types are counted too.
     */
    int mPassiveAccountCount;

    /**
     * Fetches the user's accounts and rebuilds every passive provider's children, then redraws the
     * list. Call it only after the passive providers exist.
     */
    void updatePassiveProviderAccounts(){
        mPassiveAccountCount = 0;

        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Each passive list is emptied and gets the -1 "Add new account" entry first;
                // later accounts are inserted in front of it, so it stays last.
                for (Provider p : mProviders) {
                    if (p.getGroupType() == GROUP_TYPE_PASSIVE) {
                        ((PassiveProvider)p).mAccount.clear();
                        new ProviderAccount(((PassiveProvider)p).mType, -1, "Add new account", false);
                    }
                }

                // Failure flags are reset, then set again below only for types that still have a
                // failed account.
                for(PassiveProvider p: mPassiveProvidersMap.values())
                    p.mFailed = false;

                for (int i = 0; i < response.length(); ++i) {
                    try {
                        JSONObject o = (JSONObject) response.opt(i);
                        boolean failed = o.optBoolean("failed");
                        // The name is the text after the first colon: "x:alice" gives "alice",
                        // "a:b:c" gives "b". A missing or colon-free name throws
                        // IndexOutOfBoundsException before the account is created, and a missing
                        // type or id throws JSONException; either way that entry is skipped.
                        new ProviderAccount(o.getInt("providerType"), o.getLong("id"), o.optString("displayName", ":").split(":")[1], failed);
                        mPassiveAccountCount++;
                        if(failed) {
                            int providerType = o.getInt("providerType");
                            // Marks every map entry with the account's type as failed.
                            for(PassiveProvider p: mPassiveProvidersMap.values()) {
                                if(p.mType != providerType)
                                    continue;
                                p.mFailed = true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IndexOutOfBoundsException ignore){}
                }
                // Resets PassiveProviderError's last-poll time to 0 once the accounts are
                // refreshed.
                PassiveProviderError.mTimeLastPolled = 0;
                notifyDataSetChanged();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                e.printStackTrace();
                // On a network error the existing accounts are kept and a toast shows the error.
                Toast.makeText(ZynappActivity.getInstance(), "Network error: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        };

        new GetProvidersRequest(listener, errorListener).addToQueue();
    }
    /* ExpandableListAdapter methods */

    @Override
    public boolean hasStableIds() {
        // Ids are stable because a group id is its position and the provider list is only ever
        // appended to; children of one group can share the id -1.
        return true;
    }
    @Override
    public int    getGroupCount() { return mProviders.size(); }
    @Override
    public Provider getGroup(int groupPosition) {
        return mProviders.get(groupPosition);
    }
    @Override
    public long   getGroupId(int groupPosition) { return groupPosition; }
    @Override
    public View   getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) { return getGroup(groupPosition).getView(groupPosition, isExpanded, convertView, parent); }
    @Override
    public int    getGroupTypeCount() { return GROUP_TYPE_COUNT; }
    @Override
    public int    getGroupType(int groupPosition) { return getGroup(groupPosition).getGroupType(); }
    @Override
    public int    getChildrenCount(int groupPosition) { return getGroup(groupPosition).getChildrenCount(); }
    @Override
    public CollapsibleChild getChild(int groupPosition, int childPosition) { return getGroup(groupPosition).getChild(childPosition); }
    /**
     * Called only for real children; groups without children return a null child.
     */
    @Override
    public long   getChildId(int groupPosition, int childPosition) { return getGroup(groupPosition).getChild(childPosition).getId(); }
    /**
     * Child views are built by the child object, which decides whether convertView can be reused.
     */
    @Override
    public View   getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) { return getGroup(groupPosition).getChild(childPosition).getView(convertView, isLastChild); }

    // Only the children of passive providers are selectable.
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) { return getGroupType(groupPosition) == GROUP_TYPE_PASSIVE; }
}
