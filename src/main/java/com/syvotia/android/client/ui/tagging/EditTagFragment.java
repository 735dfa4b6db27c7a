/*
 * Lets the user add and remove manual tags on one dent while showing a preview of it. Tags come
 * from typed text, from autocomplete tokens delivered to onSearchFinished, or from the common-tag
 * chips fetched when the view is created, and all of them go through addTag. Tapping a tag in the
 * preview goes through showDialog to deleteSearchToken. Each change is sent as a request first,
 * and its response listener then updates mEditHolder and refreshes mHolderOriginal, so both must
 * be set before any tag action. Group entries are tagged through the multi-dent request keyed by
 * their period.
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
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.FlowLayout;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.SearchListener;
import com.syvotia.android.client.ui.SearchTokenAutoCompleteTextView;
import com.syvotia.android.client.ui.SearchTokenView;
import com.syvotia.android.client.ui.feed.DentHolder;
import com.syvotia.android.client.ui.feed.SpotifyGroupEntry;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that edits the manual tags of one dent. It must be created through newInstance, because
 * onCreateView dereferences mHolderOriginal and nothing else sets it. Restored without it, after
 * the process was killed, it closes its screen.
 */
public class EditTagFragment extends Fragment implements SearchListener
{
	/**
	 * Tag input box, bound in setupSearchTokenLayout; getSearchTokenToAdd and addTag read and
	 * clear it, so they need the view to exist.
	 */
	protected SearchTokenAutoCompleteTextView tagName;
	/**
	 * Preview holder obtained from the layout stub in onCreateView; tag changes are shown on it
	 * once a reply arrives.
	 */
	private DentHolder mEditHolder;
	/**
	 * Holder passed to newInstance; its dent entry supplies the dent id and current location, and
	 * setupTags is called on it after each change's reply.
	 */
	private DentHolder mHolderOriginal;
	protected FlowLayout mostCommonTagView;
	/**
	 * Opens the place picker; it is built in onCreate, which runs before onCreateView attaches it
	 * to the preview's map view.
	 */
	protected View.OnClickListener placePickListener;

	/**
	 * Request code for the place picker launch, so its result can be told apart in the fragment's
	 * activity-result callback.
	 */
	protected static final int PLACE_PICKER_REQUEST = 856;

