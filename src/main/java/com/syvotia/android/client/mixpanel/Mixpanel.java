/*
 * Sends analytics events through the Mixpanel library and manages the identity they are sent
 * under. Each track method builds an Event, a name plus a JSONObject of properties, and
 * Event.track passes it to the private track. That method drops the event when the static
 * mDontTrack flag is set; otherwise it sends the event and flushes at once. setIdentity(null) sets
 * the flag and setIdentity with an id clears it, so identity calls decide whether later events go
 * out. The filter and view events read the current filters from PQFViewController.filterHandler,
 * sort them by operation and join their names.
 */
package com.syvotia.android.client.mixpanel;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.syvotia.android.client.notifications.Message;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Mixpanel {
    /**
     * False until setIdentity(null) sets it. Only the private track checks it, so alias, reset and
     * flush still reach the library while it is set.
     */
    static private boolean mDontTrack;
    static private final String logTag = "MIXPANEL";
    static private final boolean enableLogging = true;
    /**
     * enableLogging is a constant true, so every message reaches the debug log.
     */
    static private void Logd(String msg) {
        if (enableLogging)
            Log.d(logTag, msg);
    }

    public static String getDistinctId (Context context) {
        return getMixPanelAPI(context).getDistinctId();
    }

    /**
     * Flushes first so that events already queued are sent before the library clears its identity.
     */
    public static void reset(Context context) {
        Mixpanel.getMixPanelAPI(context).flush();
        Mixpanel.getMixPanelAPI(context).reset();
    }

    /**
     * A null userId returns before any call. Otherwise the id is aliased to the current distinct
     * id, and the profile values are overwritten with set, unlike setIdentity's setOnce.
     */
    public static void alias(Context context, String userId) {
        if (userId == null) {
            return;
        }

        Mixpanel.getMixPanelAPI(context).alias(userId, null);
        Mixpanel.getMixPanelAPI(context).getPeople().identify(userId);
        Mixpanel.getMixPanelAPI(context).getPeople().set("User Id", userId);
        Mixpanel.getMixPanelAPI(context).getPeople().set("Installer", context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        Mixpanel.getMixPanelAPI(context).flush();

    }

    /**
     * setting identity to null will prevent the mixpanel from writing data
     */
    public static void setIdentity(Context context, String userId) {
        // A null id flushes, resets and blocks all later tracking until a non-null id is given.
        if (userId == null) {
            Mixpanel.getMixPanelAPI(context).flush();
            Mixpanel.getMixPanelAPI(context).reset();
            mDontTrack = true;
            return;
        }
        else {
            mDontTrack = false;
        }
        // The flush before identify sends earlier events under the previous identity. setOnce
        // leaves any existing User Id or Installer value unchanged.
        Mixpanel.getMixPanelAPI(context).flush();
        Mixpanel.getMixPanelAPI(context).identify(userId);
        Mixpanel.getMixPanelAPI(context).getPeople().identify(userId);
        Mixpanel.getMixPanelAPI(context).getPeople().setOnce("User Id", userId);
        Mixpanel.getMixPanelAPI(context).getPeople().setOnce("Installer", context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        Mixpanel.getMixPanelAPI(context).flush();
    }

    /**
     * Each helper asks the library for the instance again instead of keeping one in a field.
     */
    static private MixpanelAPI getMixPanelAPI(Context context) {
        return MixpanelAPI.getInstance(context, "MIXPANEL_TOKEN_PLACEHOLDER");
    }

    /**
     * Chainable builder for one event. addProperty ignores JSONException and always returns this.
     * Under org.json, putting a null value removes the key, so properties given as null are left
     * out of the event.
     */
    static class Event {
        Event(String name) {
            mName = name;
            mProperties = new JSONObject();
        }
        Event addProperty(String name, Object value) {
            try {
                mProperties.put(name, value);
            }
            catch (JSONException e) {
            }
            return this;
        }
        /**
         * Sends first and logs afterwards, so the log line appears even when tracking is off.
         * substring(0, 8) throws on a distinct id shorter than eight characters, or a null one.
         * That exception is caught and only a fixed message is logged.
         */
        void track(Context context) {
            Mixpanel.track(context, mName, mProperties);
            try {
                String distinctId = Mixpanel.getDistinctId(context);
                Logd(String.format("%s:%s:%s", distinctId.substring(0, 8), mName, mProperties.toString()));
            }
            catch (Exception e) {
                Log.d("MIXPANEL", "errpr");
            }
        }
        String mName;
        JSONObject mProperties;
    }

    /**
     * Every accepted event is flushed immediately rather than left to the library's batching.
     */
    static private void track(Context context, String eventName, JSONObject properties) {
        if (mDontTrack) {
            return;
        }

        Mixpanel.getMixPanelAPI(context).track(eventName, properties);
        Mixpanel.getMixPanelAPI(context).flush();
    }

    static public void flush(Context context) {
        Mixpanel.getMixPanelAPI(context).flush();
    }

    /**
     * With filters whose operations are "sort" and "date", the sort gives "date", "sort" and the
     * loop builds "date, sort" with Filter Count 2. The separator test compares by reference with
     * the last element, so no comma trails. With no handler or no filters, the count is 0 and
     * Filter Names is left out. view must not be null.
     */
    static public void trackFilter(Context context, String interactMethod, boolean longPress, String view) {
        JSONObject[] filters = null;
        if (PQFViewController.filterHandler != null) {
            filters = PQFViewController.filterHandler.toArrayOfJsonObjects();
        }

        if (filters != null) {
            Arrays.sort(filters, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject object, JSONObject t1) {
                    String op1 = object.optString("operation");
                    String op2 = t1.optString("operation");
                    return op1.compareTo(op2);
                }
            });
        }

        String filterNames = "";

        if (filters != null) {
            for (JSONObject f : filters) {
                filterNames += f.optString("operation");
                if (f != filters[filters.length - 1]) {
                    filterNames += ", ";
                }
            }
        }

        new Event("Filter")
                .addProperty("Method", interactMethod)
                .addProperty("Longpress", longPress)
                .addProperty("View", view.toLowerCase())
                .addProperty("Filter Count", filters != null ? (filters.length) : 0)
                .addProperty("Filter Names", filterNames.equals("") ? null : filterNames)
                .track(context);
    }

    /**
     * Same filter collection, sorting and joining as the other overload, plus a Sub Method
     * property.
     */
    static public void trackFilter(Context context, String interactMethod, boolean longPress, String view, String subInteractMethod) {
        JSONObject[] filters = null;

        if (PQFViewController.filterHandler != null) {
            filters = PQFViewController.filterHandler.toArrayOfJsonObjects();
        }

        if (filters != null) {
            Arrays.sort(filters, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject object, JSONObject t1) {
                    String op1 = object.optString("operation");
                    String op2 = t1.optString("operation");
                    return op1.compareTo(op2);
                }
            });
        }

        String filterNames = "";

        if (filters != null) {
            for (JSONObject f : filters) {
                filterNames += f.optString("operation");
                if (f != filters[filters.length - 1]) {
                    filterNames += ", ";
                }
            }
        }

        new Event("Filter")
                .addProperty("Method", interactMethod)
                .addProperty("Longpress", longPress)
                .addProperty("View", view.toLowerCase())
                .addProperty("Filter Count", filters != null ? (filters.length) : 0)
                .addProperty("Filter Names", filterNames.equals("") ? null : filterNames)
                .addProperty("Sub Method", subInteractMethod)
                .track(context);
    }

    /**
     * Act On Content event including a Status; the overload below sends the same event without it.
     */
    static public void trackShare(Context context, String source, String networkName, String action) {
        new Event("Act On Content")
                .addProperty("View", source)
                .addProperty("Type", networkName)
                .addProperty("Status", action)
                .track(context);
    }

    static public void trackShare(Context context, String source, String networkName) {
        new Event("Act On Content")
                .addProperty("View", source)
                .addProperty("Type", networkName)
                .track(context);
    }

    /**
     * viewName must not be null, but subviewName may be, in which case Subview is left out. The
     * filter names are built the same way as in trackFilter.
     */
    static public void trackView(Context context, String viewName, String subviewName) {
        JSONObject[] filters = null;
        if (PQFViewController.filterHandler != null) {
            filters = PQFViewController.filterHandler.toArrayOfJsonObjects();
        }

        if (filters != null) {
            Arrays.sort(filters, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject object, JSONObject t1) {
                    String op1 = object.optString("operation");
                    String op2 = t1.optString("operation");
                    return op1.compareTo(op2);
                }
            });
        }

        String filterNames = "";

        if (filters != null) {
            for (JSONObject f : filters) {
                filterNames += f.optString("operation");
                if (f != filters[filters.length - 1]) {
                    filterNames += ", ";
                }
            }
        }

        new Event("View")
                .addProperty("Name", viewName.toLowerCase())
                .addProperty("Subview", subviewName == null ? null : subviewName.toLowerCase())
                .addProperty("Filter Names", filterNames.equals("") ? null : filterNames)
                .addProperty("Filter Count", filters != null ? (filters.length) : 0)
                .track(context);
    }

    /**
     * Sends the action together with the consent flag as a boolean.
     */
    static public void trackAccount(Context context, String action, boolean facebookConsent) {
        Event e = new Event("Account")
                .addProperty("Action", action);
        e.addProperty("Facebook Consent", facebookConsent);
        e.track(context);
    }

    /**
     * newValue is sent as the string "true" or "false", not as a JSON boolean, and Action is
     * always "update".
     */
    static public void trackAccountMobileUpload(Context context, boolean newValue, String method) {
        new Event("Account")
                .addProperty("Mobile Upload", String.valueOf(newValue))
                .addProperty("Source", method)
                .addProperty("Action", "update")
                .track(context);
    }

    /**
     * Like trackAccountMobileUpload, the flag is sent as a string.
     */
    static public void trackAccountPincode(Context context, boolean newValue) {
        new Event("Account")
                .addProperty("Pincode", String.valueOf(newValue))
                .addProperty("Action", "update")
                .track(context);
    }

    /**
     * The first call picks 1 or 2 with a time-seeded Random and stores it with a synchronous
     * commit. Later calls return the stored value, so a user keeps one group; the default of 1 is
     * never used because the key is checked first.
     */
    static public int getUserGroup(Context context) {
        int group;
        if (PreferenceManager.getDefaultSharedPreferences(context).contains("User Group")) {
            group = PreferenceManager.getDefaultSharedPreferences(context).getInt("User Group", 1);
        }else {
            group = new Random(System.currentTimeMillis()).nextInt(2) + 1;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("User Group", group).commit();
        }
        return group;
    }

    static public void trackOnboarding(Context context, String viewName) {
        // Every other mode returns before any event is built.
        if (ProviderSettingsActivity.mMode != ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING) { //only track onboarding users
            return;
        }
        Event e = new Event("Onboard")
                .addProperty("View", viewName)
                .addProperty("Installer", context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        // User Group is attached only to the "first time open" view, which is also the point where
        // a group is first assigned.
        if (viewName.equals("first time open")) {
                e.addProperty("User Group", getUserGroup(context));
        }
        e.track(context);
    }

    /**
     * providerName must not be null, since it is lower-cased.
     */
    static public void trackProvider(Context context, String providerName, String source, String name, String status) {
        new Event("Connected Provider")
                .addProperty("Name", providerName.toLowerCase())
                .addProperty("Status", status)
                .addProperty("Source", source)
                .track(context);
    }

    static public void trackTooltip(Context context, String name) {
        new Event("Tooltip")
                .addProperty("Name", name)
                .track(context);
    }

    static public void trackData(Context context) {
        new Event ("Data")
                .addProperty("Maxedout", true)
                .track(context);
    }

    /**
     * Foreground notifications are not tracked. Provider is added only when the message has a
     * provider name.
     */
    static public void trackNotification(Context context, Message m, boolean background, boolean clicked) {
        if (!background) {
            return;
        }
        Event e = new Event("Notification");
        e.addProperty("Clicked", clicked);
        e.addProperty("Name", m.getMixpanelName());
        e.addProperty("Type", m.getMixpanelType());
        if (m.getProviderName() != null) {
            e.addProperty("Provider", m.getProviderName());
        }
        e.track(context);
    }
}
