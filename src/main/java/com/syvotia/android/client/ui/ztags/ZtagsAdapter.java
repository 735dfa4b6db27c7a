/*
 * Backs a list of ztags: each row is a raw JSON object, shown with a name, an image and a
 * footprint/provider summary. The first time a row is bound, a Ztag helper is made for it. That
 * helper starts an image load and two count queries, and caches itself by ztag id. Each async
 * result updates the helper's fields and asks the adapter to rebind its row, so later binds read
 * the cached values. Tapping a row opens the detail fragment with the counts already fetched.
 */
package com.syvotia.android.client.ui.ztags;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.CustomHeaderStringRequest;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.PendingPresleyStringRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.query.QueryCountRequest;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZtagsAdapter extends RecyclerView.Adapter<ZtagsAdapter.ZtagsHolder> {
    Context context;
    /**
     * Rows in display order, as received from the server.
     */
    ArrayList<Object> mDents = new ArrayList<>();
    /**
     * Per-id helpers, so rebinding a row reuses results and does not fire its requests again.
     */
    HashMap<String, Ztag> mZtags = new HashMap<>();

    public ZtagsAdapter(Activity context) {
        this.context = context;
    }

    public Object getItem(int position) {
        return mDents.get(position);
    }

    @Override
    public int getItemCount() {
        return mDents.size();
    }

    /**
     * Both collections are cleared and the view notified before appending. A null or empty array
     * therefore leaves an empty list on screen.
     */
    public void setJSONArray(JSONArray data) {
        mDents.clear();
        mZtags.clear();
        notifyDataSetChanged();
        if (data != null) {
            append(data);
        }
    }

    private void addDentifContentUnique(JSONObject dent) {
        // Appends each row as given; nothing is compared with existing rows, so a repeated id
        // yields two rows sharing one cached helper.
        mDents.add(dent);
    }

    public void append(JSONArray moreData) {
        // Returns before notifying, since nothing changed.
        if (moreData.length() == 0) {
            return;
        }
        try {
            for (int i = 0; i < moreData.length(); i++) {
                // Each element must be a JSON object. Otherwise the cast throws, rows added before
                // it stay in the list, and the notify below is skipped.
                addDentifContentUnique((JSONObject) moreData.get(i));
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("LINDABUG", "exception", e);
            Log.e("LANDABUG", moreData.toString());
        }
    }

    @Override
    public ZtagsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Inflating with a null parent drops the layout parameters declared on the row's root
        // element.
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ztags_list_row_layout, null);
        ZtagsHolder zth = new ZtagsHolder(v);
        return zth;
    }

    @Override
    public void onBindViewHolder(ZtagsHolder holder, final int position) {
        JSONObject ZtagJsonItem = (JSONObject) getItem(position);
        Ztag ztag = mZtags.get(DarcyUtils.optString(ZtagJsonItem, "id"));
        if (ztag == null) {
            // Built only on a cache miss; the constructor registers itself in mZtags.
            ztag = new Ztag(ZtagJsonItem, position);
        }
        // Stripes rows: even positions white, odd positions light grey.
        holder.mZtagItem.setBackgroundColor((position % 2 == 0) ? Color.WHITE : 0xfff0f0f0);
        holder.mZtagItem.setTag(ZtagJsonItem);

        // Counts are strings; "0" is both the initial value and a server zero. For footprints "1"
        // and providers "3", this prints "1 footprint" and "from 3 providers.".
        if (ztag.mFootprintCount.equals("0")) {
            holder.mZtagSummary.setText("No footprints tagged yet.");
        } else {
            holder.mZtagSummary.setText(String.format("%s footprint%s\nfrom %s provider%s.",
                    ztag.mFootprintCount,
                    (!ztag.mFootprintCount.equals("1")) ? "s" : "",
                    ztag.mProviderCount,
                    ((!ztag.mProviderCount.equals("1")) ? "s" : "")));
        }
        // The click handler reads this Ztag back from the view tag to get the id and counts.
        holder.mZtagItem.setTag(ztag);
        holder.mZtagItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Ztag obj = (Ztag) view.getTag();
                // Requires the adapter to have been built with an AppCompatActivity, because of
                // the cast below. The detail view replaces the container on the back stack, so
                // Back returns to the list.
                ZtagsDetailedView f = ZtagsDetailedView.newInstance(DarcyUtils.optString(obj.mJsonItem, "id"), obj.mProviderCount, obj.mFootprintCount);
                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.container, f).addToBackStack("ztagDetail").commit();
            }
        });
        holder.mZtagName.setText(DarcyUtils.optString(ztag.mJsonItem, "name"));

        // The bitmap arrives asynchronously. Until then, a placeholder is chosen from streamType,
        // with "vehicle" and "residence" having their own images.
        if (ztag.mBitmap != null) {
            holder.mZtagImage.setImageBitmap(ztag.mBitmap);
        } else {
            switch (DarcyUtils.optString(ztag.mJsonItem, "streamType")) {
                case "vehicle":
                    holder.mZtagImage.setImageResource(R.drawable.ztag_vehicle_ill);
                    break;
                case "residence":
                    holder.mZtagImage.setImageResource(R.drawable.ztag_residence_ill);
                    break;
                default:
                    holder.mZtagImage.setImageResource(R.drawable.ztag_other_ill);
                    break;
            }
        }
    }

    public class ZtagsHolder extends RecyclerView.ViewHolder {
        ImageView mZtagImage;
        TextView mZtagName;
        TextView mZtagSummary;
        RelativeLayout mZtagItem;

        public ZtagsHolder(View itemView) {
            super(itemView);

            mZtagImage = (ImageView) itemView.findViewById(R.id.ztag_image);
            mZtagName = (TextView) itemView.findViewById(R.id.ztag_name);
            mZtagSummary = (TextView) itemView.findViewById(R.id.ztag_summary);
            mZtagItem = (RelativeLayout) itemView.findViewById(R.id.ztag_item_layout);

            mZtagName.setTypeface(ZynappStyle.FontBold());
            mZtagSummary.setTypeface(ZynappStyle.FontRegular());
        }
    }

    /**
     * Holds one row's async results. mPosition is the adapter position at creation and is what the
     * callbacks refresh, so it assumes rows keep their order.
     */
    private class Ztag {
        JSONObject mJsonItem;
        Bitmap mBitmap;
        int mPosition;
        String mFootprintCount = "0";
        String mProviderCount = "0";

        Ztag(JSONObject jsonObject, final int position) {
            mPosition = position;
            mJsonItem = jsonObject;

            String[] params = new String[2];

            // An image is requested only when the row has a digest. The result is made circular
            // before display.
            if (DarcyUtils.optString(mJsonItem, "imageDigest") != null) {
                OS.i().getBitmap(DarcyUtils.optString(mJsonItem, "imageDigest"), DarcyUtils.optString(mJsonItem, "imageURL"), new Presley.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap data, boolean stale) {
                        mBitmap = ImageUtils.getCircularBitmap(data);
                        notifyItemChanged(mPosition);
                    }
                }, null, OS.BitmapType.RawBitmap, true);
            }

            // Builds the footprint query; JSONObject.quote escapes the name. For the name Car, the
            // value becomes "Car" in quotes inside the tokens array.
            params[1] = String.format("{\"operation\":\"inSearchTokens\",\"tokens\":[{\"name\":\"tag\",\"value\":%s}]}", JSONObject.quote(DarcyUtils.optString(mJsonItem, "name")));
            new QueryCountRequest(new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The raw response body is taken as the count text. Errors are ignored, so the
                    // summary keeps "0".
                    mFootprintCount = response;
                    notifyItemChanged(mPosition);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }, new String[]{params[1]}).addToQueue();

            // The endpoint name becomes the first path segment, and the same query string from
            // params[1] the last one.
            params[0] = "queryproviders";
            new Query(new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // The provider count is the length of the returned JSON array. A non-array
                        // response is logged and the count stays "0".
                        mProviderCount = Integer.toString((new JSONArray(response)).length());
                        notifyItemChanged(mPosition);
                    } catch (JSONException exception) {
                        Log.e("ZTAGS", "queryproviders response not json", exception);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("DIDI", error.toString());
                    Toast.makeText(context, "error", Toast.LENGTH_SHORT).show();
                }
            }, params).addToQueue();
            mZtags.put(DarcyUtils.optString(mJsonItem, "id"), this);
        }

    }

    /**
     * A string request whose whole path comes from its arguments:
     * base/<first>/<sessionId>/<second>. It sends no body, only the version header, and failures
     * go to the session retry listener.
     */
    protected class Query extends PendingPresleyStringRequest {

        protected Query(Response.Listener<String> mListener, Response.ErrorListener mErrorListener, String[] arguments) {
            super(mListener, mErrorListener, arguments);
        }

        @Override
        public String getUri(String sessionId) {
            Uri.Builder builder = Uri.parse(getDarcyUrl()).buildUpon()
                    .appendPath(presleyArguments[0])
                    .appendPath(sessionId)
                    .appendPath(presleyArguments[1]);
            String temp = builder.build().toString();
            return temp;
        }

        @Override
        public Request<String> buildRequest(String sessionId) {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("X-Presley-Version", "13");
            return new CustomHeaderStringRequest(this.getUri(sessionId), mListener, this.getRetryListener(sessionId), headers);
        }
    }

}
