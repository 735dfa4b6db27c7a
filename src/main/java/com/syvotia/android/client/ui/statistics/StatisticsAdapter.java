/*
 * RecyclerView adapter with one row per provider JSON object, each showing an image, a display
 * name and three item totals. setJSONArray() replaces the whole list and rebinds every row.
 * onBindViewHolder() reads the fields and loads the provider image asynchronously through OS.
 */
package com.syvotia.android.client.ui.statistics;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticsAdapter extends RecyclerView.Adapter<StatisticsAdapter.StatisticsHolder> {

    /**
     * Row data in display order; getItemCount and onBindViewHolder read it by position.
     */
    private ArrayList<JSONObject> mDents = new ArrayList<JSONObject>();

    @Override
    public int getItemCount() {
        return mDents.size();
    }

    public void setJSONArray(JSONArray dents) {
        mDents.clear();
        for(int i = 0 ; i < dents.length() ; i++) {
            mDents.add(dents.optJSONObject(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public StatisticsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.statistics_row_layout, null);
        StatisticsHolder dvh = new StatisticsHolder(v);
        return dvh;
    }

    @Override
    public void onBindViewHolder(final StatisticsHolder holder, int position) {
        final JSONObject statistics = mDents.get(position);
        String md5 = DarcyUtils.optString(statistics,"imageDigest");
        // Clears the previous row's image and tags the view with this row, so a bitmap that
        // arrives after the holder has been rebound fails the tag check and is dropped.
        holder.providerImage.setBackground(null);
        holder.providerImage.setTag(statistics);

        // The image is fetched only when imageDigest yields a non-null value, which is passed
        // along with imageURL.
        if( md5 != null ) {
			OS.i().getBitmap(md5, DarcyUtils.optString(statistics, "imageURL"), new Presley.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap bitmap, boolean wasImmedate) {
					if (bitmap == null || holder.providerImage.getTag() != statistics) return;
					holder.providerImage.setBackground(new BitmapDrawable(holder.providerImage.getResources(), bitmap));
				}
			}, null, OS.BitmapType.RawBitmap, true);
		}
        holder.providerName.setText(DarcyUtils.optString(statistics,"displayName"));
        JSONArray t = statistics.optJSONArray("statistics");
        // The first three entries of the statistics array become the totals; [12, 5, 0] shows "12
        // items", "5 items" and "0 items".
        holder.total1.setText(t.opt(0).toString()+" items");
        holder.total2.setText(t.opt(1).toString()+" items");
        holder.total3.setText(t.opt(2).toString()+" items");
    }

    public class StatisticsHolder extends RecyclerView.ViewHolder {
        View providerImage;
        TextView providerName;
        TextView total1;
        TextView total2;
        TextView total3;

        /**
         * Looks up the row views once, so binding does not search the layout again.
         */
        public StatisticsHolder(View itemView) {
            super(itemView);
            providerImage = itemView.findViewById(R.id.provider_image);
            providerName = (TextView) itemView
                    .findViewById(R.id.provider_name);
            total1 = (TextView) itemView
                    .findViewById(R.id.total1b);
            total2 = (TextView) itemView
                    .findViewById(R.id.total2b);
            total3= (TextView) itemView
                    .findViewById(R.id.total3b);
        }
    }
}
