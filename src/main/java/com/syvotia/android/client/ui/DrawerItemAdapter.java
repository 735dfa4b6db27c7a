/*
 * Builds the navigation drawer's menu rows and handles taps on them. The constructor pairs each
 * title from the drawer_items string array with the icon at the same index in drawers_icons,
 * leaving out "Ztags" unless that feature is enabled. fillLinearLayout inflates and binds one row
 * per item straight into a LinearLayout, without any RecyclerView. Each row's tag is set to its
 * title, and the one shared click listener switches on that tag to start the matching screen, then
 * closes the drawer 250 ms later. Binding also keeps the App Center row's badge view in
 * mAppsBadge.
 */
package com.syvotia.android.client.ui;

import android.content.Intent;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;
import com.syvotia.android.client.ui.help.HelpActivity;
import com.syvotia.android.client.ui.settings.DynamicSettingsActivity;
import com.syvotia.android.client.ui.statistics.StatisticsActivity;
import com.syvotia.android.client.ui.ztags.ZtagsActivity;

import java.util.ArrayList;
import java.util.List;

public class DrawerItemAdapter {
    /**
     * Menu entries in array order, with any skipped titles already left out.
     */
    private List<DrawerItem> items = new ArrayList<>();
    /**
     * Points at the App Center row's badge after that row is bound and stays null before then;
     * binding hides it, so showing it is up to whoever reads this field.
     */
    public View mAppsBadge;

    /**
     * Needs PQFActivity.getInstance() to be ready. Titles and icons are index-aligned, and the
     * icon is read at the original index i, so a skipped title does not shift later icons;
     * getResourceId yields -1 if the icon array is shorter.
     */
    DrawerItemAdapter() {
        String[] itemsTitle = PQFActivity.getInstance().
                getResources().getStringArray(R.array.drawer_items);

        TypedArray icons = PQFActivity.getInstance().getResources().
                obtainTypedArray(R.array.drawers_icons);

        for (int i=0; i < itemsTitle.length; i++) {
            if (itemsTitle[i].equals("Ztags") && !PQFActivity.isEnabled("ztags")) {
                continue;
            }
            items.add(new DrawerItem(icons.getResourceId(i, -1), itemsTitle[i]));
        }
        // Recycled only once every icon id has been copied into the items.
        icons.recycle();
    }

    // does the actual inflation of view
    public DrawerItemHolder onCreateViewHolder(ViewGroup parent) {
        // attachToRoot is false because fillLinearLayout adds the view itself; passing the parent
        // still gives the row the LinearLayout's layout params.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_drawer_item, parent, false);
        // Every holder gets the same listener instance.
        return new DrawerItemHolder(itemView, onItemClickListener);
    }

    // used to set the view data based on position
    public void onBindViewHolder(DrawerItemHolder holder, int position) {
        // The click listener switches on this tag, so each title must match a case label exactly
        // or the tap only closes the drawer.
        holder.itemView.setTag(items.get(position).getText());
        holder.itemIcon.setBackgroundResource(items.get(position).getIconId());
        holder.itemText.setText(items.get(position).getText());
        // Hidden on every bind so that rebuilt rows start without a badge.
        holder.mBadge.setVisibility(View.GONE);
        if ("App Center".equals(items.get(position).getText()))
            mAppsBadge = holder.mBadge;

        if ("Vault Account".equals(items.get(position).getText()))
            holder.itemIcon.setScaleY(1.2f);

        // Remove last separator
        if (position == items.size() - 1)
            holder.seperator.setVisibility(View.INVISIBLE);
    }

    // return the number of total items
    public int getItemCount() {
        return items.size();
    }

    // holds the views of a single drawer item
    public class DrawerItemHolder extends RecyclerView.ViewHolder {
        TextView itemText;
        View itemIcon;
        View seperator;
        View mBadge;

        public DrawerItemHolder(View itemView, View.OnClickListener onItemClick) {
            super(itemView);

            itemView.setOnClickListener(onItemClick);
            itemIcon = itemView.findViewById(R.id.drawer_icon);
            itemText = (TextView)itemView.findViewById(R.id.drawer_text);
            seperator = itemView.findViewById(R.id.separator);
            mBadge = itemView.findViewById(R.id.badge);
        }
    }

    // a simple logic class which gets the details of
    // the item like its icon id and text
    public class DrawerItem {
        int mItemIcon;
        String mItemName;

        DrawerItem(int id, String name) {
            mItemIcon = id;
            mItemName = name;
        }

        public int getIconId() {
            return mItemIcon;
        }

        public String getText() {
            return mItemName;
        }
    }

    private View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Intent intent;

            // Depends on onBindViewHolder having set the tag; a title with no case falls through,
            // and the drawer is still closed below.
            switch (v.getTag().toString()) {
                case "App Center":
                    Mixpanel.trackView(v.getContext(), "apps", null);
                    ProviderSettingsActivity.startActivity(PQFActivity.getInstance(), ProviderSettingsActivity.Mode.APPS_VIEW);
                    break;

                case "Vault Account":
                    Mixpanel.trackView(v.getContext(), "account", null);
                    ProviderSettingsActivity.startActivity(PQFActivity.getInstance(), ProviderSettingsActivity.Mode.ACCOUNT_ACTIVITY);
                    break;

                case "Ztags":
                    Mixpanel.trackView(v.getContext(), "ztags", null);
                    intent = new Intent(PQFActivity.getInstance(), ZtagsActivity.class);
                    PQFActivity.getInstance().startActivity(intent);
                    break;

                case "Settings":
                    Mixpanel.trackView(v.getContext(), "settings", null);
                    intent = new Intent(PQFActivity.getInstance(), DynamicSettingsActivity.class);
                    PQFActivity.getInstance().startActivity(intent);
                    break;

                case "Statistics":
                    Mixpanel.trackView(v.getContext(), "statistics", null);
                    intent = new Intent(PQFActivity.getInstance(), StatisticsActivity.class);
                    PQFActivity.getInstance().startActivity(intent);
                    break;

                case "Help":
                    Mixpanel.trackView(v.getContext(), "help", null);
                    intent = new Intent(PQFActivity.getInstance(), HelpActivity.class);
                    PQFActivity.getInstance().startActivity(intent);
                    PQFActivity.getInstance().overridePendingTransition(R.anim.right_to_center, -1);
                    break;

                case "Invite a friend":
                    // Records the share attempt before the chooser opens.
                    Mixpanel.trackShare(v.getContext(), "menu", "share app", "initiated");

                    // A plain-text send intent wrapped in a chooser, so the user picks which app
                    // shares it.
                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, "Personal invite: Try Zynapp!");
                    i.putExtra(Intent.EXTRA_TEXT, "Collect, find and share your personal data with your own private vault.\n\n" +
                                                  "https://invite.example/getit");
                    PQFActivity.getInstance().startActivity(
                            Intent.createChooser(i,"Invite a friend"));
                    break;
            }

            // Drawer will be closed when your view is clicked.
            ZynappActivity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PQFActivity.mDrawerLayout.closeDrawer(Gravity.LEFT, false);
                }
            }, 250);
        }
    };

    public void fillLinearLayout(LinearLayout linearLayout) {
        // Clearing first means repeated calls replace the rows instead of adding them again; each
        // rebuild also points mAppsBadge at the new App Center badge.
        linearLayout.removeAllViews();
        for (int i = 0; i < getItemCount(); ++i) {
            DrawerItemHolder holder = onCreateViewHolder(linearLayout);
            onBindViewHolder(holder, i);
            linearLayout.addView(holder.itemView);
        }
    }
}
