/*
 * Binds one feed entry to a recycled row view. onBind stores the adapter and position and applies
 * the layout mode and row striping. Only when the entry or its hash differs from the last bind
 * does it rebuild the tag chips, the header and the subclass preview through setDentPreviewData.
 * Click handling is shared: static listeners find the owning holder by walking up from the clicked
 * view to the one tagged with R.id.holder_tag, so one listener instance serves every row. In
 * selection mode this holder toggles its entry in the adapter's selected set, updates its checkbox
 * and overlay, and dims the activity's selection toolbar icons when nothing is selected.
 */
package com.syvotia.android.client.ui.feed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.FlowLayout;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.SearchTokenView;
import com.syvotia.android.client.ui.tagging.TaggingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply setDentPreviewData to fill mDentPreviewLayout; the one-argument constructor
 * must run for the view fields, click listeners and holder lookup to exist.
 */
public abstract class DentHolder extends FeedHolder {
    /**
     * Adapter position from the last onBind; isVisible asks the recycler view about this index, so
     * it reflects only the most recent bind.
     */
    private int mPosition;

    public ViewGroup mDentPreviewLayout;

    /**
     * Maps a category string to its subcategory icon, filled by setHeaderIcons; setHeaderContent
     * toggles the visibility of each icon's parent view, not the icon itself.
     */
    private HashMap<String, ImageView> mSubCategories = new HashMap<>();

    protected FeedAdapter mAdapter;
    public DentEntry mDentEntry;
    /**
     * Snapshot of mDentEntry.getDentHash() from the last full bind. onBind compares it to detect
     * an entry that changed in place, and the provider image callback compares it to drop bitmaps
     * requested for a previous entry.
     */
    protected int mDentEntryHash;

    TextView mTitle;
    private FeedDateText mDate;
    private TextView providerOriginText;
    private ImageView providerOriginImage;
    private FlowLayout tagsView;
    public ImageView hashtag;
    public ImageView mapView;
    private ImageView categoryIcon;

    public RelativeLayout mDentTagsLayout;

    ImageView mFeedListViewImage;

    /**
     * Static, so one instance is shared by all rows; the holder is recovered from the clicked view
     * at click time rather than captured.
     */
    private static final View.OnClickListener mOnDentClick = new View.OnClickListener() {
        public void onClick(View v) {
            getHolder(v).onClick(v);
        }
    };

