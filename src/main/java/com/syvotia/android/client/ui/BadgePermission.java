/*
 * A badge that becomes visible when any permission in its list is not granted, and, if a
 * preference key is set, only while that boolean preference is true. An init overload must be
 * called first. The two-argument form sets the permission list and uses the id as the preference
 * key, and the one-argument form stores the id. init() then evaluates the badge, registers it with
 * PermissionDetector under the id and builds a click handler. Each preference change or permission
 * result re-evaluates visibility.
 */
package com.syvotia.android.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.syvotia.android.client.R;
import com.syvotia.android.client.sync.DarcySyncAdapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BadgePermission extends Badge implements PermissionDetector.PermissionListener, PermissionDetector.PreferenceListener {

    String mId;
    /**
     * Preference key that gates the badge; null means always enabled.
     */
    String mPreference;
    OnClickListener mOnClickListener;
    /**
     * Null makes getPermissions fall back to every active permission.
     */
    List<String> mPermissions;

    public BadgePermission(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        handleBadge();
        PermissionDetector.getInstance(getContext()).addListener(mId + "", this);
        mOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int msg = -1;
                // msg starts at -1. The first denied permission whose provider maps to a text
                // picks that text, and any later denied permission switches to the
                // multiple-problems text. Example: contacts and SMS both denied gives
                // permission_problem_multiple.
                for(String perm: getPermissions()) {
                    // Check if the perm is granted.
                    if(ContextCompat.checkSelfPermission(getContext(), perm) != PackageManager.PERMISSION_GRANTED) {
                        if(msg == -1) {
                            String provider = null;
                            // Find the provider or utility that has that perm.
                            for(Map.Entry<String, String[]> entry: DarcySyncAdapter.providerPermissions.entrySet()) {
                                // The first provider in the map's iteration order whose array
                                // holds the permission wins.
                                Set<String> perms = new HashSet<>(Arrays.asList(entry.getValue()));
                                if(perms.contains(perm)) {
                                    provider = entry.getKey();
                                    break;
                                }
                            }
                            // A switch on a null String throws, so a missing provider becomes "".
                            // That matches no case and leaves msg at -1, so the next denied
                            // permission is treated as the first.
                            switch(provider == null ? "" : provider) {
                                case "image":
                                    msg = R.string.permission_problem_photos;
                                    break;
                                case "contacts":
                                    msg = R.string.permission_problem_contacts;
                                    break;
                                case "application/x.call-log":
                                    msg = R.string.permission_problem_calls;
                                    break;
                                case "application/x.sms":
                                    msg = R.string.permission_problem_messages;
                                    break;
                                case "application/calendar+json":
                                    msg = R.string.permission_problem_calendars;
                                    break;
                                case "location":
                                    msg = R.string.permission_problem_location;
                                    break;
                            }
                        }
                        else {
                            msg = R.string.permission_problem_multiple;
                        }
                    }
                }
                // Reached when nothing is denied or no denied permission maps to a provider text.
                if(msg == -1)
                    msg = R.string.permission_problem_default;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setPositiveButton(R.string.ok_dialog, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Asks again for the whole list, granted ones included, with request code
                        // 0; the context must be an Activity for this cast.
                        PermissionDetector.getInstance(getContext()).requestPermissions((Activity)getContext(), getPermissions().toArray(new String[0]), 0);
                    }
                });
                builder.setNegativeButton(R.string.cancel_dialog, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.setMessage(msg).setTitle(R.string.permission_problem_title);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        };
        // Only the badge with id "banner" is clickable; every other one gets a null listener.
        setOnClickListener("banner".equals(mId) ? mOnClickListener : null);
    }

    public void init(String id) {
        mId = id;
        init();
    }

    public void init(String id, String[] permissions) {
        mPermissions = Arrays.asList(permissions);
        mPreference = id;
        init(id);
    }

    @Override
    public void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        handleBadge();
    }

    @Override
    public void onRequestPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
        handleBadge();
    }

    @Override
    public void onRequestPermissionsDenied(int requestCode, String[] permissions, int[] grantResults) {
        handleBadge();
    }

    @Override
    public void onRequestPermissionsPermanentlyDenied(int requestCode, String[] permissions, int[] grantResults) {
        handleBadge();
    }

    @Override
    public List<String> getPermissions() {
        return mPermissions != null ? mPermissions : PermissionDetector.getAllActivePermissions(getContext());
    }

    /**
     * Permissions are checked only when the badge is enabled, and a disabled badge is always
     * hidden. An empty list counts as all granted.
     */
    public void handleBadge() {
        boolean hasPermissions = true;
        boolean badge = isBadgeEnabled();
        if(badge) {
            for(String perm : getPermissions()) {
                hasPermissions = hasPermissions && ContextCompat.checkSelfPermission(getContext(), perm) == PackageManager.PERMISSION_GRANTED;
            }
        }

        // Show the badge only when it is enabled and a permission is missing
        if(badge && !hasPermissions)
            setVisibility(VISIBLE);
        else
            setVisibility(GONE);
    }

    private boolean isBadgeEnabled() {
        if(mPreference == null)
            return true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing preference reads as false, so the badge stays hidden until the key is set to
        // true.
        return prefs.getBoolean(mPreference, false);
    }

}
