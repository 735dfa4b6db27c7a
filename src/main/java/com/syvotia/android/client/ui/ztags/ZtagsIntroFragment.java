/*
 * Shows either an intro screen or the user's list of ztags, depending on the "isIntro" preference,
 * which defaults to false. Both create buttons open ZtagsCreateFragment on the back stack, and the
 * intro's button also clears the flag. Each resume requests the first mLimit ztags starting at
 * offset 0 and hands the resulting array to the adapter.
 */
package com.syvotia.android.client.ui.ztags;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.PendingJsonArrayRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ZynappStyle;

import org.json.JSONArray;

public class ZtagsIntroFragment extends Fragment {
    RecyclerView mZtagList;
    ZtagsAdapter mAdapter;
    /**
     * Read from the application context in onCreate, and it must be set before onCreateView reads
     * "isIntro".
     */
    SharedPreferences prefs;
    RelativeLayout mIntroScreen;
    RelativeLayout mZtagsScreen;
    ImageView mCreateZtag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.fragment_ztags_intro, container, false);
        TextView title = mRootView.findViewById(R.id.title);

        title.setTypeface(ZynappStyle.FontRegular());

        mIntroScreen = mRootView.findViewById(R.id.ztag_intro_screen);
        TextView ztagIntroduction = mRootView.findViewById(R.id.ztags_introduction);
        ztagIntroduction.setTypeface(ZynappStyle.FontRegular());

        ImageView createFirstZtag = mRootView.findViewById(R.id.create_first_ztag);
        createFirstZtag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before navigating, so when the user comes back and the view
                // is recreated, toggleViews shows the list instead of the intro.
                prefs.edit().putBoolean("isIntro", false).apply();
                callCreateFragment();
            }
        });

        mZtagsScreen = mRootView.findViewById(R.id.ztags_screen);
        mCreateZtag = mRootView.findViewById(R.id.create_ztag);

        mCreateZtag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callCreateFragment();
            }
        });

        TextView myZtags = mRootView.findViewById(R.id.my_ztags);
        myZtags.setTypeface(ZynappStyle.FontRegular());
        mZtagList = mRootView.findViewById(R.id.ztags_list);
        mAdapter = new ZtagsAdapter(getActivity());
        mZtagList.setAdapter(mAdapter);
        mZtagList.setLayoutManager(new LinearLayoutManager(getActivity()));

        toggleViews(prefs.getBoolean("isIntro", false));

        return mRootView;
    }

    /**
     * The "ztagIntro" back-stack entry lets Back return to this fragment, whose view is then
     * rebuilt.
     */
    public void callCreateFragment() {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new ZtagsCreateFragment(), "ztag_create")
                .addToBackStack("ztagIntro")
                .commit();
    }

    protected Response.ErrorListener errorListener;

    /**
     * Page size for the single request in loadData; only the first page of up to 100 ztags is ever
     * loaded.
     */
    protected int mLimit = 100;

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    private void loadData() {
        new GetZtagsRequest(
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray ztags) {
                        mAdapter.setJSONArray(ztags);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }, 0, mLimit).addToQueue();
    }

    private void toggleViews (boolean isIntro){
        mIntroScreen.setVisibility(isIntro?View.VISIBLE:View.GONE);
        mZtagsScreen.setVisibility(isIntro?View.GONE:View.VISIBLE);
        // INVISIBLE rather than GONE keeps the create button's layout space while the intro is
        // shown.
        mCreateZtag.setVisibility(isIntro?View.INVISIBLE:View.VISIBLE);
    }

    /**
     * The offset and limit are sent as path segments; for example, offset 0 and limit 100 give
     * base/getztags/session/0/100.
     */
    public class GetZtagsRequest extends PendingJsonArrayRequest {

        public GetZtagsRequest(Response.Listener<JSONArray> listener, Response.ErrorListener error, int offset, int limit) {
            super(listener, error, new String[]{String.valueOf(offset), String.valueOf(limit)});

            Log.d("DIDI" ,"PreviewRequest Filter  mOffset "+offset +" mLimit "+limit);
        }

        @Override
        public String getUri(String session) {
            return Uri.parse(getDarcyUrl())
                    .buildUpon()
                    .appendPath("getztags")
                    .appendPath(session)
                    .appendPath(presleyArguments[0])
                    .appendPath(presleyArguments[1])
                    .build()
                    .toString();
        }
    }
}
