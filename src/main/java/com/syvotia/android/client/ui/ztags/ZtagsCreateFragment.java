/*
 * Offers three ztag types: vehicle, residence and other. Tapping one replaces the container with
 * that type's form fragment, created with a null ztag argument. Each transaction goes on the back
 * stack under its own name, so Back returns here.
 */
package com.syvotia.android.client.ui.ztags;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvotia.android.client.R;

public class ZtagsCreateFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.fragment_create_ztag, container, false);

        ((TextView) mRootView.findViewById(R.id.type_vehicle_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, VehicleTypeZtagFragment.newInstance(null), "ztag_vehicle")
                        .addToBackStack("ztagVehicle")
                        .commit();
            }
        });
        ((TextView) mRootView.findViewById(R.id.type_residence_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, ResidenceTypeZtagFragment.newInstance(null), "ztag_residence")
                        .addToBackStack("ztagResidence")
                        .commit();
            }
        });
        ((TextView) mRootView.findViewById(R.id.type_other_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, OtherTypeZtagFragment.newInstance(null), "ztag_other")
                        .addToBackStack("ztagOther")
                        .commit();
            }
        });

        return mRootView;
    }
}