    private static final View.OnLongClickListener mOnDentLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return getHolder(v).onLongClick(v);
        }
    };

    private static final View.OnClickListener mOnTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TaggingActivity.startActivity(getHolder(v));
        }
    };

    /**
     * Runs a search for the single token of the tapped chip; the cast requires the chip's tag to
     * be that token's JSONObject.
     */
    private static final View.OnClickListener mTagSurfListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject searchToken = (JSONObject) v.getTag();
            ArrayList<JSONObject> searchTokens = new ArrayList<>();
            searchTokens.add(searchToken);
            DentHolder dentHolder = getHolder(v);
            dentHolder.mAdapter.getFeedViewController().onExecuteSearch(searchTokens);
        }
    };

    /**
     * When set, chips are created in edit mode and their clicks go here instead of to
     * mTagSurfListener; it has to be assigned before setupTags runs to affect the chips.
     */
    public View.OnClickListener mTagEditListener;

    @Override
    protected void setSelectionMode(boolean selectionMode) {
        super.setSelectionMode(selectionMode);

        // Some row layouts have no selection container, so the method stops after the superclass
        // update.
        if (itemView.findViewById(R.id.select_container) == null) {
            return;
        }

        itemView.findViewById(R.id.select_container).setVisibility(selectionMode ? View.VISIBLE : View.GONE);
    }

    public DentHolder(ViewGroup itemView) {
        super(itemView);
        // getHolder stops at the first ancestor carrying this key, so every static listener below
        // resolves to this holder.
        itemView.setTag(R.id.holder_tag, this);
        itemView.setTag("rootView");

        mTitle = (TextView) itemView.findViewById(R.id.dent_title);
        mDate = (FeedDateText) itemView.findViewById(R.id.date_updated);
        providerOriginText = (TextView) itemView.findViewById(R.id.provider_origin_text);
        providerOriginImage = (ImageView) itemView.findViewById(R.id.provider_origin_image);
        tagsView = (FlowLayout) itemView.findViewById(R.id.view_tags);
        hashtag = (ImageView) itemView.findViewById(R.id.hashtag);
        mapView = (ImageView) itemView.findViewById(R.id.mapView);
        categoryIcon = (ImageView)itemView.findViewById(R.id.dent_category);
        // All eight subcategory views must exist in the layout, since setHeaderIcons calls
        // setImageResource on each one.
        setHeaderIcons();
        mDentPreviewLayout = (ViewGroup) itemView.findViewById(R.id.dent_preview_layout);
        mDentTagsLayout = (RelativeLayout) itemView.findViewById(R.id.layout_tags);
        mFeedListViewImage = (ImageView) itemView.findViewById(R.id.image_listView);

        mDentPreviewLayout.setOnClickListener(mOnDentClick);
        mDentPreviewLayout.setOnLongClickListener(mOnDentLongClick);
        hashtag.setOnClickListener(mOnTagClickListener);
        if (itemView.findViewById(R.id.select_container) != null) {
            itemView.findViewById(R.id.select_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectionModeClick();
                }
            });
            itemView.findViewById(R.id.select_container).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Three cases. With nothing selected, enter selection mode and drill down with
                    // no filter. With a selection that excludes this entry, do nothing. With this
                    // entry selected, drill down using the adapter's combined selection filter
                    // wrapped in a one-element array. The listener returns false in every case,
                    // leaving the long press unconsumed.
                    if (mAdapter.getSelectedCount() == 0) {
                        mAdapter.getFeedViewController().selectionMode();
                        mAdapter.getFeedViewController().onDrillDownLongClick(null, mAdapter.getFeedViewController());
                        Mixpanel.trackFilter(v.getContext(), "feed", true, "feed");
                    } else if (!mAdapter.getSelected().contains(mDentEntry)) {
                        return false;
                    } else {
                        JSONObject[] multiSelectFilter = new JSONObject[1];
                        multiSelectFilter[0] = mAdapter.getSelectedFilter().getJSONObject();
                        mAdapter.getFeedViewController().selectionMode();
                        FeedViewController.FeedViewItem feedViewItem = new FeedViewController.FeedViewItem(mDentEntry);
                        mAdapter.getFeedViewController().onDrillDownLongClick(multiSelectFilter, feedViewItem);
                        Mixpanel.trackFilter(v.getContext(), "feed", true, "feed");
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Skips every lookup and listener setup, so fields such as mTitle, tagsView and
     * mDentPreviewLayout stay null and getHolder cannot find this holder; code built on this
     * constructor must not reach methods that use them.
     */
    protected DentHolder(ViewGroup itemView, boolean dontSetup) {
        super(itemView);
    }

    /**
     * Example: a non-system entry at position 3 gets feed_background_1 and one at position 4 gets
     * zynapp_white, which gives alternating stripes; system entries are always white. Tag views
     * show only in DETAILED mode, and the map icon hides in LIST mode or when the entry has no
     * location.
     */
    void setSubViewType(FeedAdapter.SubviewType viewType, DentEntry dentEntry, int position) {
        itemView.setBackgroundResource((!dentEntry.isZynappSystemDent() && position % 2 != 0) ? R.color.feed_background_1 : R.color.zynapp_white);
        mDentTagsLayout.setVisibility(viewType == FeedAdapter.SubviewType.DETAILED ? View.VISIBLE : View.GONE);
        tagsView.setVisibility(viewType == FeedAdapter.SubviewType.DETAILED ? View.VISIBLE : View.GONE);
        hashtag.setVisibility(viewType == FeedAdapter.SubviewType.DETAILED ? View.VISIBLE : View.GONE);
        mapView.setVisibility(viewType == FeedAdapter.SubviewType.LIST || dentEntry.isNullLocation() ? View.GONE : View.VISIBLE);
    }

    protected void onClick(View v) {
        // Documents go to DentContentActivity.dentAction with ACTION_VIEW and a null third
        // argument; every other category opens DentContentActivity for this holder.
        switch (mDentEntry.getCategory()) {
            case "document":
                DentContentActivity.dentAction(mDentEntry, Intent.ACTION_VIEW, null);
                break;
            default:
                DentContentActivity.startActivity(this);
        }
    }

    protected boolean onLongClick(View v) {
        // mAdapter is set only by onBind, so a holder that was never bound ignores the long press.
        if (mAdapter == null) return false;

        FeedViewController.FeedViewItem feedViewItem = new FeedViewController.FeedViewItem(mDentEntry);
        // Drills down with the entry's own id filter, unlike the selection container's long click,
        // which uses the adapter's combined selection filter.
        mAdapter.getFeedViewController().onDrillDownLongClick(mDentEntry.getInDentIdFilter(), feedViewItem);

        Mixpanel.trackFilter(v.getContext(), "feed", true, "feed");

        return false;
    }

    /**
     * Keys match the category strings used in setHeaderContent and in the entry's subcategory
     * array; note reuses the document drawable.
     */
    protected void setHeaderIcons() {
        mSubCategories.put("document", (ImageView) itemView.findViewById(R.id.dent_subcategory_document));
        mSubCategories.put("sms", (ImageView) itemView.findViewById(R.id.dent_subcategory_sms));
        mSubCategories.put("mail", (ImageView) itemView.findViewById(R.id.dent_subcategory_mail));
        mSubCategories.put("call", (ImageView) itemView.findViewById(R.id.dent_subcategory_call));
        mSubCategories.put("event", (ImageView) itemView.findViewById(R.id.dent_subcategory_event));
        mSubCategories.put("image", (ImageView) itemView.findViewById(R.id.dent_subcategory_image));
        mSubCategories.put("contact", (ImageView) itemView.findViewById(R.id.dent_subcategory_contact));
        mSubCategories.put("note", (ImageView) itemView.findViewById(R.id.dent_subcategory_note));

        mSubCategories.get("document").setImageResource(R.drawable.feed_view_documentsicon_feed_label);
        mSubCategories.get("sms").setImageResource(R.drawable.feed_view_communication_icon);
        mSubCategories.get("mail").setImageResource(R.drawable.feed_view_mail_icon);
        mSubCategories.get("call").setImageResource(R.drawable.feed_view_call_icon);
        mSubCategories.get("event").setImageResource(R.drawable.feed_view_eventicon_feed_label);
        mSubCategories.get("image").setImageResource(R.drawable.feed_view_imagesicon_feed_label);
        mSubCategories.get("contact").setImageResource(R.drawable.feed_view_contactsicon_feed_label);
        mSubCategories.get("note").setImageResource(R.drawable.feed_view_documentsicon_feed_label);
    }

    /**
     * Toggles this entry in the adapter's selected set, then calls the adapter's refresh and
     * notifies the controller that the selection changed.
     */
    void onSelectionModeClick() {
        if (mAdapter.getSelected().contains(mDentEntry)) {
            mAdapter.getSelected().remove(mDentEntry);
        } else {
            mAdapter.getSelected().add(mDentEntry);
        }
        mAdapter.refresh();
        mAdapter.getFeedViewController().selectionChanged();
    }

    /**
     * Walks from the given view up through its parents until one carries a holder under
     * R.id.holder_tag; returns null if a null parent is reached first.
     */
    static DentHolder getHolder(View v) {
        DentHolder holder = null;
        while (v != null) {
            holder = (DentHolder)v.getTag(R.id.holder_tag);
            if (holder != null) {
                break;
            }
            v = (View)v.getParent();
        }
        return holder;
    }

    /**
     * Merges tags from several entries. Each token except locationOrigin (matched ignoring case)
     * is turned into its JSON string and added to a set, so identical tokens from different
     * entries appear once. Example: two entries that both hold token A, plus one other token each,
     * yield three chips. The strings are parsed back into objects before display.
     */
    public void setupTags(HashSet<DentEntry> dentEntries) {
        List<JSONObject> searchTokens = new ArrayList<JSONObject>();
        
        HashSet<String> tags = new HashSet<>();
        for(DentEntry entry: dentEntries) {
            JSONArray searchTokensJSONArray = entry.getSearchTokens();
            for (int i = 0; i < searchTokensJSONArray.length(); i++) {
                JSONObject token = searchTokensJSONArray.optJSONObject(i);
                if (!DarcyUtils.optString(token, "name").equalsIgnoreCase("locationOrigin")) {
                    tags.add(token.toString());
                }
            }
        }

        for (String tag: tags) {
            try {
                searchTokens.add(new JSONObject(tag));
            } catch (JSONException e) {
                //this shouldn't happen
            }
        }
        setupTags(searchTokens);
    }

    /**
     * Builds chips from mDentEntry alone and skips locationOrigin tokens, as the multi-entry
     * version does.
     */
    public void setupTags() {
        JSONArray searchTokensJSONArray = mDentEntry.getSearchTokens();
        ArrayList<JSONObject> searchTokens = new ArrayList<JSONObject>();
        
        for (int i=0; i < searchTokensJSONArray.length(); i++) {
            JSONObject token = searchTokensJSONArray.optJSONObject(i);
            String value;
            // Bracketed tag values are hidden only in the master build
            if ("com.syvotia.android.client.production.v2".equals("com.syvotia.android.client.master") &&
                    (value = token.optString("value")).indexOf("[") != -1 && value.indexOf("]") != -1) {
                continue;
            }
            if (DarcyUtils.optString(token, "name").equalsIgnoreCase("locationOrigin")) {
                continue;
            }
            searchTokens.add(token);
        }
        
        setupTags(searchTokens);
    }

    /**
     * Clears existing chips first, so repeated calls never duplicate them; chip order follows the
     * given list.
     */
    private void setupTags(List<JSONObject> searchTokens) {
        tagsView.removeAllViews();
        for (JSONObject searchToken : searchTokens) {
            SearchTokenView stv = SearchTokenView.create(searchToken,
                    true, mTagEditListener != null);
            tagsView.addView(stv);
            stv.setOnClickListener(mTagEditListener != null ? mTagEditListener : mTagSurfListener);
        }
    }

    /**
     * Both tag edits change the entry and then rebuild the chips from it. mDentEntryHash is not
     * updated, so if an edit changes getDentHash, the next onBind does a full rebind.
     */
    public void removeTag(String name, String value) {
        mDentEntry.removeSearchToken(name, value);
        setupTags();
    }

    public void addTag(String name, String value, String displayValue) {
        mDentEntry.addTag(name, value, displayValue);
        setupTags();
    }

    /**
     * Depends on mAdapter and mPosition from the last onBind.
     */
    protected boolean isVisible() {
        return mAdapter.mRecyclerView.isItemVisible(mPosition);
    }

    public void onBind(FeedAdapter adapter, int position){
        mAdapter = adapter;
        mPosition = position;
        DentEntry dentEntry = adapter.getItem(position);

        setSubViewType(adapter.getSubviewType(), dentEntry, position);

        // The position-dependent styling above runs on every bind, while this rebuild runs only
        // when the entry differs by equals or its hash changed. setSelectedState also runs only in
        // this branch; refresh reapplies it during selection mode.
        if(!dentEntry.equals(mDentEntry) || mDentEntryHash != dentEntry.getDentHash()) {

            mDentEntry = dentEntry;
            // Stored before setupTags and setPreviewContent so the provider image request captures
            // the new hash.
            mDentEntryHash = dentEntry.getDentHash();
            setupTags();
            setPreviewContent();
            setSelectedState();
        }


    }

    @Override
    protected void setSelectedState() {
        super.setSelectedState();
        // Selected rows get an overlay at 0.75 alpha; unselected rows get a fully transparent one.
        boolean selected = mAdapter.isSelected(mDentEntry);

        if (itemView.findViewById(R.id.select_checkbox) != null) {
            ((CheckBox) itemView.findViewById(R.id.select_checkbox)).setChecked(selected);
        }

        if (itemView.findViewById(R.id.select_alpha_view) != null) {
            itemView.findViewById(R.id.select_alpha_view).setAlpha(selected ? 0.75f : 0f);
        }

        // The four selection toolbar icons live in the activity, not in the row: with a selection
        // count of 0 they are drawn at 0.5 alpha, and with any higher count at full alpha.
        if (mAdapter != null) {
            PQFActivity.getInstance().findViewById(R.id.feed_select_create_icon)
                    .setAlpha(mAdapter.getSelectedCount() == 0 ? 0.5f : 1f);

            PQFActivity.getInstance().findViewById(R.id.feed_select_tag_icon)
                    .setAlpha(mAdapter.getSelectedCount() == 0 ? 0.5f : 1f);

            PQFActivity.getInstance().findViewById(R.id.feed_select_share_icon)
                    .setAlpha(mAdapter.getSelectedCount() == 0 ? 0.5f : 1f);

            PQFActivity.getInstance().findViewById(R.id.feed_select_hide_icon)
                    .setAlpha(mAdapter.getSelectedCount() == 0 ? 0.5f : 1f);
        }
    }

    public void setPreviewContent() {
        // A failure while filling the header is shown as a long toast holding the stack trace and
        // does not stop setDentPreviewData from running.
        try {
            setHeaderContent();
        }catch(Exception e){
            Toast.makeText(itemView.getContext(), Log.getStackTraceString(e), Toast.LENGTH_LONG).show();
        }
        setDentPreviewData();
    }

    public void setHeaderContent(){
        String title = mDentEntry.getTitle();
        mDate.setSeconds(mDentEntry.getSeconds());
        mTitle.setText(title);
        providerOriginText.setText(mDentEntry.getProviderTypeName());
        getProviderTypeImage();

        // The mail icon is the fallback for any category not listed. For mail, sms and call the
        // icon depends on getOutbound, and music also hides the title.
        int drawableRes = R.drawable.feed_view_mail_icon;
        switch (mDentEntry.getCategory()) {
            case "music":
                drawableRes = R.drawable.feed_view_tab_music_icon;
                mTitle.setVisibility(View.GONE);
                break;
            case "mail":
                drawableRes = mDentEntry.getOutbound() ? R.drawable.feed_view_outgoing_mail_icon : R.drawable.feed_view_mail_icon;
                break;
            case "sms":
                drawableRes = mDentEntry.getOutbound() ? R.drawable.feed_view_outgoing_message_icon : R.drawable.feed_view_communication_icon;
                break;
            case "call":
                drawableRes = mDentEntry.getOutbound() ?  R.drawable.feed_view_outgoing_call_icon : R.drawable.feed_view_call_icon;
                break;
            case "event":
                drawableRes = R.drawable.feed_view_eventicon_feed_label;
                break;
            case "image":
                drawableRes = R.drawable.feed_view_imagesicon_feed_label;
                break;
            case "contact":
                drawableRes = R.drawable.feed_view_contactsicon_feed_label;
                break;
            case "document":
            case "note":
                drawableRes = mDentEntry.isZynappSystemDent() ? R.drawable.feed_view_ztab : R.drawable.feed_view_documentsicon_feed_label;
                break;
        }
        categoryIcon.setImageResource(drawableRes);

        // All subcategory rows are hidden first and then each name in the entry's array is shown,
        // so a recycled row never keeps the icons of its previous entry. A name with no key in
        // mSubCategories throws here, and setPreviewContent reports that as a toast.
        JSONArray subCategoriesJSON = mDentEntry.getSubCategories();
        for (ImageView image: mSubCategories.values()) {
            ((View) image.getParent()).setVisibility(View.GONE);
        }

        for (int i = 0; i < subCategoriesJSON.length(); i++) {
            ((View) mSubCategories.get(subCategoriesJSON.optString(i)).getParent()).setVisibility(View.VISIBLE);
        }
    }

    private void getProviderTypeImage(){
        final String  providerOriginImageDigest = mDentEntry.getProviderOriginDigest();
        // With no digest the view is cleared, so a recycled row does not keep the previous entry's
        // provider image.
        if(providerOriginImageDigest == null) {
            providerOriginImage.setImageDrawable(null);
            return;
        }
        String providerOriginImageUrl = mDentEntry.getProviderOriginUrl();
        // The hash is captured now and compared when the bitmap arrives; if the holder has been
        // bound to a different entry since, the response is ignored.
        final int hash = mDentEntryHash;
        OS.i().getBitmap(providerOriginImageDigest, providerOriginImageUrl, new Presley.Listener<Bitmap>(){

            @Override
            public void onResponse(Bitmap response, boolean immediate) {
                if (response != null && hash == mDentEntryHash) {
                    providerOriginImage.setImageBitmap(response);
                }
            }
        }, null, OS.BitmapType.RawBitmap, true);
    }

    /**
     * Picks the layout and holder subclass from getItemViewType. 4 and 6 map to the two Spotify
     * holders, 1 to ImageHolder and 5 to LocationHolder on the html layout. 0 and 3 map to
     * HtmlHolder and 8 to SystemDentHolder. 10, 9 and 11 map to the Sms, Contact and Call holders
     * on the text layout, and any other value to TextHolder. Each branch sets the layout before
     * inflating, as ViewStub requires.
     */
    public DentHolder getPreviewRowHolderFromStub(ViewStub previewRowStub){
        DentHolder holder;
        switch (getItemViewType()){
            case 4:
                previewRowStub.setLayoutResource(R.layout.holder_feed_spotify);
                holder = new SpotifyHolder((ViewGroup)previewRowStub.inflate());
                break;
            case 6:
                previewRowStub.setLayoutResource(R.layout.holder_feed_spotify_group);
                holder = new SpotifyGroupHolder((ViewGroup)previewRowStub.inflate());
                break;
            case 1:
                previewRowStub.setLayoutResource(R.layout.holder_feed_image);
                holder = new ImageHolder((ViewGroup)previewRowStub.inflate());
                break;
            case 5:
                previewRowStub.setLayoutResource(R.layout.holder_feed_html);
                holder = new LocationHolder((ViewGroup)previewRowStub.inflate());
                break;
            case 0:
            case 3:
                previewRowStub.setLayoutResource(R.layout.holder_feed_html);
                holder = new HtmlHolder((ViewGroup)previewRowStub.inflate());
                break;
            case 10:
                previewRowStub.setLayoutResource(R.layout.holder_feed_text);
                holder = new SmsHolder((ViewGroup)previewRowStub.inflate());
                break;
            case 9:
                previewRowStub.setLayoutResource(R.layout.holder_feed_text);
                holder = new ContactHolder((ViewGroup)previewRowStub.inflate());
                break;
            case 11:
                previewRowStub.setLayoutResource(R.layout.holder_feed_text);
                holder = new CallHolder((ViewGroup)previewRowStub.inflate());
                break;
            case 8:
                previewRowStub.setLayoutResource(R.layout.holder_feed_html);
                holder = new SystemDentHolder((ViewGroup)previewRowStub.inflate());
                break;
            default:
                previewRowStub.setLayoutResource(R.layout.holder_feed_text);
                holder = new TextHolder((ViewGroup)previewRowStub.inflate());
        }
        return holder;
    }

    @Override
    protected void refresh() {
        mDate.setDate();
        if(mSelectionMode){
            setSelectedState();
        }
    }

    /**
     * Called from setPreviewContent after the header, to fill this subclass's preview views from
     * mDentEntry.
     */
    abstract void setDentPreviewData();
}
