/*
 * Screen listing per-provider statistics under a storage usage bar. onCreate() sets up the
 * RecyclerView and its adapter, then runs loadData(). loadData() fills the bar from PQFActivity's
 * cached Storage and redraws it when a newer one arrives. It also sends GetStatisticsRequest,
 * whose filtered rows go to the adapter. Tapping the bar opens the storage dialog only when
 * storage is full.
 */
package com.syvotia.android.client.ui.statistics;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.BuildConfig;
import com.syvotia.android.client.R;
import com.syvotia.android.client.notifications.Message;
import com.syvotia.android.client.premium.Storage;
import com.syvotia.android.client.premium.StorageSliderText;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;

import org.json.JSONArray;

public class StatisticsActivity extends ZynappActivity {

    private RecyclerView mRecyclerView;
    private StatisticsAdapter mAdapter;

    void configureStorageUI(Storage storage) {
		// storage bar is hidden for free users or when no storage info is known
		if ((storage == null) || (PQFActivity.mFreePremiumState == PQFActivity.FreePremiumState.FREE))
			findViewById(R.id.storage).setVisibility(View.GONE);
		else
		{
			findViewById(R.id.storage).setVisibility(View.VISIBLE);
			View v1 = findViewById(R.id.storage_progress_left);
			View v2 = findViewById(R.id.storage_progress_right);
			// Both bars have width 0 and a weight, so the LinearLayout splits the width by the
			// fractions; used 0.3 and left 0.7 give 30% and 70%, each bar 7 dp high.
			LinearLayout.LayoutParams layoutparams1 = new LinearLayout.LayoutParams(0, (int) ImageUtils.pxFromDp(7), storage.getUsedFraction());
			LinearLayout.LayoutParams layoutparams2 = new LinearLayout.LayoutParams(0, (int) ImageUtils.pxFromDp(7), storage.getLeftFraction());
			v1.setLayoutParams(layoutparams1);
			v2.setLayoutParams(layoutparams2);
			StorageSliderText tv = findViewById(R.id.storage_used);
			tv.setText(storage.getStatsString());
			tv.setFraction(storage.getUsedFraction());
		}
	}

	private void loadData(){
		// Shows the cached storage at once, then redraws when requestStorageUI delivers a value,
		// so the bar may be set twice.
		configureStorageUI(PQFActivity.getInstance().mStorage);
		PQFActivity.getInstance().requestStorageUI(new Response.Listener<Storage>() {
			@Override
			public void onResponse(Storage response) {
				configureStorageUI(response);
			}
		});

        GetStatisticsRequest request = new GetStatisticsRequest(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
				JSONArray r = new JSONArray();
				for(int i=0;i<response.length();i++) {
					int providertype = response.optJSONObject(i).optInt("providerType");
					// provider types 40 and 41 are left out of the statistics
					if( (providertype==40) || (providertype == 41) )
						continue;
					// Kept rows are copied into a new array, so the adapter gets only those
					// providers, in server order.
					r.put(response.optJSONObject(i));
				}
                mAdapter.setJSONArray(r);
            }
        }, new Response.ErrorListener() {
            // Errors are ignored and the list stays as it was, which is empty on first load.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        request.addToQueue();

		if ( BuildConfig.NOTIFICATION_DEBUG ) {
			final LinearLayout container = findViewById(R.id.messagedebug);
			findViewById(R.id.messagedebug).setVisibility(View.VISIBLE);
			Message.getMessagesInOrder(new Response.Listener<Message[]>() {
				@Override
				public void onResponse(Message[] response) {
					// Debug builds list at most the first 10 messages, each shown as R or - for
					// read state, then the raw id and title, e.g. "R:17:Hello".
					for(int i=0;(i<response.length) && (i<10);i++) {
						Message m = response[i];
						TextView view = new TextView(StatisticsActivity.this);
						view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
						view.setText(String.format("%s:%d:%s",(m.isRead() ? "R" : "-"),m.getRawMessageId(),m.getMessageTitleForeground()));
						container.addView(view);

					}
				}
			});
		}
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_statistics);
        mRecyclerView = (RecyclerView) findViewById(R.id.statistics_list);

        mAdapter = new StatisticsAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

		// loadData() uses mAdapter in its response callback, so it runs only after the adapter is
		// created.
		loadData();

		findViewById(R.id.storage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens only when storage is known, a limit is set and nothing is left;
				// otherwise the tap does nothing.
				if( (PQFActivity.getInstance().mStorage != null) && (PQFActivity.getInstance().mStorage.getLeft()==0) && (PQFActivity.getInstance().mStorage.getLimit()>0) ) {
					Storage.showDialog(StatisticsActivity.this);
				}
			}
		});
    }
}
