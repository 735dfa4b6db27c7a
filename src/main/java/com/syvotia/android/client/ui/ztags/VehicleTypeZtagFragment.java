/*
 * Adds vehicle fields to the shared ztag form: a country picked from a dialog and a registration
 * number. The ztag JSON string passed to newInstance is kept in the fragment arguments. In edit
 * mode, onCreateView uses it to prefill both fields, and checkChildClassesForUpdates compares them
 * against it to report only what changed. getZtagArguments instead builds the full argument set
 * for this type, country stored as a code, together with the phrases held by the base form.
 */
package com.syvotia.android.client.ui.ztags;

import android.os.Bundle;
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

public class VehicleTypeZtagFragment extends OtherTypeZtagFragment {
    TextView mCountryName;
    EditText mRegNum;

    /**
     * Stores the serialized ztag under "ztag" so it survives fragment recreation. The create
     * screen passes null here.
     */
    public static VehicleTypeZtagFragment newInstance(String param1) {
        VehicleTypeZtagFragment fragment = new VehicleTypeZtagFragment();
        Bundle args = new Bundle();
        args.putString("ztag", param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class inflates the layout from getLayoutId and sets up the shared views,
        // including the header text, so that must run before these fields are looked up.
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        text.setText(R.string.vehicle_name_header);

        ((TextView) mRootView.findViewById(R.id.country_text)).setTypeface(ZynappStyle.FontRegular());
        mCountryName = (TextView) mRootView.findViewById(R.id.country);
        mCountryName.setTypeface(ZynappStyle.FontRegular());
        // Loads the country list used by the picker dialog and by the name/code conversions below.
        getCountriesList();
        mCountryName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChoiceDialog((TextView) view);
            }
        });

        ((TextView) mRootView.findViewById(R.id.reg_num_text)).setTypeface(ZynappStyle.FontRegular());
        mRegNum = (EditText) mRootView.findViewById(R.id.reg_num);
        mRegNum.setTypeface(ZynappStyle.FontRegular());

        if (mEditMode) {
            try {
                // The stored arguments object is itself a JSON string nested inside the ztag, so
                // it is parsed a second time. On a parse failure the error is logged and both
                // fields stay empty.
                JSONObject ztag = new JSONObject(getArguments().getString("ztag"));
                JSONObject arg = new JSONObject(DarcyUtils.optString(ztag, "arguments"));
                // The stored value is a country code, but the field shows the matching display
                // name.
                mCountryName.setText(getCountryName(DarcyUtils.optString(arg, "countryCode")));
                mRegNum.setText(DarcyUtils.optString(arg, "registrationNumber"));
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        return mRootView;
    }

    @Override
    protected void checkChildClassesForUpdates(JSONObject mUpdatedValues, JSONObject ztag) {
        try {
            JSONObject arg = new JSONObject(DarcyUtils.optString(ztag, "arguments"));

            // Compares display names, so the stored code is first turned into a name. A change is
            // recorded as a code looked up by the chosen name. Comparisons ignore case: stored
            // "ab12" against typed "AB12" counts as unchanged, and nothing is added.
            if (!(mCountryName.getText().toString().equalsIgnoreCase(getCountryName(DarcyUtils.optString(arg, "countryCode")))))
                mUpdatedValues.put("countryCode", mCountries.get(mCountryName.getText().toString()));

            if (!(mRegNum.getText().toString().equalsIgnoreCase(DarcyUtils.optString(arg, "registrationNumber"))))
                mUpdatedValues.put("registrationNumber", mRegNum.getText().toString());

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    @Override
    protected String getZtagType() {
        return "vehicle";
    }

    @Override
    protected JSONObject getZtagArguments() throws JSONException {
        JSONObject json = new JSONObject();
        // The shown country name is turned back into a code through mCountries before it is sent.
        json.put("countryCode", mCountries.get(mCountryName.getText().toString()));
        json.put("registrationNumber", mRegNum.getText().toString());
        json.put("phrases", mPhrases);
        return json;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_vehicle_ztag;
    }
}
