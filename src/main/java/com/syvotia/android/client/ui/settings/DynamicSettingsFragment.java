/*
 * Fills the settings list from a backend request and writes the user's edits back. getPreferences
 * turns each JSON entry into a Setting, picking choice lists for a few known names, and adds a
 * group header row whenever the group id changes. setPreferences first stores the locally flagged
 * settings, then sends the change list, and reloads the list once the backend answers "ok".
 */
package com.syvotia.android.client.ui.settings;

import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.preferences.Preferences;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen where certain settings are loaded dynamically from the backend
 *
 */

public class DynamicSettingsFragment extends SettingsFragment {


	/**
	 * Save the changes made by the user in the local and remote storage
	 */
	@Override
	protected void setPreferences() {
		// Runs before getChanges below. Saving locally sets each saved setting's original value to
		// its selected value and raises its send flag, and without that flag those settings would
		// drop out of the change list.
		saveChangesInPreferences(getActivity());
		
		// getChanges runs here, when the request is built, so it clears the send flags before any
		// answer arrives.
		Preferences.SetAccountPreferencesRequest prefChangeRequest = new Preferences.SetAccountPreferencesRequest(getChanges(),
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
                // The fragment may be detached by the time the answer arrives, so getActivity can
                // be null. Reloading rebuilds the rows and original values from what the backend
                // now holds.
                if (response.equalsIgnoreCase("ok") && getActivity() != null) {
                    Toast.makeText(getActivity(), "saved", Toast.LENGTH_SHORT).show();
                    getPreferences();
                }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) { 
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "not saved", Toast.LENGTH_SHORT).show();
				}
			}
		});
	  	prefChangeRequest.addToQueue();
	}
	
	
	/**
	 * Loads the preference from the backend
	 */
	@Override
	protected void getPreferences() {
		Preferences.GetAccountPreferencesRequest prefRequest = new Preferences.GetAccountPreferencesRequest(
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
                        if (getActivity() == null) {
                            return;
                        }
						// Clearing the list first lets the new Setting constructors start a fresh
						// mSettings, so settings from an earlier load are not counted by
						// getChanges.
						mSettings = null;
						preferenceParent.removeAllViews();
						int ID = -1;
						for (int i = 0; i < response.length(); i++) {
							JSONObject pref = response.optJSONObject(i);
							String[] items = null, alternate = null;
							boolean saveInPreferences = false;
							// Known names get fixed display items. Where codes exist, a backend
							// value such as "sv_SE" is shown as "Swedish (Sweden)" and sent back
							// as the code.
							switch (DarcyUtils.optString(pref, "name")) {
								case "language":
									items = new String[] {"English (United States)", "English (United Kingdom)", "Swedish (Sweden)"};
									alternate = new String[] {"en_US", "en_GB", "sv_SE"};
									break;
								case "timezone":
									// There is no code list, so the time zone ID itself is both
									// shown and sent.
									items = TimeZone.getAvailableIDs();;
									break;
								case "startview":
                                    saveInPreferences = true;
									items = new String[] {"topics", "feed", "people", "places", "timeline", "tags"};
									break;
								case "gender":
									items = new String[] {"Male", "Female", "Unspecified"};
									alternate = new String[]{"M", "F", "X"};
									break;
								case "thumbnail":
                                    saveInPreferences = true;
									break;
								case "mobiledata":
									// This entry is skipped before a Setting is built, so it never
									// joins mSettings or the change list.
									continue; // Hacked to be in static preferences. See StaticSettingsFragment
							}
							Setting setting = new Setting(saveInPreferences,pref,items,alternate);
							ViewGroup prefView;
							// Hidden entries are still constructed and so still sit in mSettings;
							// they just get no row.
							if (setting.mHidden) continue;

							//if group ID has changed, add the label
							if (ID != pref.optInt("groupId")) {
								String groupName = DarcyUtils.optString(pref,"groupName");
								prefView = createPrefGroupView(groupName);
								preferenceParent.addView(prefView);
								ID++;
							}
							prefView = createPrefView(setting);
							preferenceParent.addView(prefView);
						}
					}
				}, new Response.ErrorListener() {
					// A failed load leaves whatever rows are already shown.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		prefRequest.addToQueue();
	}

}
