/*
 * Lets the user pick or type a tag and applies it to every item selected in the adapter at once.
 * Typed text and autocomplete tokens arrive through the SearchListener callbacks, and tapped
 * suggestions through the common-tag views. Both end in addTag, which updates the adapter and the
 * preview holder and then sends one request for the whole selection. onCreateView must run before
 * any tag is added, since it creates mEditHolder and tagName; setupSearchTokenLayout registers
 * this fragment as the search listener and starts the common-tag request. Deleting goes through a
 * confirmation dialog and changes the preview only after the request answers "ok".
 */
package com.syvotia.android.client.ui.tagging;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.FlowLayout;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.SearchListener;
import com.syvotia.android.client.ui.SearchTokenAutoCompleteTextView;
import com.syvotia.android.client.ui.SearchTokenView;
import com.syvotia.android.client.ui.feed.DentHolder;
import com.syvotia.android.client.ui.feed.FeedAdapter;
import com.syvotia.android.client.ui.feed.MultiTagHolder;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tags every item currently selected in mAdapter at once and shows the result in a preview holder.
 * mAdapter must be set through newInstance before the view is created. Restored without it, after
 * the process was killed, it closes its screen.
 */
public class MultiTagFragment extends Fragment implements SearchListener {
	/**
	 * Source of the selection; set only by newInstance and kept across configuration changes by
	 * the retained instance.
	 */
	FeedAdapter mAdapter;
	/**
	 * Preview of the selected items, created in onCreateView; addTag and deleteSearchToken refresh
	 * it.
	 */
	private DentHolder mEditHolder;
	protected FlowLayout mostCommonTagView;
	protected SearchTokenAutoCompleteTextView tagName;