	/**
	 * Adds one chip per array entry to the holder. The click handler reads name, value and
	 * displayValue from the tapped view's tag, so it relies on SearchTokenView.create storing the
	 * token object as the view tag.
	 */
	protected void viewMostCommonTags(JSONArray tags, FlowLayout mostCommonTagHolder)
	{
		for (int i = 0; i < tags.length(); i++)
		{
			View tag = SearchTokenView.create(tags.optJSONObject(i), true, false);
			tag.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String name = DarcyUtils.optString(((JSONObject) v.getTag()), "name");
					String value = DarcyUtils.optString(((JSONObject) v.getTag()), "value");
					String displayValue = DarcyUtils.optString(((JSONObject) v.getTag()), "displayValue");
					addTag(name, value, displayValue);
				}
			});
			mostCommonTagHolder.addView(tag);
		}
	}

	protected void setMostCommonTagRequest(final FlowLayout mostCommonTagHolder)
	{
		// The common tags need no arguments, so null is passed.
		GetCommonTagsRequest request = new GetCommonTagsRequest(new Response.Listener<JSONArray>()
		{
			@Override
			public void onResponse(JSONArray jsonArray)
			{
				viewMostCommonTags(jsonArray, mostCommonTagHolder);
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError volleyError)
			{
				// The status code is logged when the server answered; -1 stands for failures
				// without a response, such as a timeout or no connection.
				Log.e("Volley Session error: ",
						String.valueOf((volleyError.networkResponse == null
								? -1
								: volleyError.networkResponse.statusCode)));
			}
		}, null);

		request.addToQueue();
	}

	@Override
	public void onExecuteSearch(Collection<JSONObject> searchTokens)
	{

	}

	/**
	 * Gets the token that could be added to manual mTags: the first
	 * autocompletion suggestion, or a plain tag made of the typed text
	 * when there isn't any suggestion.
	 */
	protected JSONObject getSearchTokenToAdd()
	{
		Collection<JSONObject> autocompletionSuggestion = tagName.getObjects();
		JSONObject tokenToAdd;

		// With no suggestion, the typed text becomes a plain tag: typing beach gives name "tag",
		// value "beach" and displayValue "beach".
		if (autocompletionSuggestion.isEmpty())
		{
			tokenToAdd = new JSONObject();
			try
			{
				tokenToAdd.put("name", "tag");
				tokenToAdd.put("value", tagName.getText().toString());
				tokenToAdd.put("displayValue", tagName.getText().toString());
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		} else
		{
			// toArray fills the array in iteration order, so this takes the first suggestion.
			tokenToAdd = autocompletionSuggestion.toArray(new JSONObject[1])[0];
		}
		return tokenToAdd;
	}

	@Override
	public void onSearchFinished(Collection<JSONObject> searchTokens)
	{

		// No tokens means the user only typed text. The fallback token is added unless its
		// displayValue is empty, so a blank input sends nothing.
		if (searchTokens == null || searchTokens.size() == 0)
		{
			JSONObject searchToken = getSearchTokenToAdd();
			String name = DarcyUtils.optString(searchToken, "name");
			String value = DarcyUtils.optString(searchToken, "value");
			String displayValue = DarcyUtils.optString(searchToken, "displayValue");
			if (!displayValue.equals(""))
			{
				addTag(name, value, displayValue);
			}
		} else
		{
			try{
			// Each token is copied by reparsing its text, so the defaults below go into the copies
			// and not into the caller's objects.
			ArrayList<JSONObject> copyOfSearchTokens = new ArrayList<>();
			for (int i = 0; i < searchTokens.size(); i++)
			{
				JSONObject jsonObj = new JSONObject(searchTokens.toArray()[i].toString());
				if(!jsonObj.has("name")){
					jsonObj.put("name", "tag");
				}
				// Missing fields get defaults: {"displayValue":"sunset"} becomes name "tag", value
				// "sunset". A token lacking both value and displayValue makes get throw, and since
				// the copy loop ends before any addTag call, the catch below then drops the whole
				// batch.
				if(!jsonObj.has("value")){
					jsonObj.put("value", jsonObj.get("displayValue"));
				}
				copyOfSearchTokens.add(jsonObj);
			}
				// Each copy is added on its own, so several tokens send several requests.
				for (int i = 0; i < copyOfSearchTokens.size(); i++)
				{
					String name = DarcyUtils.optString(((JSONObject) copyOfSearchTokens.get(i)), "name");
					String value = DarcyUtils.optString(((JSONObject) copyOfSearchTokens.get(i)), "value");
					String displayValue = DarcyUtils.optString(((JSONObject) copyOfSearchTokens.get(i)), "displayValue");

					addTag(name, value, displayValue);
				}
			} catch (Exception e)
			{
				Log.e("DIDI", "Exception", e);
			}
		}
		((InputMethodManager) (PQFActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE)))
				.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * The holder is kept in a field, not in the fragment arguments, so the instance is retained
	 * across configuration changes.
	 */
	public static EditTagFragment newInstance(DentHolder dentHolder)
	{
		EditTagFragment editTagFragment = new EditTagFragment();
		editTagFragment.mHolderOriginal = dentHolder;
		editTagFragment.setRetainInstance(true);

		return editTagFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Built once per instance; since the instance is retained, the same listener is reused
		// when the view is recreated.
		placePickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
				try
				{
					// Started from the fragment, so the result is delivered to this fragment with
					// PLACE_PICKER_REQUEST as its request code.
					startActivityForResult(builder.build(getActivity()), PLACE_PICKER_REQUEST);
				} catch (GooglePlayServicesRepairableException e)
				{
					e.printStackTrace();
				} catch (GooglePlayServicesNotAvailableException e)
				{
					e.printStackTrace();
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (mHolderOriginal == null)
		{
			getActivity().finish();
			return null;
		}
		View rootView = inflater.inflate(R.layout.fragment_edit_tag, container, false);

		ViewStub dentPreviewStub = (ViewStub) rootView.findViewById(R.id.preview_layout_stub);

		mEditHolder = mHolderOriginal.getPreviewRowHolderFromStub(dentPreviewStub);
		// The listener receives the tapped view, whose tag must hold the token object that
		// showDialog reads.
		mEditHolder.mTagEditListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDialog(v);
			}
		};
		// The preview gets the same dent entry object as the original holder before its tags and
		// content are set up.
		mEditHolder.mDentEntry = mHolderOriginal.mDentEntry;
		mEditHolder.setupTags();
		mEditHolder.setPreviewContent();
		// Turns the preview into an edit view: the tag icon changes, the map view is shown and
		// opens the place picker, and the selection box is hidden.
		mEditHolder.hashtag.setBackgroundResource(R.drawable.tag_manual_tags_edit_state_icon);
		mEditHolder.mapView.setVisibility(View.VISIBLE);
		mEditHolder.mapView.setOnClickListener(placePickListener);
		mEditHolder.itemView.findViewById(R.id.select_container).setOnClickListener(null);
		mEditHolder.itemView.findViewById(R.id.select_container).setVisibility(View.INVISIBLE);
		// Clearing these handlers stops taps and long presses on the preview from running the
		// holder's own actions.
		mEditHolder.hashtag.setOnClickListener(null);
		mEditHolder.mDentPreviewLayout.setOnClickListener(null);
		mEditHolder.mDentPreviewLayout.setOnLongClickListener(null);

		// The mode string ends up as the common tag view's tag.
		setupSearchTokenLayout(rootView, "editTag");

		return rootView;
	}

	protected void setupSearchTokenLayout(View rootView, String mode)
	{
		tagName = (SearchTokenAutoCompleteTextView) rootView.findViewById(R.id.edit_tag);
		// Registers this fragment as the view's SearchListener, whose onSearchFinished adds the
		// tokens.
		tagName.setupSearchTokenAutoCompleteView(this);

		mostCommonTagView = (FlowLayout) rootView.findViewById(R.id.commonTagView);
		mostCommonTagView.setTag(mode);

		// The common tags are shown expanded, so the expand control is hidden.
		rootView.findViewById(R.id.expand_common_tags).setVisibility(View.GONE);
		rootView.findViewById(R.id.commontag_layout).setVisibility(View.VISIBLE);

		rootView.findViewById(R.id.commontag_layout).setBackgroundColor(
				ContextCompat.getColor(getActivity(), R.color.zynapp_blue_20_alpha));

		// The chips arrive asynchronously, after this method has returned.
		setMostCommonTagRequest(mostCommonTagView);
	}

	public void showDialog(View tagView)
	{
		// Name and value are read from the tapped view when the dialog opens and captured for the
		// confirm handler.
		final String name = DarcyUtils.optString((JSONObject) tagView.getTag(), "name");
		final String value = DarcyUtils.optString((JSONObject) tagView.getTag(), "value");
		new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_tag_message).setPositiveButton(
				R.string.delete_tag, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton)
					{
						deleteSearchToken(name, value);
					}
				}).setNegativeButton(R.string.cancel_dialog, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int whichButton)
			{
				dialogInterface.dismiss();
			}
		}).show();
	}

	private void deleteSearchToken(final String name, final String value)
	{
		Response.Listener<String> listener = new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				// Only an "ok" reply removes the tag from the preview and refreshes the original
				// holder; other replies and errors leave both unchanged.
				if (!response.equals("ok"))
				{
					return;
				}
				mEditHolder.removeTag(name, value);
				mHolderOriginal.setupTags();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError volleyError)
			{
			}
		};
		// The dent id, name and value fill the three argument slots the delete request reads.
		String[] arguments = {
			mHolderOriginal.mDentEntry.getDentIdAsString(), name, value
		};

		new DeleteTagRequest(listener, errorListener, arguments).addToQueue();
	}

	protected void addTag(final String name_in, final String value_in, final String displayValue)
	{
		// A dent keeps one location, so adding a location first requests removal of the current
		// one, if any; that deletion's own listener removes the old tag from the preview on "ok".
		if (name_in.equals("location"))
		{
			try
			{
				if (!mHolderOriginal.mDentEntry.isNullLocation())
				{
					JSONObject oldLocation = new JSONObject();
					oldLocation.put("name", "location").put("value", mHolderOriginal.mDentEntry.getLocation());
					deleteSearchToken("location", DarcyUtils.optString(oldLocation, "value"));
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		if (mHolderOriginal.mDentEntry instanceof SpotifyGroupEntry)
		{
			// For group entries, a token named tagUuid is sent as a plain tag with its display
			// text: name "tagUuid" with displayValue "Jazz" goes out as name "tag", value "Jazz".
			final String name = name_in.equals("tagUuid") ? "tag" : name_in;
			final String value = name_in.equals("tagUuid") ? displayValue : value_in;

			// The group's period string, not a dent id, fills the period filter slot, and "-1"
			// fills the dent identifier slot.
			String dentID = ((SpotifyGroupEntry) mHolderOriginal.mDentEntry).getGroup().getPeriod(true).toString();

			String[] arguments = {dentID, "-1", name, value};
			Response.Listener<String> listener = new Response.Listener<String>()
			{
				@Override
				public void onResponse(String response)
				{
					Log.d("multitag", response);
					// Unlike the single-dent branch, any reply updates the preview, and it uses
					// the name and value as passed in, not the rewritten ones.
					mEditHolder.addTag(name_in, value_in, displayValue);
					mHolderOriginal.setupTags();
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError volleyError)
				{
					Log.d("multitag", "error");
				}
			};
			new AddTagToMultipleDentRequest(listener, errorListener, arguments).addToQueue();
		} else
		{
			Response.Listener<String> listener = new Response.Listener<String>()
			{
				@Override
				public void onResponse(String response)
				{
					// Only an "ok" reply updates the preview and refreshes the original holder.
					if (!response.equals("ok"))
					{
						return;
					}
					mEditHolder.addTag(name_in, value_in, displayValue);
					mHolderOriginal.setupTags();
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError volleyError)
				{

				}
			};
			// last argument is the tag type of a manually added tag
			String[] arguments = {
				mHolderOriginal.mDentEntry.getDentIdAsString(), name_in, value_in, Byte.toString((byte) 3)
			};
			// Byte.toString((byte) 3) yields "3" for the tag type slot.
			new AddTagRequest(listener, errorListener, arguments).addToQueue();
		}
		// The input is cleared as soon as the request is queued, before any reply, so a failed add
		// loses the typed text.
		tagName.getText().clear();
	}

}
