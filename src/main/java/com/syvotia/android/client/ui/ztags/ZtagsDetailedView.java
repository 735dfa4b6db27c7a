/*
 * Shows one ztag's details: the id and two display counts come from the fragment arguments, and
 * each resume fetches the provider-type catalog and then the ztag itself. The fetched ztag fills
 * the text, the phrase chips, the image and the provider icons, and then wires the delete and edit
 * buttons. The catalog must arrive first because the provider icons are found by matching the
 * ztag's provider ids against it. Both requests' error listeners do nothing, so a failed fetch
 * leaves the view as onCreateView built it.
 */
package com.syvotia.android.client.ui.ztags;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.PendingPresleyStringRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.ui.FlowLayoutSimple;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.apps.GetAllProviderTypesRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZtagsDetailedView extends Fragment {

	String mZtagId;
	ImageView mZtagImage;
	TextView mZtagInfoText;
	FlowLayoutSimple mPhrasesList;
	FlowLayoutSimple mProviderList;
	TextView mFootprintCount;
	TextView mProviderCountText;
	Button mDeleteZtag;
	Button mEditZtag;
	
	/**
	 * Both counts are shown exactly as passed in and are never refreshed from the fetched ztag.
	 */
	String mProviderCount;
	String mFootPrints;
	/**
	 * Provider-type catalog from GetAllProviderTypesRequest; it stays null until the first
	 * response, and while it is null getProviderList shows no icons.
	 */
	JSONArray mProviders;
	
	/**
	 * The argument keys written here must match the ones onCreate reads back.
	 */
	public static ZtagsDetailedView newInstance(String ztagId, String providerCount, String footprints) {
		ZtagsDetailedView fragment = new ZtagsDetailedView();
		Bundle args = new Bundle();
		args.putString("ztag_id", ztagId);
		args.putString("providerCount", providerCount);
		args.putString("footprints", footprints);
		fragment.setArguments(args);
		return fragment;
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProviderCount = getArguments().getString("providerCount");
		mFootPrints = getArguments().getString("footprints");
		mZtagId = getArguments().getString("ztag_id");
	}
	
	/**
	 * The ztag request is only sent from inside the catalog's success callback, so mProviders is
	 * already set when setZtagDetails runs; the getActivity check drops a response that arrives
	 * after the fragment is detached.
	 */
	public void getZtagInfo() {
		
		new GetAllProviderTypesRequest(new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				mProviders = response;
				
				new ZtagInfoRequest(new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject ztagInfo) {
						if (getActivity()!=null)
							setZtagDetails(ztagInfo);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}, new String[]{mZtagId}).addToQueue();
				
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
		}).addToQueue();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only views and the static counts are set up here; the button listeners are attached
		// later in setZtagDetails, so the buttons do nothing until the ztag info has loaded.
		View mRootView = inflater.inflate(R.layout.ztag_detailed_view, container, false);
		ImageView mEditZtagImage = (ImageView) mRootView.findViewById(R.id.edit_ztag_image);
		mEditZtagImage.setVisibility(View.GONE);
		
		mZtagInfoText = (TextView) mRootView.findViewById(R.id.ztags_info);
		mZtagInfoText.setTypeface(ZynappStyle.FontRegular());
		
		mPhrasesList = (FlowLayoutSimple) mRootView.findViewById(R.id.phrases_list);
		mZtagImage = (ImageView) mRootView.findViewById(R.id.ztag_image);
		
		mFootprintCount = (TextView) mRootView.findViewById(R.id.footprints_count);
		mFootprintCount.setTypeface(ZynappStyle.FontRegular());
		mFootprintCount.setText(mFootPrints+" footprints...");
		
		mProviderList = (FlowLayoutSimple) mRootView.findViewById(R.id.providers_list);
		mProviderCountText = (TextView) mRootView.findViewById(R.id.provider_count);
		mProviderCountText.setTypeface(ZynappStyle.FontRegular());
		mProviderCountText.setText("...from "+mProviderCount+" providers");
		
		mDeleteZtag = (Button) mRootView.findViewById(R.id.delete_ztag);
		mEditZtag = (Button) mRootView.findViewById(R.id.edit_ztag);

		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Fetching on every resume means that returning from an editor fragment shows the edited
		// values.
		getZtagInfo();
	}
	
	public void setZtagDetails(final JSONObject mZtagInfo) {
		try {
			
			// The "arguments" field holds JSON as text, so it is parsed a second time; if that
			// text is not valid JSON, the JSONException skips everything below it, including the
			// button wiring.
			JSONObject mZtagArguments = new JSONObject(DarcyUtils.optString(mZtagInfo, "arguments"));
			
			// getZtagArgInfo always starts with a newline, so a vehicle shows as the name, then a
			// second line of country name, "-" and registration number.
			mZtagInfoText.setText(DarcyUtils.optString(mZtagInfo,"name")+getZtagArgInfo(mZtagArguments, DarcyUtils.optString(mZtagInfo,"streamType")));
			
			JSONArray mPhrases = mZtagArguments.optJSONArray("phrases");
			// Clearing first keeps repeated resumes from stacking duplicate chips.
			mPhrasesList.removeAllViews();
			if (mPhrases!=null) {
				if (getActivity()!=null) {	
					for (int i=0;i<mPhrases.length();i++) {
						mPhrasesList.addView(createPhrase(mPhrases.optString(i)));
					}
				}	
			}
			
			getZtagImage(mZtagInfo, mZtagImage);
			
			getProviderList(mProviderList, mZtagInfo);
			
			mDeleteZtag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDeleteZtagDialog();
				}
			});
			
			mEditZtag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Fragment fragment = null;

					// Each of the three known stream types opens its own editor, and the whole
					// ztag JSON is passed to it as a string.
					switch (DarcyUtils.optString(mZtagInfo,"streamType")) {
					case "vehicle":
						fragment = VehicleTypeZtagFragment.newInstance(mZtagInfo.toString());
						break;
					case "residence":
						fragment = ResidenceTypeZtagFragment.newInstance(mZtagInfo.toString());
						break;
					case "other":
						fragment = OtherTypeZtagFragment.newInstance(mZtagInfo.toString());
						break;
					}

					getActivity().getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.container, fragment)
					.addToBackStack(null)
					.commit();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With no imageDigest, a bundled illustration is chosen by stream type; otherwise the bitmap
	 * is fetched by digest and URL and shown cropped to a circle, and callbacks that deliver no
	 * bitmap are ignored.
	 */
	protected void getZtagImage(final JSONObject mZtag, final ImageView ztagImage) {
		if (DarcyUtils.optString(mZtag, "imageDigest")==null) {
			int res = 0;
			switch (DarcyUtils.optString(mZtag,"streamType")) {
			case "vehicle":
				res = R.drawable.ztag_vehicle_ill;
				break;
			case "residence":
				res = R.drawable.ztag_residence_ill;
				break;
			case "other":
				res = R.drawable.ztag_other_ill;
				break;
			}
			ztagImage.setImageResource(res);
		} else {
			OS.i().getBitmap(DarcyUtils.optString(mZtag, "imageDigest"), DarcyUtils.optString(mZtag,"imageURL"), new Presley.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap bitmap, boolean inProgress) {
				if (bitmap==null)
					return;
				Log.d("DIDI",String.format("got here %d %d", bitmap.getWidth(), bitmap.getHeight()));
					
				// set rounded bitmap
				ztagImage.setImageBitmap(ImageUtils.getCircularBitmap(bitmap));
				bitmap.recycle();
			}
			}, null, OS.BitmapType.RawBitmap ,true);
		}
	}
	
	/**
	 * Builds the lines shown under the name. A residence gives "thoroughfare,locality" plus a
	 * newline and "postalCode,country"; any type other than vehicle or residence yields just "\n".
	 * Country names come from a fresh OtherTypeZtagFragment instance.
	 */
	protected String getZtagArgInfo(JSONObject mZtagArguments, String type) {

		String arg = "\n";
		switch (type) {
		case "vehicle":
			arg += new OtherTypeZtagFragment().getCountryName(DarcyUtils.optString(mZtagArguments,"countryCode"))+"-"+DarcyUtils.optString(mZtagArguments,"registrationNumber");
			break;
		case "residence":
			arg += DarcyUtils.optString(mZtagArguments,"thoroughfare")+","+DarcyUtils.optString(mZtagArguments,"locality")+"\n"+DarcyUtils.optString(mZtagArguments,"postalCode")+","+(new OtherTypeZtagFragment().getCountryName(DarcyUtils.optString(mZtagArguments,"countryCode")));
			break;
		}
		return arg;
	}
	
	/**
	 * The positive button deletes the ztag but keeps the tags, the negative button also removes
	 * the tags, and the neutral button only closes the dialog.
	 */
	public void showDeleteZtagDialog() {
		new AlertDialog.Builder(getActivity())
		.setMessage("Are you sure you want to delete this ztag, and do you also want to remove this tag from your footprints?")
		.setPositiveButton("Delete Ztag", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				deleteZtag(false);
			}
		})
		.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.setNegativeButton("Delete ztag and remove tags", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				deleteZtag(true);
			}
		})
		.show();
	}
	
	/**
	 * The flag travels as the string "true" or "false"; on success the back stack is popped,
	 * returning to the previous screen.
	 */
	private void deleteZtag(boolean removeTags) {
		new DeleteZtagRequest(new Response.Listener<String>() {
			@Override
			public void onResponse(String nRemoved) {
				if (getActivity()==null)
					return;
				Toast.makeText(getActivity(), "ztag deleted", Toast.LENGTH_SHORT).show();
				getActivity().getSupportFragmentManager().popBackStack();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
		}, new String[]{mZtagId, String.valueOf(removeTags)}).addToQueue();
	}
	
	/**
	 * All four compound drawables of the inflated phrase view are cleared, so only its text shows.
	 */
	protected View createPhrase(String phrase) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView searchTokenView = (TextView) inflater.inflate(R.layout.phrase_textview, null);
		searchTokenView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
		searchTokenView.setText(phrase);
		return searchTokenView;
	}
	
	/**
	 * For each provider id on the ztag, the catalog is scanned for the entry with the same id, and
	 * the loop breaks after the first match. For example, ids [3,7] against catalog ids 1, 3 and 7
	 * start two fetches. Each icon is added when its bitmap callback returns.
	 */
	public void getProviderList(final FlowLayoutSimple providerList, JSONObject mZtagInfo) {
		providerList.removeAllViews();
		if (mProviders!=null){
			JSONArray connectedProviders = mZtagInfo.optJSONArray("providerTypes");
			for ( int i=0; i<connectedProviders.length(); i++) {
				for ( int j=0; j<mProviders.length(); j++) {
					JSONObject provider = (JSONObject) mProviders.opt(j);
					if (provider.optInt("id")==connectedProviders.optInt(i)) {
						
						OS.i().getBitmap(DarcyUtils.optString(provider,"imageDigest"), DarcyUtils.optString(provider, "imageURL"), new Presley.Listener<Bitmap>() {
							@Override
							public void onResponse(Bitmap response, boolean inProgress) {
								if(response==null)
									return;
								ImageView bmp = new ImageView(getActivity());
								bmp.setImageBitmap(response);
								providerList.addView(bmp);
							}
						}, null, OS.BitmapType.RawBitmap, true);

						break;
					}
				}
			}
		}
	}
	
	/**
	 * Takes two arguments: the ztag id and the remove-tags flag as text.
	 */
	static class DeleteZtagRequest extends PendingPresleyStringRequest {

		public DeleteZtagRequest(Response.Listener<String> listener,
				Response.ErrorListener error, String[] presleyArguments) {
			super(listener, error, presleyArguments);
		}

		@Override
		public String getUri(String session) {
			// For example, an id with flag "false" gives base/deleteztag/session/id, and the flag
			// "true" adds a final "/true" segment.
			Uri.Builder builder = Uri.parse(getDarcyUrl())
					.buildUpon()
                    .appendPath("deleteztag")
					.appendPath(session)
					.appendPath(presleyArguments[0]);

			// only a "true" flag is appended to the path
			if (presleyArguments[1].equalsIgnoreCase("true")) {
				builder = builder.appendPath(presleyArguments[1]);
			}

			return builder.build().toString();
		}
	}
}