	/**
	 * Adds one clickable token per entry, appended without clearing the layout; a click reads
	 * name, value and displayValue back from the view's tag object and applies them through
	 * addTag.
	 */
	protected void viewMostCommonTags(JSONArray tags, FlowLayout view) {
		for (int i = 0; i < tags.length(); i++) {
			View tagText = SearchTokenView.create(tags.optJSONObject(i), true, false);

			tagText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String name = DarcyUtils.optString((JSONObject) v.getTag(),"name");
					String value = DarcyUtils.optString((JSONObject) v.getTag(),"value");
					String displayValue =  DarcyUtils.optString((JSONObject) v.getTag(),"displayValue");
					addTag(name, value, displayValue);
				}
			});

			view.addView(tagText);
		}
	}

	/**
	 * Asynchronous: tokens appear only when the request answers; on failure only the HTTP status
	 * is logged, or -1 when there was no network response.
	 */
	protected void setupCommonTags(FlowLayout view) {
		new GetCommonTagsRequest(
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray tags) {
						viewMostCommonTags(tags, view);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("Volley Session error: ", String.valueOf(error.networkResponse == null ? -1 : error.networkResponse.statusCode));
					}
				},
				null
		).addToQueue();
	}

	@Override
	public void onExecuteSearch(Collection<JSONObject> searchTokens) {
	}

	/**
	 * With no token chosen in the field, wraps the raw text as a plain tag; example: typed "beach"
	 * gives name "tag" and value and displayValue "beach". Otherwise the first token in the
	 * collection's order is used.
	 */
	protected JSONObject getSearchTokenToAdd() {
		Collection<JSONObject> autocompletionSuggestion = tagName.getObjects();
		JSONObject tokenToAdd;
		if (autocompletionSuggestion.isEmpty()) {
			tokenToAdd = new JSONObject();
			try {
				tokenToAdd.put("name", "tag");
				tokenToAdd.put("value", tagName.getText().toString());
				tokenToAdd.put("displayValue", tagName.getText().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			tokenToAdd = autocompletionSuggestion.toArray(new JSONObject[1])[0];
		}

		return tokenToAdd;
	}

	@Override
	public void onSearchFinished(Collection<JSONObject> searchTokens) {
		// Null or empty tokens mean the user typed free text; an empty display value adds nothing.
		if (searchTokens == null || searchTokens.size() == 0) {
			//addTag with text in SearchView
			JSONObject tokenToAdd = getSearchTokenToAdd();
			String name = DarcyUtils.optString(tokenToAdd,"name");
			String value = DarcyUtils.optString(tokenToAdd,"value");
			String displayValue =  DarcyUtils.optString(tokenToAdd,"displayValue");
			if (!displayValue.equals("")) {
				addTag(name, value, displayValue);
			}
		} else {
			try {
				// Tokens are copied through their JSON text so the defaults below do not change
				// the caller's objects; a token without a name becomes "tag", and one without a
				// value takes its displayValue.
				ArrayList<JSONObject> copyOfSearchTokens = new ArrayList<JSONObject>();
				for (int i = 0; i < searchTokens.size(); i++) {
					JSONObject jsonObj = new JSONObject(searchTokens.toArray()[i].toString());
					if (!jsonObj.has("name"))
						jsonObj.put("name", "tag");
					if (!jsonObj.has("value"))
						jsonObj.put("value", jsonObj.get("displayValue"));

					copyOfSearchTokens.add(jsonObj);
				}

				// All copies are built before any tag is added, so an exception while copying adds
				// none of them, while one during adding leaves the earlier tags applied.
				for (int i = 0; i < copyOfSearchTokens.size(); i++) {
					String name = DarcyUtils.optString(copyOfSearchTokens.get(i), "name");
					String value = DarcyUtils.optString(copyOfSearchTokens.get(i), "value");
					String displayValue = DarcyUtils.optString(copyOfSearchTokens.get(i), "displayValue");

					addTag(name, value, displayValue);
				}
			} catch (Exception e) {
				Log.e("DIDI", "Exception", e);
			}
		}

		// Toggles the soft keyboard through the main activity instance after every search, whether
		// or not a tag was added.
		InputMethodManager imm = (InputMethodManager) PQFActivity.getInstance().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public static MultiTagFragment newInstance(FeedAdapter adapter) {
		MultiTagFragment fragment = new MultiTagFragment();

		fragment.mAdapter = adapter;
		// Retaining the instance keeps mAdapter, which is not saved in the arguments, across
		// configuration changes.
		fragment.setRetainInstance(true);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mAdapter == null) {
			getActivity().finish();
			return null;
		}
		View rootView = inflater.inflate(R.layout.fragment_multi_tag, container, false);

		// The preview layout is inflated into the stub and wrapped in a MultiTagHolder that shows
		// the selected items.
		ViewStub stub = (ViewStub) rootView.findViewById(R.id.preview_layout_stub);
		stub.setLayoutResource(R.layout.holder_multi_tagging);
		mEditHolder = new MultiTagHolder((ViewGroup) stub.inflate());

		// Tag clicks in the preview do nothing, and the hashtag and map click listeners are
		// removed below, so the preview only displays.
		mEditHolder.mTagEditListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		};
		mEditHolder.setupTags(mAdapter.getSelected());
		mEditHolder.hashtag.setBackgroundResource(R.drawable.tag_manual_tags_edit_state_icon);
		mEditHolder.hashtag.setOnClickListener(null);
		mEditHolder.mapView.setOnClickListener(null);

		setupSearchTokenLayout(rootView, "editTag");
		return rootView;
	}

	protected void setupSearchTokenLayout(View rootView, String mode){
		tagName = (SearchTokenAutoCompleteTextView) rootView.findViewById(R.id.edit_tag);
		tagName.setupSearchTokenAutoCompleteView(this);

		mostCommonTagView = (FlowLayout) rootView.findViewById(R.id.commonTagView);
		// The mode string is stored as the common-tag layout's view tag.
		mostCommonTagView.setTag(mode);

		// The common-tag list is shown expanded from the start, with its expand control hidden.
		rootView.findViewById(R.id.expand_common_tags).setVisibility(View.GONE);
		rootView.findViewById(R.id.commontag_layout).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.commontag_layout).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.zynapp_blue_20_alpha));

		setupCommonTags(mostCommonTagView);
	}

	public void showDialog(View v) {
		final String name = DarcyUtils.optString((JSONObject) v.getTag(), "name");
		final String value = DarcyUtils.optString((JSONObject) v.getTag(), "value");

		// Deletion runs only from the positive button; cancel just dismisses the dialog.
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.delete_tag_message)
				.setPositiveButton(R.string.delete_tag, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteSearchToken(name, value);
					}
				}).setNegativeButton(R.string.cancel_dialog, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	private void deleteSearchToken(final String name, final String value) {
		new DeleteTagRequest(
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The preview changes only when the response body is exactly "ok"; any
						// other answer, or an error, leaves it as it is.
						if(!response.equals("ok"))
						return;
						mEditHolder.removeTag(name, value);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				},
				new String[]{ "", name, value }
		).addToQueue();
	}

	private void addTag(String name_in, String value_in, String displayValue) {
		// The adapter and the preview are updated before the request is sent, and they use the
		// original name and value.
		mAdapter.addTagToAllSelected(name_in, value_in, displayValue);
		mEditHolder.setupTags(mAdapter.getSelected());
		String name;
		// A tagUuid token is sent as a plain tag whose value is its display text; example:
		// ("tagUuid", "u1", "Beach") is sent as name "tag", value "Beach".
		if(name_in.equals("tagUuid")) name = "tag";
		else name = name_in;
		String value;
		if(name_in.equals("tagUuid")) value = displayValue;
		else value = value_in;
		// The request targets the adapter's current selection filter rather than a list of items.
		String filter = mAdapter.getSelectedFilter().toString();

		String [] params = {filter, "-1", name, value};

		Response.Listener<String> responseListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("multitag", response);
			}

		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("multitag", "error");
			}
		};

		new AddTagToMultipleDentRequest(responseListener, errorListener, params).addToQueue();
		// Clears the input so the next tag starts empty.
		tagName.getText().clear();
	}
}
