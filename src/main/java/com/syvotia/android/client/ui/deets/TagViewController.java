/*
 * Supplies the tags screen to its DeetViewController parent. It reports the tags title and the
 * TAGS type, and builds one TagView for each submenu sort string, stacked in a FrameLayout so that
 * only the view for the current sort order is shown. Drill-down clicks and long clicks log a
 * tag-list filter event through Mixpanel, then hand the filter to the parent. The content property
 * and display value return null, and a person click does nothing.
 */
package com.syvotia.android.client.ui.deets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.wheelviewv2.WheelViewV2;

import java.util.HashMap;

import org.json.JSONObject;

public class TagViewController extends DeetViewController {
    @Override
    public String getContentProperty(String propertyName) {
        return null;
    }

    @Override
    public String getContentDisplayValue() {
        return null;
    }

    @Override
    void clickPerson(DeetView.ItemView person) {

    }

    @Override
    protected int getTitle() {
        return R.string.title_tags;
    }

    @Override
    protected PQFActivity.ViewControllerType getType() {
        return PQFActivity.ViewControllerType.TAGS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {

        // A fresh map is made on each call, so views from an earlier creation are no longer
        // reachable through mViews.
        mViews = new HashMap<>();
        // Create View
        mRootView = new FrameLayout(getContext());
        mRootView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for(String sortType : getSubmenuStrings()) {
            DeetView deetView = new TagView(getContext(), sortType, this);
            deetView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // INVISIBLE rather than GONE keeps each view laid out at full size, so changing the
            // sort order only needs a visibility flip.
            deetView.setVisibility(View.INVISIBLE);
            mViews.put(sortType, deetView);
            ((ViewGroup) mRootView).addView(deetView);
        }
        // getSortOrder must return one of the submenu strings; otherwise get returns null and this
        // call throws.
        mViews.get(getSortOrder()).setVisibility(View.VISIBLE);
        return mRootView;
    }

    @Override
    public void onDrillDownClick(JSONObject[] filter) {

        // The false flag marks a plain click and the long-click path passes true, so the two
        // gestures are counted apart under the same list and type names.
        Mixpanel.trackFilter(getContext(),"taglist",false,"tags");
        super.onDrillDownClick(filter);
    }

    @Override
    public void onDrillDownLongClick(JSONObject[] filter, WheelViewV2.Content content) {

        Mixpanel.trackFilter(getContext(),"taglist",true,"tags");
        super.onDrillDownLongClick(filter, content);
    }
}
