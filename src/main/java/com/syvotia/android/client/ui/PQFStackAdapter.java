/*
 * Renders a list of search-filter JSON objects as RecyclerView rows, one row per filter, each with
 * a color bar, an optional icon and a text. getItemViewType turns a filter's "operation" into a
 * hash code, using the operand's operation for "not". onCreateViewHolder maps that code to a
 * holder subclass, and each subclass formats its kind of filter in setText. onBindViewHolder tags
 * the row with its filter before calling setText. The provider-type and area holders compare that
 * tag in their asynchronous callbacks, so a recycled row is not overwritten with an earlier
 * filter's name.
 */
package com.syvotia.android.client.ui;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.apps.GetAllProviderTypesRequest;
import com.syvotia.android.client.ui.places.ReverseGeolocationLookup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PQFStackAdapter extends RecyclerView.Adapter<PQFStackAdapter.InCategoriesFilterHolder> {
    /**
     * Starts empty, so getItemCount is 0 until the first updateData.
     */
    private JSONObject[] filterArray = new JSONObject[0];

    public PQFStackAdapter() {
        super();
    }

    @Override
    public InCategoriesFilterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = (View) inflater.inflate(R.layout.filter_stack_row, parent, false);
        // viewType is the hash code of an operation name from getItemViewType; any code not listed
        // here, including 0 for an empty list, falls back to the categories holder.
        if (viewType == "inProviderTypes".hashCode()) {
            return new InProviderTypeHolder(v);
        } else if (viewType == "inPeriod".hashCode()) {
            return new InPeriodFilterHolder(v);
        } else if (viewType == "inArea".hashCode()) {
            return new InAreaFilterHolder(v);
        } else if (viewType == "inSearchTokens".hashCode()) {
            return new InSearchTokenFilterHolder(v);
        } else if (viewType == "inTextTokens".hashCode()) {
            return new InTextTokenFilterHolder(v);
        } else if (viewType == "inDentIds".hashCode()) {
            return new InDentFilterHolder(v);
        } else if (viewType == "or".hashCode()) {
            return new InAreaFilterHolder(v);
        } else {
            return new InCategoriesFilterHolder(v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only reached for an empty list, where no row is bound anyway; 0 selects the default
        // holder.
        if (filterArray == null || filterArray.length == 0)
            return 0;
        String operation = DarcyUtils.optString(filterArray[position], "operation");
        // A negated filter gets the view type of the filter it wraps, so "not inArea" uses the
        // area holder; onBindViewHolder unwraps it the same way.
        if(operation.equals("not")) {
            operation = DarcyUtils.optString(filterArray[position].optJSONObject("operand"), "operation");
        }
        return operation.hashCode();
    }

    @Override
    public void onBindViewHolder(InCategoriesFilterHolder holder, int position) {
        JSONObject item = getItem(position);
        // The tag must be set before setText, because the provider-type and area holders capture
        // it and compare it in their callbacks to detect that the row was rebound.
        holder.itemView.setTag(item);
        // Hidden on every bind because a recycled row may still show an icon from a token filter;
        // only the token holders turn it back on.
        holder.filterIcon.setVisibility(View.GONE);
        final boolean isNegated = DarcyUtils.optString(item, "operation").equals("not");
        // A "not" filter is rendered through its operand; isNegated only decides which object is
        // passed on.
        JSONObject f = isNegated ? item.optJSONObject("operand") : item;
        holder.setText(f);
    }

    @Override
    public int getItemCount() {
        return filterArray.length;
    }

    /**
     * Replaces the array only when the length differs or some element's JSON text differs at the
     * same index; e.g. old [a,b] and new [a,c] differ at index 1, so the new array is taken, while
     * an element-by-element match keeps the existing array. The adapter's notify methods are not
     * called here.
     */
    public void updateData(JSONObject[] filterArray) {
        if (this.filterArray.length == filterArray.length) {
            for (int i = 0; i < filterArray.length; i++) {
                if (!this.filterArray[i].toString().equals(filterArray[i].toString())) {
                    this.filterArray = filterArray;
                    return;
                }
            }
        } else {
            this.filterArray = filterArray;
        }
    }

    /**
     * No bounds check; position must lie in 0..getItemCount()-1.
     */
    public JSONObject getItem(int position) {
        return filterArray[position];
    }

    /**
     * Shows a provider-type filter by its displayName, or resolves the UUIDs in "providerTypes" to
     * names through a request for all provider types.
     */
    public class InProviderTypeHolder extends InCategoriesFilterHolder {

        public InProviderTypeHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setText(final JSONObject filter) {
            String displayName = filter.optString("displayName");
            // Without a displayName the row shows "..." at once and the names are filled in when
            // the request answers.
            if (displayName == null || displayName.isEmpty()){
                setFormattedText("...",ZynappStyle.Colors("providertype"),ZynappStyle.FontRegular());
                final JSONArray providerTypes = filter.optJSONArray("providerTypes");
                // boundItem is the filter object onBindViewHolder just set as the row's tag; the
                // callbacks compare it by identity.
                final Object boundItem = itemView.getTag();
                new GetAllProviderTypesRequest(new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray passiveProviders) {
                        // The row was reused for another filter while the request ran, so its text
                        // must not be replaced.
                        if (itemView.getTag() != boundItem) {
                            return;
                        }
                        // Indexes the response by uuid; entries without a uuid are skipped, and a
                        // repeated uuid keeps the last displayName.
                        HashMap<String, String> providerUuidMap = new HashMap<>();
                        for (int i=0; i < passiveProviders.length(); i++) {
                            JSONObject passiveProviderJson = (JSONObject) passiveProviders.opt(i);
                            String displayName = passiveProviderJson.optString("displayName", "");
                            String uuid = "" + passiveProviderJson.optString("uuid", "");
                            if (!uuid.isEmpty()) {
                                providerUuidMap.put(uuid, displayName);
                            }
                        }
                        ArrayList<String> names = new ArrayList<>();
                        // Each requested UUID becomes its name, or "?" if the response lacks it;
                        // e.g. providerTypes ["u1","u2"] with only u1 named "Alpha" in the
                        // response gives "Alpha, ?".
                        for (int i=0; i < providerTypes.length(); i++) {
                            final String uuid = providerTypes.optString(i, "?");
                            final String displayName = providerUuidMap.containsKey(uuid) ? providerUuidMap.get(uuid) : "?";
                            names.add(displayName);
                        }
                        String text = ""+TextUtils.join(", ", names);
                        setFormattedText(text,ZynappStyle.Colors("providertype"),ZynappStyle.FontRegular());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        Log.d("DIDI", arg0.toString());
                        // Same stale-row check as on success, so a rebound row keeps its new text.
                        if (itemView.getTag() != boundItem) {
                            return;
                        }
                        setFormattedText("Failed to retrieve provider names.", ZynappStyle.Colors("providertype"), ZynappStyle.FontRegular());
                    }
                }).addToQueue();
            }
            else
                setFormattedText(displayName,ZynappStyle.Colors("providertype"),ZynappStyle.FontRegular());
        }
    }

    /**
     * Shows a time range from "from" and "to", both read as Unix seconds and multiplied by 1000
     * for Date.
     */
    class InPeriodFilterHolder extends InCategoriesFilterHolder {
        public InPeriodFilterHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setText(final JSONObject filter) {
            long from = filter.optLong("from", 0);
            // The no-argument constructor uses the default locale and time zone, so the same
            // filter can read differently on different devices.
            SimpleDateFormat df = new SimpleDateFormat();
            df.applyPattern("dd. MMM yyyy");
            // A zero or missing bound becomes an empty string, so a filter with only "to" set
            // gives text starting with " to ".
            final String fromStr = from == 0 ? "" : df.format(new Date(from * 1000));
            long to = filter.optLong("to");
            final String toStr = to == 0 ? "" : df.format(new Date(to * 1000));

            String filterText;
            // Equal strings cover a range within one day and the case where both bounds are empty,
            // which yields "".
            if(fromStr.equalsIgnoreCase(toStr))
                filterText = fromStr;
            else
                filterText = fromStr + " to " + toStr;

            setFormattedText(filterText, ZynappStyle.Colors("timeline"), ZynappStyle.FontRegular());
        }
    }

    /**
     * Shows an area filter by its displayName or by the center of its bounding box, then asks for
     * a region name when the filter has no displayName key.
     */
    class InAreaFilterHolder extends InCategoriesFilterHolder {
        public InAreaFilterHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setText(final JSONObject filter) {
            setFormattedText(getinAreaText(filter), ZynappStyle.Colors("places"), ZynappStyle.FontRegular());
            final Object boundItem = itemView.getTag();
            // opt returns null only for a missing key, so a present but empty displayName does not
            // start the lookup.
            if(filter.opt("displayName") == null)
                ReverseGeolocationLookup.getLocationNameFromInAreaFilter(filter, new Response.Listener<String> () {
                    @Override
                    public void onResponse(String regionName) {
                        if (itemView.getTag() == boundItem) {
                            setFormattedText(regionName, ZynappStyle.Colors("places"), ZynappStyle.FontRegular());
                        }
                        // The current view controller re-renders its filters even when this row
                        // was rebound and its own text was left unchanged.
                        PQFActivity.getCurrentViewController().renderFiltersDependingOnCurrentView();
                    }
                });
        }

        /**
         * Center = min + span/2 on each axis, converted to whole degrees and minutes of arc, with
         * the hemisphere letter taken from the sign.
         */
        private String getinAreaText(final JSONObject filter) {
            String displayName = filter.optString("displayName");
            if (displayName != null && !displayName.isEmpty())
                return displayName;

            // optDouble gives NaN for a missing key, and the int cast turns NaN into 0, so such a
            // filter shows "0° 0' N 0° 0' E".
            double latSpan = filter.optDouble("latitudeSpan");
            double longSpan = filter.optDouble("longitudeSpan");
            double displayLat = filter.optDouble("minLatitude") + (latSpan) / 2d;
            double displayLong = filter.optDouble("minLongitude") + (longSpan) / 2d;
            // convert the center of the area to degrees and minutes
            int displayLatSeconds = (int)(displayLat*3600);
            // Java's % keeps the dividend's sign, so the subtraction still yields truncated whole
            // degrees; e.g. 48.25 → 173700 s, remainder 900 → "48° 15' N", and -33.5 → -120600 s,
            // remainder -1800, degrees -33 → "33° 30' S".
            int latSecsOnly = displayLatSeconds % 3600;
            int latDegrees = (displayLatSeconds - latSecsOnly) / 3600;
            int latMins = (Math.abs(latSecsOnly)) / 60;

            int displayLongSeconds = (int)(displayLong*3600);
            int longSecsOnly = displayLongSeconds % 3600;
            int longDegrees = (displayLongSeconds - longSecsOnly) / 3600;
            int longMins = (Math.abs(longSecsOnly)) / 60;

            // Leftover seconds are dropped, and the hemisphere test uses the truncated seconds, so
            // a center between -1/3600 and 0 shows N or E.
            return String.format("%d° %d' %s %d° %d' %s", Math.abs(latDegrees), latMins, displayLatSeconds >= 0 ? "N" : "S",
                    Math.abs(longDegrees), longMins, displayLongSeconds >= 0 ? "E" : "W");
        }
    }

    /**
     * Shows search tokens by their "displayValue", joined with commas and no spaces; icon, color
     * and font come from the token name only when there is exactly one token.
     */
    class InSearchTokenFilterHolder extends InCategoriesFilterHolder {
        public InSearchTokenFilterHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setText(final JSONObject filter) {
            String tokensText = "";
            String tagType = "default";
            Typeface typeFace = ZynappStyle.FontRegular();
            try {
                JSONArray tokens = filter.optJSONArray("tokens");
                // A token without displayValue throws JSONException, which ends the loop and
                // leaves the text built so far and the icon hidden.
                for(int i = 0; i < tokens.length(); i++) {
                    String tokenValue = tokens.getJSONObject(i).getString("displayValue");
                    tokensText += tokenValue;
                    if (i < tokens.length() - 1){
                        tokensText = tokensText + ",";
                    }
                }
                // With several tokens tagType stays "default", which getTagColor maps to the fixed
                // color.
                if(tokens.length() == 1) {
                    tagType = tokens.getJSONObject(0).getString("name");
                    switch (tagType){
                        case "genre":
                        case "playlist":
                        case "artist":
                        case "name":
                            filterIcon.setImageResource(R.drawable.search_music_icon);
                            break;
                        case "person":
                            filterIcon.setImageResource(R.drawable.tag_icon_person);
                            break;
                        case "event":
                            filterIcon.setImageResource(R.drawable.tag_icon_event);
                            break;
                        default:
                            filterIcon.setImageResource(R.drawable.tag_icon);
                            break;
                    }
                    // Only the "tagmalte" name gets the bold font.
                    typeFace = DarcyUtils.optString(tokens.getJSONObject(0), "name").equals("tagmalte") ? ZynappStyle.FontBold() : ZynappStyle.FontRegular();
                } else {
                    filterIcon.setImageResource(R.drawable.tag_icon);
                }
                filterIcon.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("DIDI", tokensText);

            setFormattedText(tokensText, getTagColor(tagType), typeFace);
            // A non-empty displayName replaces the token text, color and font, while the icon set
            // above stays.
            String displayName = filter.optString("displayName");
            if (displayName != null && !displayName.isEmpty()) {
                setFormattedText(displayName, ZynappStyle.Colors("providertype"), ZynappStyle.FontRegular());
            }
        }

        /**
         * A case-insensitive "person" uses the contact color; every other name, including
         * "default", gets the fixed color.
         */
        private int getTagColor(String name){
           if(name.equalsIgnoreCase("person"))
                return ZynappStyle.Colors("contact");

            return 0xff36314c;
        }
    }

    /**
     * Like the search-token holder, but the tokens are plain strings and the row always shows the
     * free-text icon in the fixed color.
     */
    class InTextTokenFilterHolder extends InCategoriesFilterHolder {
        public InTextTokenFilterHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setText(final JSONObject filter) {
            String tokensText = "";
            Typeface typeFace = ZynappStyle.FontRegular();
            try {
                JSONArray tokens = filter.optJSONArray("tokens");
                for(int i = 0; i < tokens.length(); i++) {
                    String tokenValue = tokens.getString(i);
                    tokensText += tokenValue;
                    if (i < tokens.length() - 1){
                        tokensText = tokensText + ",";
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("DIDI", tokensText);
            filterIcon.setImageResource(R.drawable.search_freetext_icon);
            filterIcon.setVisibility(View.VISIBLE);

            setFormattedText(tokensText, 0xff36314c, typeFace);
        }
    }

    /**
     * Shows only the filter's displayName, in the fixed color.
     */
    class InDentFilterHolder extends InCategoriesFilterHolder{
        public InDentFilterHolder(View itemView){
            super(itemView);
        }

        @Override
        public void setText(final JSONObject filter){
            setFormattedText(DarcyUtils.optString(filter, "displayName"), 0xff36314c, ZynappStyle.FontRegular());
        }


    }

    /**
     * Base holder and default for unknown operations: it finds the color bar, icon and text views
     * of filter_stack_row once, and shows a categories filter with its names mapped to display
     * labels.
     */
    public class InCategoriesFilterHolder extends RecyclerView.ViewHolder {

        ImageView filterIcon;
        View filterColor;
        TextView filterText;
        View rootView;

        public InCategoriesFilterHolder(View v) {
            super(v);
            rootView = v;
            filterColor = v.findViewById(R.id.filter_color);
            filterIcon = (ImageView) v.findViewById(R.id.filter_icon);
            filterText = (TextView) v.findViewById(R.id.filter_text);
        }

        public void setText(final JSONObject filter) {

            try {
                String categoriesStr = "";
                // A missing or non-array "categories" gives null, so the row shows empty text in
                // the default color.
                final JSONArray categories = filter.optJSONArray("categories");
                if (categories != null) {
                    // join wraps each string in quotes, which the last replaceAll strips; e.g.
                    // ["contact","media"] gives "\"contact\", \"media\"" and ends as "Contacts,
                    // Images".
                    categoriesStr = categories.join(", ");
                    categoriesStr = categoriesStr.replaceAll("contact", "Contacts").replaceAll("media","Images");
                    categoriesStr= categoriesStr.replaceAll("message", "Communications").replaceAll("event", "Events");
                    categoriesStr = categoriesStr.replaceAll("document", "Documents").replaceAll("\"","");
                }
                setFormattedText(categoriesStr, getCategoryColor(categories), ZynappStyle.FontRegular());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        /**
         * Only a single-category filter gets that category's style color, looked up by its raw
         * name such as "contact"; none or several categories use the fixed color.
         */
        private int getCategoryColor(JSONArray c){
            if(c == null || c.length() != 1)
                return 0xff36314c;

            return ZynappStyle.Colors(c.opt(0).toString());
        }

        /**
         * Every holder's setText ends here, so the color bar always matches the text color; text
         * and color are also stored as view tags so they can be read back from the views.
         */
        protected void setFormattedText(String text, int color, Typeface font) {
            filterText.setTypeface(font);
            filterText.setTag(text);
            filterText.setText(text);
            filterText.setTextColor(color);
            filterColor.setTag(color);
            filterColor.setBackgroundColor(color);
        }
    }

}
