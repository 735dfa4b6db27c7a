/*
 * Base for the settings screens. A subclass builds Setting objects from JSON descriptions, and
 * each Setting registers itself in the shared mSettings list while createPrefView and
 * createPrefGroupView turn them into rows under preferenceParent. Widgets write user input
 * straight into their Setting through setSelected, so the original and selected values show what
 * changed. getChanges collects those differences as name/value pairs, and saveChangesInPreferences
 * writes the flagged ones to the default shared preferences. onCreateView must inflate
 * preferenceParent before getPreferences runs, since subclasses clear and refill it.
 */
package com.syvotia.android.client.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.BadgePreference;
import com.syvotia.android.client.ui.ZynappStyle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SettingsFragment extends Fragment {

	/**
	 * Holds one setting's definition plus its original and current value. The value is kept as the
	 * display item, and getAlt converts it to the code used for storage and the backend.
	 */
	protected class Setting {
		//definition of the setting
		boolean mSendToBackend;
		final String mName;
		final String mDisplayName;
		final String mType;
		final boolean mSaveInPreferences;
		final String[] mItems;
		final String[] mAlternate;
		final int mEditTextInputType;

		String mValueOriginal;
		String mValueSelected;
		boolean mHidden;
		/**
		 * Maps a code back to its display item when both lists exist, so "F" becomes "Female". An
		 * unmatched value, or any value when either list is null, is kept as given. The scan
		 * assumes mAlternate is at least as long as mItems.
		 */
		protected void setSelected(String value) {
			mValueSelected = value;
			if (mItems == null || mAlternate == null) return;
			for (int i = mItems.length - 1; i >= 0; i--) {
				if (mAlternate[i].equals(value)) {
					mValueSelected = mItems[i];
					break;
				}
			}
		}

		protected void saveInPreferences(SharedPreferences prefs) {
	        String value = getAlt();
	        //save the changes in the local preferences
			prefs.edit().remove(mName).apply();
			// "true" and "false" are stored as booleans, matching the getBoolean reads for the
			// boolean and warning types. Any other value, such as the level code "-1", is stored
			// as a string.
			if (value.equals("true") || value.equals("false")) {
				prefs.edit().putBoolean(mName, value.equals("true")).commit();
			} else {
				prefs.edit().putString(mName, value).commit();
			}
			// After this the setting no longer differs from its original, so the send flag is what
			// keeps it in the next getChanges result.
			mValueOriginal = mValueSelected;
			mSendToBackend = true;
		}

		/**
		 * Returns the position of the current item, or -1 when none matches, which the choice
		 * dialog takes as no item checked.
		 */
		protected int getSelectedIndex() {
			for (int i = mItems.length-1; i >= 0; i--) {
				if (mItems[i].equals(mValueSelected)) return i;
			}
			return -1;
		}

		/**
		 * gets alternate value which is used for backend code
		 *
		 * @return alternate value of this setting
		 */
		protected String getAlt() {
			// With items Male/Female/Unspecified and codes M/F/X, "Female" returns "F". With no
			// codes or no match, the selected value is returned unchanged.
			if (mAlternate == null) return mValueSelected;
			for (int i = mItems.length - 1; i >= 0; i--) {
				if (mItems[i].equals(mValueSelected)) return mAlternate[i];
			}
			return mValueSelected;
		}

		protected Setting(boolean inPreferences, JSONObject pref, String[] items, String[] alt) {
			mHidden = pref.optBoolean("hidden");
			mName = DarcyUtils.optString(pref, "name");
			mDisplayName = DarcyUtils.optString(pref, "displayName");
			mType = DarcyUtils.optString(pref, "type");
			String[] choices = items;
			// Boolean settings always choose between "false" and "true", whatever items were
			// passed.
			if(mType.equalsIgnoreCase("boolean")){
				choices = new String[]{"false","true"};
			}
			mSaveInPreferences = inPreferences;
			mItems = choices;
			mAlternate = alt;
			// The JSON value is first mapped to its display item, and that also becomes the
			// original, so a freshly built setting shows no change.
			setSelected(pref.optString("value"));
			mValueOriginal = mValueSelected;
			// Only the exact type strings "Integer" and "email" change the keyboard of the
			// free-text field; every other type uses plain text.
			switch (mType) {
				case "Integer":
					mEditTextInputType = InputType.TYPE_CLASS_NUMBER;
					break;
				case "email":
					mEditTextInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
					break;
				default:
					mEditTextInputType = InputType.TYPE_CLASS_TEXT;
					break;
			}
			// Each constructor appends itself to the enclosing fragment's list, so building a
			// Setting is enough to register it. Subclasses null the list before a reload.
			if(mSettings == null){
				mSettings = new ArrayList<Setting>();
			}
			mSettings.add(this);
		}
	}

	protected ArrayList<Setting> mSettings = null;

    LinearLayout preferenceParent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    							Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_dynamic_settings, container, false);
		// preferenceParent must be set before getPreferences, which clears and fills it.
		preferenceParent = rootView.findViewById(R.id.preference_parent);
		getPreferences();
		// Intercept possible animate request:
        Bundle args = getArguments();
        if (args != null) {
            // The -1 default means no highlight unless an id was passed.
            int animate = args.getInt("animate", -1);
            if (animate >= 0) {
                // The lookup finds a row only if getPreferences has already built it
                // synchronously, as the static subclass does. Rows filled in a later network
                // callback are not there yet.
                doAttentionAnimation(animate);
            }
        }
		return rootView;
    }

    protected abstract void setPreferences();

    protected abstract void getPreferences();

    // On request, pulse a translucent blue background a few times to attract attention
    private void doAttentionAnimation(int id) {
        final View view;
        if ((view = preferenceParent.findViewById(id)) == null) return;
        final AnimationDrawable drawable = new AnimationDrawable();
        drawable.setOneShot(true);
        // The pulse runs 60 frames of 10 ms. Alpha follows |sin(i·π/20)|, which is zero at frames
        // 0, 20 and 40 and reaches the full settings_blue alpha at 10, 30 and 50, giving three
        // pulses over 600 ms.
        final int repeats = 3, frameMs = 10, durationMs = 600, frames = durationMs / frameMs;
        int blue = getResources().getColor(R.color.settings_blue);
        for (int i = 0; i < frames; ++i) {
            int a = (int) Math.abs(Color.alpha(blue) * Math.sin(i * Math.PI / (frames / repeats)));
            drawable.addFrame(new ColorDrawable(Color.argb(a, Color.red(blue), Color.green(blue), Color.blue(blue))), frameMs);
        }
        Handler uiHandler = new Handler();
        // Last frame is invisible (otherwise the highlight remains):
        drawable.addFrame(new ColorDrawable(Color.argb(0,
                Color.red(blue), Color.green(blue), Color.blue(blue))), frameMs);
        view.setBackground(drawable);
        // The start is posted 100 ms later on a Handler bound to the creating thread's looper.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawable.start();
            }
        }, 100);
    }

    /**
     * creates new array with all changes made by the user
     *
     * @return all changes made by the user
     */
	public JSONArray getChanges() {
		try {
			JSONArray changed = new JSONArray();
			if (mSettings == null) return changed;
			for (int i = 0; i < mSettings.size(); i++) {
				Setting setting = mSettings.get(i);
				// A setting is reported when its send flag is set or its selected value differs
				// from the original, ignoring case. The value sent is the code from getAlt, for
				// example {"name":"gender","value":"F"}. Every flag is cleared along the way, so a
				// second call in a row repeats only value differences.
				if (setting.mSendToBackend || !setting.mValueOriginal.equalsIgnoreCase(setting.mValueSelected)) {
					changed.put(new JSONObject().put("name", setting.mName).put("value", setting.getAlt()));
				}
				setting.mSendToBackend = false;
			}
			return changed;
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Save the settings in preferences
	 * 
	 * @param activity context used to access the shared preferences
	 */
	protected void saveChangesInPreferences(Context activity) 
	{
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        if (mSettings == null) {
            return;
        }

    	for(int i = 0 ; i < mSettings.size(); i++){
    		Setting setting = mSettings.get(i);
    		// Only settings flagged for local storage whose value changed are written. Saving
    		// resets their original value and raises their send flag.
    		if (setting.mSaveInPreferences && !setting.mValueOriginal.equalsIgnoreCase(setting.mValueSelected)) {
				setting.saveInPreferences(prefs);
    		}
    	}	
	}
	
	/**
	 * Create a view for a specific preference
	 * 
	 * @param setting setting to create preference for
	 * @return view for preference
	 */
	protected ViewGroup createPrefView(Setting setting) {
        ViewGroup prefRow = (LinearLayout) LinearLayout.inflate(getActivity(), R.layout.dynamic_settings_row, null);
        FrameLayout sidebarIcon = prefRow.findViewById(R.id.sidebar_icon);
        LinearLayout prefRowContent = prefRow.findViewById(R.id.row_content);

		// Title and control both get weight 1, so they share the row's leftover width equally.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);

        TextView prefTitle = new TextView(getActivity());
        prefTitle.setTypeface(ZynappStyle.FontRegular());
        prefTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		prefTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.zynapp_blue));
		prefTitle.setText(setting.mDisplayName);
		prefRowContent.addView(prefTitle, lp);
		switch (setting.mType) {
			case "boolean":
				SwitchCompat preferenceUISwitch = new SwitchCompat(getActivity());
				// The switch writes "true" or "false" into the setting on every toggle. The
				// mobiledata toggle is also reported through Mixpanel with the source "settings".
				preferenceUISwitch.setChecked(setting.mValueSelected.equalsIgnoreCase("true"));
				preferenceUISwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setting.setSelected(String.valueOf(isChecked));
						if ("mobiledata".equals(setting.mName)) {
							Mixpanel.trackAccountMobileUpload(getContext(), isChecked, "settings");
						}
					}
				});
				prefRowContent.addView(preferenceUISwitch, lp);
				break;

			// These types show the current display item, or "select <name>" when the value is
			// empty, and change only through the choice dialog, which needs mItems to be set.
			case "locale":
			case "timezone":
			case "gender":
			case "viewname":
			case "level":
				//show a clickable text field that opens a dialog where the user can select one value
				TextView preferenceUIText = new TextView(getActivity());
				preferenceUIText.setTypeface(ZynappStyle.FontBold());
				preferenceUIText.setTextColor(ContextCompat.getColor(getActivity(), R.color.settings_blue));
				preferenceUIText.setText(setting.mValueSelected.equals("") ? "select " + setting.mDisplayName : setting.mValueSelected);
				preferenceUIText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showChoiceDialog(setting, (TextView)v);
					}
				});
				prefRowContent.addView(preferenceUIText, lp);
				break;

			case "warning":
				sidebarIcon.setBackgroundResource(R.drawable.close_alert_text);
				prefTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.mld_red));
				prefTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				// A warning falls back to its value when it has no display name.
				prefTitle.setText(setting.mDisplayName.equals("") ? setting.mValueSelected : setting.mDisplayName);
				// Dismiss warning on click:
				prefRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clicking marks the warning as seen: it sets the value to true, writes it
						// to preferences at once rather than on Save, and hides the clicked row.
						setting.setSelected(String.valueOf(true));
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
						setting.saveInPreferences(prefs);
						v.setVisibility(View.GONE);
					}
				});
				// Must return view group wrapping a dismissible warning:
				ViewGroup pref = new BadgePreference(getActivity(), null);
				((BadgePreference)pref).addView(prefRow, lp);
				// The caller receives the BadgePreference wrapper rather than the inflated row,
				// which the static fragment relies on when it casts the mobiledata_warning row.
				prefRow = pref;
				break;

			default:
                EditText preferenceUIComponent = new EditText(getActivity());
                preferenceUIComponent.setSingleLine();
                preferenceUIComponent.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.zynapp_white));
                preferenceUIComponent.setText(setting.mValueSelected);

                preferenceUIComponent.setInputType(setting.mEditTextInputType);
                preferenceUIComponent.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit updates the selected value, so getChanges compares the final
                        // text with the original.
                        setting.setSelected(preferenceUIComponent.getText().toString());
                    }
                });
                prefRowContent.addView(preferenceUIComponent, lp);
				break;
		}
		return prefRow;
	}
	
	
	/**
	 * Create a view for a preference group
	 * 
	 * @param name the name that will show as group title
	 * @return view for the group by name
	 */
	protected ViewGroup createPrefGroupView(String name) {
        LinearLayout prefRow = (LinearLayout) LinearLayout.inflate(getActivity(), R.layout.dynamic_settings_row, null);
        LinearLayout prefRowContent = prefRow.findViewById(R.id.row_content);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Margins are in pixels, 20 above and 20 below the group title.
		lp.setMargins(0, 20, 0, 20);
		prefRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.settings_grey_background));
		TextView groupName = new TextView(getActivity());
		groupName.setTypeface(ZynappStyle.FontBold());
		groupName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		groupName.setTextColor(ContextCompat.getColor(getActivity(), R.color.settings_grey_text));
		groupName.setText(name);
		prefRowContent.addView(groupName, lp);
		return prefRow;
	}
	
	/**
	 * Show a dialog with options to select from
	 * 
	 * @param setting The setting to show choices for
	 * @param v the TextView which shows the current value
	 */
	protected void showChoiceDialog(final Setting setting, final TextView v) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(setting.mDisplayName);
		// Choosing an item updates the label and the setting at once. OK only closes the dialog,
		// and no step restores the earlier choice.
		builder.setSingleChoiceItems(setting.mItems, setting.getSelectedIndex(), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				v.setText(setting.mItems[which]);
				setting.setSelected(setting.mItems[which]);
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which) 
			{
				dialog.dismiss();
			}
		});	
		builder.show();
	}

}
