/*
 * Holds one deet parsed from a server JSON object, together with a hash of that object that
 * DeetCache uses to tell whether the deet changed. init can run again on the same instance to take
 * newer JSON in place. As wheel content it shows the full name and picks its color from the style
 * table by category, contact for a person and tag otherwise, and it supplies no bitmap or
 * properties.
 */
package com.syvotia.android.client.ui.feed;

import android.graphics.Bitmap;

import com.android.volley.Response;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.deets.DeetView;
import com.syvotia.android.client.ui.wheelviewv2.WheelViewV2;

import org.json.JSONException;
import org.json.JSONObject;

public class DeetEntry implements WheelViewV2.Content {
    String mId;
    String mDisplayName;
    String mAbbreviatedName;
    String mFullName;
    String mDeetName;
    String mDeetCategory;
    String mImageType;
    String mImageDigest;
    String mImageURL;
    String mPartition;
    String[] mPhones;
    String[] mEmails;
    String mDentCount;
    /**
     * Hash of the object's JSON text taken while imageURL is left out.
     */
    Integer mHashCode;

    void init(JSONObject deetJson) {
        // Every field is overwritten, so a second init keeps nothing from the earlier JSON.
        mId = DarcyUtils.optString(deetJson, "id");
        mDisplayName = DarcyUtils.optString(deetJson, "displayName");
        mAbbreviatedName = DarcyUtils.optString(deetJson, "abbreviatedName");
        mFullName = DarcyUtils.optString(deetJson, "fullName");
        mDeetName = DarcyUtils.optString(deetJson, "deetName");
        mDeetCategory = DarcyUtils.optString(deetJson, "deetCategory");
        mImageType = DarcyUtils.optString(deetJson, "imageType");
        mImageDigest = DarcyUtils.optString(deetJson, "imageDigest");
        mImageURL = DarcyUtils.optString(deetJson, "imageURL");
        mPartition = DarcyUtils.optString(deetJson, "partition");
        mPhones = DeetView.getStringArrayFromJSONArray(deetJson.optJSONArray("phones"));
        mEmails = DeetView.getStringArrayFromJSONArray(deetJson.optJSONArray("emails"));
        mDentCount = DarcyUtils.optString(deetJson, "dentCount");
        // imageURL is dropped before hashing, so a URL change alone is not a change. It is put
        // back afterwards so the passed object, and the copy DeetCache writes to disk, keep it.
        Object imageURL = deetJson.remove("imageURL");
        mHashCode = deetJson.toString().hashCode();
        if (imageURL != null) {
            try {
                deetJson.put("imageURL", imageURL);
            } catch (JSONException e) {
                // put throws only for invalid numbers, which a value just taken from this object
                // cannot be, so the checked exception is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    DeetEntry(JSONObject deetJson) {
        init(deetJson);
    }

    Filter getFilter() {
        // Builds a search-token filter holding a single tag made from this deet's name, id and
        // display name.
        return new Filter(Filter.Operator.inSearchTokens, new Filter.Tag[]{new Filter.Tag(mDeetName, mId, mDisplayName)});
    }

    @Override
    public void getContentBitmap(Response.Listener<Bitmap> bitmapListener) {

    }

    @Override
    public String getContentProperty(String propertyName) {
        return null;
    }

    @Override
    public String getContentDisplayValue() {
        return mFullName;
    }

    @Override
    public int getContentColor() {
        // Only the person category maps to the contact color; every other category gets the tag
        // color.
        switch (mDeetCategory){
            case "person":
                return ZynappStyle.Colors("contact");
            default:
                return ZynappStyle.Colors("tag");
        }
    }
}
