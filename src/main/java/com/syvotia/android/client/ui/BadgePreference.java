/*
 * A badge driven by boolean preferences and network state: it shows only when wifi is not
 * connected and the configured preference condition does not hold. It re-evaluates on preference
 * changes through PermissionDetector, and on network capability changes or losses through a
 * ConnectivityManager callback. A static map keeps, per id, the badge whose callback is live, so a
 * new badge with the same id takes over and the old callback is dropped. Attaching re-registers
 * and detaching unregisters.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.AttributeSet;

import com.syvotia.android.client.DarcyUtils;

import java.util.HashMap;
import java.util.Map;

public class BadgePreference extends Badge implements PermissionDetector.PreferenceListener {

    /**
     * Shared by all instances; an entry is removed only by the badge that owns it.
     */
    static HashMap<String, BadgePreference> mPreferenceBadges = new HashMap<>();

    String mId;
    public enum PreferenceMode {
        NEED_ALL,
        NEED_ONE,
        NEED_NONE,
    }
    /**
     * handleBadge reads this on every evaluation, so a mode set after init applies from the next
     * change.
     */
    PreferenceMode mMode = PreferenceMode.NEED_ALL;
    /**
     * Maps each preference key to the value it must equal. Keys are read with getBoolean, so only
     * Boolean targets can ever match.
     */
    Map<String, Object> mPreferences = new HashMap<>();
    ConnectivityManager.NetworkCallback networkCallback;

    public BadgePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Evaluates once with ZynappActivity's preferences before registering for preference and
     * network updates.
     */
    public void init(String id) {
        mId = id;
        handleBadge(ZynappActivity.getPrefs());
        PermissionDetector.getInstance(getContext()).addListener(mId + "", this);
        takeOverWifi();
    }

    /**
     * Unregisters the earlier badge's callback for this id first, so only one callback per id
     * stays registered. This holds even when the earlier badge is this one.
     */
    private void takeOverWifi() {
        if(mPreferenceBadges.containsKey(mId))
            mPreferenceBadges.get(mId).unregisterWifi();
        registerWifi();
        mPreferenceBadges.put(mId, this);
    }

    public void init(String id, String[] preferences) {
        for(String pref : preferences)
            addPreference(pref, true);
        init(id);
    }

    public void addPreference(String pref, Object target) {
        mPreferences.put(pref, target);
    }

    public void setMode(PreferenceMode mode) {
        mMode = mode;
    }

    public void registerWifi() {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager != null) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                    handleBadgeOnUiThread();
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    handleBadgeOnUiThread();
                }
            };
            // From N on, the default network is followed; before that, only wifi networks are
            // watched. Capability changes and lost networks trigger a refresh.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                manager.registerDefaultNetworkCallback(networkCallback);
            } else {
                manager.registerNetworkCallback(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), networkCallback);
            }
        }
    }

    public void unregisterWifi() {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager != null) {
            try {
                // Throws IllegalArgumentException when the manager does not hold this callback,
                // for example one already unregistered; that case is ignored.
                manager.unregisterNetworkCallback(networkCallback);
            }
            catch(IllegalArgumentException e) {

            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-registers only after init has run and a detach has cleared the callback.
        if(mId != null && networkCallback == null)
            takeOverWifi();
    }

    @Override
    protected void onDetachedFromWindow() {
        if(networkCallback != null) {
            unregisterWifi();
            networkCallback = null;
        }
        // Another badge with the same id may have taken over; its entry is left in place.
        if(mPreferenceBadges.get(mId) == this)
            mPreferenceBadges.remove(mId);
        super.onDetachedFromWindow();
    }

    public void hideOrHandle(boolean visible) {
        if(visible)
            handleBadge(ZynappActivity.getPrefs());
        else
            hide();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void handleBadge(SharedPreferences prefs) {
        boolean badge = true;
        // The start value suits the combining step: true for the two AND modes, false for the OR
        // mode.
        switch(mMode) {
            case NEED_ALL:
                badge = true;
                break;
            case NEED_ONE:
                badge = false;
                break;
            case NEED_NONE:
                badge = true;
                break;
        }
        // Example in NEED_ALL with keys a and b targeting true: a true and b false gives false, so
        // with wifi down the badge shows. With no keys, NEED_ALL and NEED_NONE give true and stay
        // hidden, while NEED_ONE gives false and shows whenever wifi is down.
        for(Map.Entry<String, Object> entry: mPreferences.entrySet()) {
            String key = entry.getKey();
            Object setting = prefs.getBoolean(key, false);
            Object target = entry.getValue();
            switch(mMode) {
                case NEED_ALL:
                    badge = badge && setting.equals(target);
                    break;
                case NEED_ONE:
                    badge = badge || setting.equals(target);
                    break;
                case NEED_NONE:
                    badge = badge && !setting.equals(target);
                    break;
                default:
                    badge = false;
                    break;
            }
        }
        // Here badge means the preference condition holds; visibility is its inverse, further
        // gated by wifi.
        if(!DarcyUtils.wifiConnected(getContext()) && !badge)
            show();
        else
            hide();
    }

    public void handleBadgeOnUiThread() {
        // Network callbacks arrive off the UI thread, so the view update is posted to the current
        // ZynappActivity.
        ZynappActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleBadge(ZynappActivity.getPrefs());
            }
        });
    }

    @Override
    public void onPreferenceChanged(SharedPreferences prefs, String key) {
        handleBadge(prefs);
    }
}
