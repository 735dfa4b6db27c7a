/*
 * Shows one dent's location on a map and lets the user remove it or restore an original location.
 * The dent JSON from newInstance gives the location, either as an object with latitude and
 * longitude or as a place name that is geocoded. It is drawn as a marker once onMapReady stores
 * the map. Remove and reset both send the same delete request through removeLocation; reset then
 * writes the original location, found in a locationOrigin search token, into actualDent and
 * refreshes the feed adapter. MapView needs each fragment lifecycle call forwarded to it, which
 * the overrides below do.
 */
package com.syvotia.android.client.ui.tagging;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.feed.FeedViewController;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationTaggingFragment extends Fragment implements OnMapReadyCallback
{
	/**
	 * Created in onCreateView; onStart, onResume, onPause, onStop and onDestroy call it without a
	 * null check, so they depend on the view having been created.
	 */
	private MapView mapView;
	private GoogleMap googleMap;
	/**
	 * State from onCreate, passed to mapView.onCreate so the map can restore what
	 * onSaveInstanceState saved.
	 */
	private Bundle m_bundle;
	/**
	 * Dent JSON given to newInstance; its dentId and location feed the delete request, the remove
	 * button state and the map.
	 */
	JSONObject dent;
	/**
	 * Original location object, set by hasOriginalLocation as a side effect; reset is enabled only
	 * when that call found one, so resetToOriginalLocation can read it.
	 */
	JSONObject value;

	/**
	 * Dent object written by remove and reset before the feed adapter is told its data changed.
	 */
	JSONObject actualDent;
	Button reset;
	Button remove;
	/**
	 * Tokens searched for a locationOrigin entry; when this is null, no original location is
	 * offered.
	 */
	JSONArray searchTokens;

	public static LocationTaggingFragment newInstance(JSONObject dent)
	{
		LocationTaggingFragment locationTaggingFragment = new LocationTaggingFragment();
		locationTaggingFragment.dent = dent;

		return locationTaggingFragment;
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		m_bundle = bundle;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.fragment_location_tag, container, false);
		// Initializes the maps library before map classes such as CameraUpdateFactory are used.
		MapsInitializer.initialize(getActivity());

		// initialize the MapView
		mapView = (MapView) rootView.findViewById(R.id.map_location);
		mapView.onCreate(m_bundle);

		// call getMapAsyn() for register a callback to receive a notification
		// when the Google Maps is ready for
		// use.
		mapView.getMapAsync(this);

		CheckBox edit_location = (CheckBox) rootView.findViewById(R.id.edit_location_header);
		final LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout);
		edit_location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// INVISIBLE keeps the layout's space, so the screen does not shift when the box is
				// toggled.
				layout.setVisibility(isChecked
						? View.VISIBLE
						: View.INVISIBLE
				);
			}
		});

		reset = (Button) rootView.findViewById(R.id.reset);
		// This call also fills value when an original location exists.
		boolean hasOriginalLocation = hasOriginalLocation();
		reset.setEnabled(hasOriginalLocation);
		reset.setAlpha(hasOriginalLocation
				? 1.0f
				: 0.5f
		);
		reset.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resetToOriginalLocation();
			}
		});

		remove = (Button) rootView.findViewById(R.id.remove);
		// With no location the button is only dimmed, not disabled; clicks then do nothing,
		// because removeLocation checks the same condition.
		remove.setAlpha(dent.isNull("location")
				? 0.5f
				: 1.0f
		);
		remove.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				removeLocation(false);
			}
		});

		return rootView;
	}

	private boolean hasOriginalLocation()
	{
		if (searchTokens == null)
			return false;
		try
		{
			for (int i = 0; i < searchTokens.length(); ++i)
			{
				JSONObject token = searchTokens.getJSONObject(i);
				// The match is case-insensitive and the first matching token wins. Its value is
				// JSON text, such as {"latitude":52.1,"longitude":4.3}, which is parsed into
				// value; malformed text throws, is caught, and the method returns false.
				if (DarcyUtils.optString(token, "name")
						.equalsIgnoreCase("locationOrigin") && DarcyUtils.optString(token, "value") != null)
				{
					value = new JSONObject(DarcyUtils.optString(token, "value"));
					return true;
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	private void resetToOriginalLocation()
	{
		// isreset=true makes the delete response leave the map, the dent's location field and the
		// remove button alone.
		removeLocation(true);
		try
		{
			// optDouble yields NaN for a missing coordinate.
			LatLng location = new LatLng(value.optDouble("latitude"), value.optDouble("longitude"));

			// The origin is written as the location right away, without waiting for the delete
			// reply.
			actualDent.put("location", value);
			((FeedViewController) PQFActivity.getCurrentViewController()).mAdapter.notifyDataSetChanged();
			googleMap.clear();
			googleMap.addMarker(new MarkerOptions().position(location));
			// The camera animates to zoom 15 here, whereas locate jumps straight to it.
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
			// Disabling reset lets it be applied once per screen.
			reset.setEnabled(false);
			reset.setAlpha(0.5f);

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void removeLocation(final boolean isreset)
	{
		// Only a dent with a non-null location sends anything.
		if (!dent.isNull("location"))
		{
			// The arguments are dentId, the tag name "location" and the location's text; an object
			// location is sent as its JSON text, such as {"latitude":1.0,"longitude":2.0}.
			new DeleteTagRequest(
					new com.android.volley.Response.Listener<String>()
					{
						@Override
						public void onResponse(String response)
						{
							// Only an "ok" reply, in any case, clears the map. On a reset, the
							// map clearing, field update and button disabling are skipped.
							if ("ok".equalsIgnoreCase(response))
							{
								try
								{
									if (!isreset)
									{
										googleMap.clear();
										actualDent.put("location", "null");
										((FeedViewController) PQFActivity.getCurrentViewController()).mAdapter
												.notifyDataSetChanged();
										remove.setEnabled(false);
										remove.setAlpha(0.5f);
									}
								} catch (JSONException e)
								{
									e.printStackTrace();
								}
							}
						}
					}, new com.android.volley.Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					// The toast is skipped when the fragment is no longer attached to an activity.
					if (getActivity() != null)
						Toast.makeText(getActivity(), "Remove failed", Toast.LENGTH_SHORT)
								.show();
				}
			}, new String[]{DarcyUtils.optString(dent, "dentId"), "location", dent.opt("location")
					.toString()}
			).addToQueue();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Each lifecycle call is forwarded to the MapView, as the maps library requires.
		mapView.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		mapView.onStop();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		// These two check mapView for null, so they do nothing before onCreateView has run.
		if (mapView != null)
			mapView.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (mapView != null)
			mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		this.googleMap = googleMap;
		// A location that is neither an object nor a string, such as null, draws no marker.
		if (dent.optJSONObject("location") != null || dent.opt("location") instanceof String)
		{
			Object loc = dent.opt("location");
			if (loc instanceof String)
			{
				Geocoder geocoder = new Geocoder(getContext());
				try
				{
					// Only the first geocoder match is asked for; no match or an I/O failure
					// leaves the map without a marker.
					List<Address> addresseList = geocoder.getFromLocationName(loc.toString(), 1);
					if (addresseList.size() > 0)
					{
						// x is the latitude and y the longitude, matching locate's parameter
						// order.
						double x = addresseList.get(0).getLatitude();
						double y = addresseList.get(0).getLongitude();
						locate(googleMap, x, y);
					}
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			} else
			{
				JSONObject location = (JSONObject) loc;
				double longitude = location.optDouble("longitude");
				double latitude = location.optDouble("latitude");
				locate(googleMap, latitude, longitude);
			}
		}
	}

	/**
	 * Adds a marker and moves the camera straight to it at zoom 15.
	 */
	public void locate(GoogleMap googleMap, double latitude, double longitude)
	{
		LatLng location = new LatLng(latitude, longitude);
		googleMap.addMarker(new MarkerOptions().position(location));
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
	}

}
