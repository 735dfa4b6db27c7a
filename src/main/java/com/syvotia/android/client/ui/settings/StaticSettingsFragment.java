package com.syvotia.android.client.ui.settings;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.BadgePreference;
import com.syvotia.android.client.ui.ZynappActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * These settings are shown always, and in a specific layout
 */

public class StaticSettingsFragment extends SettingsFragment {
    /**
     * Equals the position of the location_foregroundservice entry. Rows get their position as view
     * id, so this value depends on the list order.
     */
    public static final int SETTINGS_INDEX_FOREGROUND = 2;


    /**
     * Definitions of the settings shown by this fragment
     */
	static ArrayList<JSONObject> STATIC_PREFERECES = new ArrayList<>();
	static {
		try {
			STATIC_PREFERECES.add(new JSONObject().put("groupId", 0).put("groupName", "Device Settings")
					.put("hidden", false).put("name", "mobiledata").put("displayName", "Mobile network upload")
					.put("type", "boolean").put("default", false)
			);
			// displayName is a string resource id here. getPreferences replaces it with the
			// resolved text inside this shared static object.
			STATIC_PREFERECES.add(new JSONObject().put("groupId", 0).put("groupName", "Device Settings")
					.put("hidden", false).put("name", "mobiledata_warning").put("displayName", R.string.mobile_network_warning)
					.put("type", "warning").put("default", false)
			);
			STATIC_PREFERECES.add(new JSONObject().put("groupId", 0).put("groupName", "Device Settings")
					.put("hidden", false).put("name", "location_foregroundservice").put("displayName", "Use a foreground service for locations.")
					.put("type", "boolean").put("default", false)
			);
			// Read as a string by LoggingUncaughtExceptionHandler, which logs crashes at level 0 or more.
			STATIC_PREFERECES.add(new JSONObject().put("groupId", 0).put("groupName", "Device Settings")
					.put("hidden", false).put("name", "error_report_level").put("displayName", "Crash log report")
					.put("type", "level").put("default", "-1")
			);
		} catch (JSONException e) {
			Log.e("StaticSettingsFragment", "Somehow put() threw a JSONException: pref=" + STATIC_PREFERECES + " e=" + e);
		}
	}

	/**
	 * Save the changes made by the user in the local storage
	 */
	@Override
	protected void setPreferences() {
		saveChangesInPreferences(getActivity());
		getPreferences();
	}
	
	
	/**
	 * Loads the preference from the local storage
	 */
	@Override
	protected void getPreferences() {
		// Rebuilt from scratch on each load, because the Setting constructor appends to mSettings.
		mSettings = null;
		preferenceParent.removeAllViews();
		int ID = -1;
		int index = 0;
		for (JSONObject pref : STATIC_PREFERECES) {
			String[] items = null, alternate = null;
			// Every static setting is kept only in local preferences.
			boolean saveInPreferences = true;
			String name = DarcyUtils.optString(pref,"name");
			String type = DarcyUtils.optString(pref,"type");
			boolean defBool = pref.optBoolean("default");
			String defStr = DarcyUtils.optString(pref, "default");
			String value = null;
			if ("error_report_level".equals(name)) {
				items = new String[] {"Off", "On"};
				alternate = new String[] {"-1", "0"};
			}
			// Translate displayName instead of available values:
			int displayNameId = pref.optInt("displayName");
			if (displayNameId != 0) {
				String res = getResources().getString(displayNameId);
				if (!res.isEmpty()) {
					try {
						pref.put("displayName", res);
					}
					catch (JSONException je) {
						// Impossible
					}
				}
			}
			if(name != null){
				switch(type){
					case "warning":
					case "boolean":
						// For the warning, true means the user has dismissed it.
						boolean preference = ZynappActivity.getPrefs().getBoolean(name, defBool);
						value = String.valueOf(preference);
						break;
					default:
						value = ZynappActivity.getPrefs().getString(name, defStr);
						break;
				}
			}
			try {
				pref.put("value", value);
			} catch (JSONException e) {
				throw new RuntimeException("Supposedly impossible JSONException:", e);
			}
			Setting setting = new Setting(saveInPreferences, pref, items, alternate);
			ViewGroup preferenceUI = createPrefView(setting);
			switch (name) {
				case "mobiledata": // Hacked to be here. See DynamicSettingsFragment
					// If the mobile data warning needs to be addressed, join the view
					// (checkbox) with a badge view containing the warning
					if (!ZynappActivity.getPrefs().getBoolean("mobiledata_warning", false)) {
						// Badge preference on top of framelayout
						FrameLayout frameLayout = preferenceUI.findViewById(R.id.sidebar_icon);
						BadgePreference badge = new BadgePreference(getActivity(), null);
						badge.setMode(BadgePreference.PreferenceMode.NEED_ONE);
						badge.init("mobiledata", new String[]{"mobiledata_warning", "mobiledata"});
						badge.setBackgroundResource(R.drawable.account_note_small);
						frameLayout.addView(badge);
					}
					break;
				case "mobiledata_warning":
					// Mark the pref itself (displaying a red warning for urgency)
					BadgePreference badge = (BadgePreference)preferenceUI;
					badge.setMode(BadgePreference.PreferenceMode.NEED_ONE);
					badge.init("mobiledata_warning", new String[]{"mobiledata_warning", "mobiledata"});
					break;
			}
			
			//can we show it?
			if (setting.mHidden) {
				continue;
			}
			
			//if group ID has changed, add the label
			if (ID != pref.optInt("groupId")) {
				String groupName = DarcyUtils.optString(pref,"groupName");
				ViewGroup prefView = createPrefGroupView(groupName);
				preferenceParent.addView(prefView);
				ID++;
			}
			// The index counts only visible rows, and headers get no id. These ids are what the
			// "animate" argument refers to.
			preferenceUI.setId(index++);
			preferenceParent.addView(preferenceUI);
		}
	}
}
