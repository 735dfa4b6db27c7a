/*
 * Extends the generic tag editor with an address for residence tags: street, postal code, city and
 * a country picked from a dialog. onCreateView lets the base build the shared views first, then
 * sets up the address fields and, in edit mode, fills them from the stored arguments JSON. The
 * overridden hooks supply the residence layout and type, and add address values both to the create
 * arguments and to the update of changed fields.
 */
package com.syvotia.android.client.ui.ztags;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ZynappStyle;

import org.json.JSONException;
import org.json.JSONObject;

public class ResidenceTypeZtagFragment extends OtherTypeZtagFragment {
	EditText 	mStreetName;
	EditText 	mZipCode;
	EditText 	mCity;
	TextView 	mCountry;

	public static ResidenceTypeZtagFragment newInstance(String ztag) {
		ResidenceTypeZtagFragment f = new ResidenceTypeZtagFragment();

		Bundle args = new Bundle();
		args.putString("ztag", ztag);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The base inflates the residence layout through getLayoutId and handles the name, phrases
		// and image; the lookups below rely on that root view.
		mRootView = super.onCreateView(inflater, container, savedInstanceState);

		text.setText(R.string.residence_name_header);

		TextView address_text = (TextView) mRootView.findViewById(R.id.address_text);
		address_text.setTypeface(ZynappStyle.FontRegular());

		mStreetName = (EditText) mRootView.findViewById(R.id.street_name);
		mStreetName.setTypeface(ZynappStyle.FontRegular());

		mZipCode = (EditText) mRootView.findViewById(R.id.zip_code);
		mZipCode.setTypeface(ZynappStyle.FontRegular());

		mCity = (EditText) mRootView.findViewById(R.id.city);
		mCity.setTypeface(ZynappStyle.FontRegular());

		mCountry = (TextView) mRootView.findViewById(R.id.residence_country);
		// The country map and list must be filled before the picker dialog or a name lookup uses
		// them.
		getCountriesList();

		// Enter in the city field opens the country picker instead of moving on, and the key event
		// is consumed.
		mCity.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
					Log.d("DIDI", "enter_key_called");
					showChoiceDialog(mCountry);
					return true;
				}
				return false;
			}
		});

		//update fields
		if (mEditMode) {
			try {
				JSONObject mZtag = new JSONObject(getArguments().getString("ztag"));
				JSONObject arg = new JSONObject(DarcyUtils.optString(mZtag,  "arguments"));
				mStreetName.setText(DarcyUtils.optString(arg, "thoroughfare"));
				mZipCode.setText(DarcyUtils.optString(arg, "postalCode"));
				mCity.setText(DarcyUtils.optString(arg, "locality"));
				// The stored code is shown as a display name; when saving, mCountries maps that
				// name back.
				mCountry.setText(getCountryName(DarcyUtils.optString(arg, "countryCode")));

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return mRootView;
	}
	@Override
	protected void checkChildClassesForUpdates(JSONObject mUpdatedValues, JSONObject mZtag) {
		try {
			JSONObject arg = new JSONObject(DarcyUtils.optString(mZtag, "arguments"));

			if ( !mStreetName.getText().toString().equalsIgnoreCase(DarcyUtils.optString(arg, "thoroughfare"))) {
				mUpdatedValues.put("thoroughfare", mStreetName.getText().toString());
			}

			if ( !mZipCode.getText().toString().equalsIgnoreCase(DarcyUtils.optString(arg, "postalCode"))) {
				mUpdatedValues.put("postalCode", mZipCode.getText().toString());
			}

			if ( !mCity.getText().toString().equalsIgnoreCase(DarcyUtils.optString(arg, "locality"))) {
				mUpdatedValues.put("locality", mCity.getText().toString());
			}

			if (!mCountry.getText().toString().equalsIgnoreCase(getCountryName(DarcyUtils.optString(arg, "countryCode")))) {
				mUpdatedValues.put("countryCode", mCountries.get(mCountry.getText().toString()));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected String getZtagType() {
		return "residence";
	}

	protected JSONObject getZtagArguments() throws JSONException {
		JSONObject args = new JSONObject();
		args.put("thoroughfare", mStreetName.getText().toString());
		args.put("locality", mCity.getText().toString());
		args.put("postalCode", mZipCode.getText().toString());
		// A name missing from mCountries yields null, and JSONObject.put with a null value leaves
		// the key out.
		args.put("countryCode", mCountries.get(mCountry.getText().toString()));
		args.put("phrases", mPhrases);
		return args;
	}

	protected int getLayoutId() {
		return R.layout.fragment_residence_ztag;
	}
}
