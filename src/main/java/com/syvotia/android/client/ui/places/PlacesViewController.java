/*
 * Shows place clusters on a Google map and turns them into drill-down filters. Once the map is
 * ready, every camera change reloads clusters for the visible region; each response clears the map
 * and adds one circular marker per cluster, fanning out clusters that share a location. The
 * mSystemIsMovingCamera flag, set before each programmatic camera move, lets the camera listener
 * tell user moves from automatic ones. Auto-range fits the camera to mArea once per drill-down,
 * and a shared map snapshot is cropped into a circular content bitmap.
 */
package com.syvotia.android.client.ui.places;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.SearchListener;
import com.syvotia.android.client.ui.ZynappStyle;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesViewController extends PQFViewController implements OnMapReadyCallback, SearchListener {
    /**
     * Radius in dp, converted to pixels both for the cluster query and for the per-index marker
     * offset in getOffsetPos.
     */
    public static final int RADIUS = 25;
    public GoogleMap mGoogleMap;
    public MapView mMapView;
    private boolean mShouldDoAutoRange;
    /**
     * Set to true just before each programmatic moveCamera; the camera listener clears it after
     * the next change, so a user move leaves it false.
     */
    boolean mSystemIsMovingCamera;

    /**
     * Cluster requests in flight: incremented after queuing, decremented on both success and
     * error; getLoading reports background loading while above zero.
     */
    private int mOutstandingRequests = 0;
    /**
     * Callers waiting on the one pending map snapshot; an empty list means no snapshot is in
     * progress.
     */
    private ArrayList<GoogleMap.SnapshotReadyCallback> mSnapshotCallbacks = new ArrayList<GoogleMap.SnapshotReadyCallback>();
    /**
     * Downloaded cluster images keyed by image digest; with the default entry size of one, at most
     * 100 images are kept.
     */
    LruCache mBitmaps = new LruCache(100);
    /**
     * Records that a load was skipped because the activity was paused.
     */
    boolean mDirty = false;

    /**
     * Coalesces snapshot requests: only a caller arriving with an empty queue starts a map
     * snapshot, and later callers just wait for its result. Requires mGoogleMap to be set.
     */
    public void getSnapshot(GoogleMap.SnapshotReadyCallback callback) {
        if (mSnapshotCallbacks.size() == 0) {
            mSnapshotCallbacks.add(callback);
            mGoogleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    // Draining from the front hands every queued caller the same bitmap, including
                    // callers added during delivery, and leaves the list empty so the next request
                    // starts a fresh snapshot.
                    while (mSnapshotCallbacks.size() > 0) {
                        mSnapshotCallbacks.get(0).onSnapshotReady(bitmap);
                        mSnapshotCallbacks.remove(0);
                    }
                }
            });
        } else {
            mSnapshotCallbacks.add(callback);
        }
    }

    @Override
    public String getContentDisplayValue() {
        return null;
    }

    @Override
    public String getContentProperty(String name) {
        return null;
    }

    @Override
    public void getContentBitmap(final Response.Listener<Bitmap> listener) {
        getSnapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(final Bitmap renderedView) {
                // Crops a square as wide as the snapshot, centred vertically at half of root
                // height plus top padding. With height 1000, padding 100 and width 800: centre
                // 550, top edge 150, so snapshot rows 150 to 950 fill the 800x800 output.
                float topContentPadding = PQFActivity.getInstance().mMainViewTopPadding;
                float heightMinusPadding = mRootView.getHeight() + topContentPadding;
                float zeroGeolocationY = heightMinusPadding * .5f;
                float topCroppedY = zeroGeolocationY - mRootView.getWidth() * 0.5f;

                // Start getting the circles
                Bitmap output = Bitmap.createBitmap(renderedView.getWidth(),
                        renderedView.getWidth(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);

                final Paint paint = new Paint();
                paint.setAntiAlias(true);

                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(Color.BLACK);

                // The opaque disk is the mask; it must be drawn before SRC_IN is set, so the
                // snapshot only shows inside the circle and the corners stay transparent.
                canvas.drawCircle(output.getWidth() / 2, output.getHeight() / 2, output.getWidth() / 2, paint);

                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(renderedView, 0, -topCroppedY, paint);
                listener.onResponse(output);
            }
        });
    }

    /**
     * Called from show, onAreaChanged and onMapReady; it acts only once the map exists, show
     * enabled auto-range, the range state is WAITING and the area is valid. Setting the state to
     * SET afterwards makes it run once per wait.
     */
    void trySetAutoRange() {
        if (mGoogleMap == null) return;

        if (mShouldDoAutoRange
                && mDrillDown.mAreaRangeFilterState == PQFActivity.RangeFilterState.WAITING
                && isAreaValid()
                ) {
            // A centre at exactly (0,0) is handled as having no real area, so the fixed default
            // view at zoom 4 is used instead of fitting bounds.
            if (mArea.getCenter().latitude == 0 && mArea.getCenter().longitude == 0) {
                CameraUpdate center =
                        CameraUpdateFactory.newLatLng(new LatLng(60.9820811, 13.8004323));
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(4.0f);
                // Flag is raised first so the resulting camera change is not recorded as a USER
                // range.
                mSystemIsMovingCamera = true;
                mGoogleMap.moveCamera(center);
                mGoogleMap.moveCamera(zoom);
                mDrillDown.mAreaRangeFilterState = PQFActivity.RangeFilterState.SET;
            } else {
                // Fits mArea with 24dp padding, then caps zoom at 15 so a very small area, such as
                // a single point, does not zoom in too far.
                int padding = (int) ImageUtils.pxFromDp(24);
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(mArea, padding);
                mSystemIsMovingCamera = true;
                float z1 = mGoogleMap.getCameraPosition().zoom;
                mGoogleMap.moveCamera(cu);
                if(mGoogleMap.getCameraPosition().zoom > 15) {
                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(15.0f);
                    mGoogleMap.moveCamera(zoom);
                }
                mDrillDown.mAreaRangeFilterState = PQFActivity.RangeFilterState.SET;
            }
        }

    }
    @Override
    protected void onAreaChanged() {
        trySetAutoRange();
    }

    @Override
    public void show(int depth, PQFActivity.DrillDownState direction, PQFActivity.DrillDown from) {
        super.show(depth, direction, from);
        // Auto-range is enabled only when navigating down or sideways with a non-empty drill-down
        // stack; any other direction keeps the current camera.
        mShouldDoAutoRange = (direction == PQFActivity.DrillDownState.DOWN || direction == PQFActivity.DrillDownState.SIDEWAYS) && PQFActivity.getInstance().mDrillDownStack.size() > 0;
        trySetAutoRange();
    }


    @Override
    protected PQFActivity.ViewControllerType getType() {
        return PQFActivity.ViewControllerType.PLACES;
    }

    @Override
    public Padding needsPadding() {
        return Padding.NONE;
    }

    @Override
    protected Object getState() {
        return null;
    }

    @Override
    protected void setState(Object state) {

    }


    @Override
    protected void onSubMenuChanged() {
    }

    @Override protected boolean hasCategoryFilter() { return true; }
    @Override protected boolean hasFilterLayout() { return true; }

    @Override
    protected int getTitle() {
        return com.syvotia.android.client.R.string.title_places;
    }
    @Override
    protected Integer getExplicitFilterButton() { return com.syvotia.android.client.R.drawable.explicit_filter_all_places_button; }

    /**
     * Groups clusters by exact coordinates. Within a group a cluster whose category matches one
     * already kept is dropped, and new categories go to the front. For categories A, B, A at one
     * point the group becomes [B, A]: B gets index 0 and A index 1. Groups come out in HashMap
     * order.
     */
    public void addMarkers(JSONArray clusters) throws JSONException {
        HashMap<LatLng, ArrayList<JSONObject>> alreadyExisting = new HashMap<>();

        for(int i = 0; i < clusters.length(); i++) {
            JSONObject current = clusters.getJSONObject(i);
            JSONObject loc = current.getJSONObject("location");
            // optDouble yields NaN when the value is missing
            LatLng latLng = new LatLng(loc.optDouble("latitude"), loc.optDouble("longitude"));

            if(alreadyExisting.containsKey(latLng)) {
                ArrayList<JSONObject> val = alreadyExisting.get(latLng);
                int categoryMatch = val.size() - 1;
                // Scans the group from its end; reaching -1 means no kept cluster has this
                // category.
                while(categoryMatch >= 0 && !DarcyUtils.optString(current, "category").equals(DarcyUtils.optString(val.get(categoryMatch), "category"))) {
                    categoryMatch--;
                }
                // We have not found such a category
                if(categoryMatch == -1) {
                    val.add(0, current);
                }
            } else {
                ArrayList<JSONObject> array = new ArrayList<>();
                array.add(0, current);
                alreadyExisting.put(latLng, array);
            }
        }

        for(ArrayList<JSONObject> arrary : alreadyExisting.values()) {
            for(int j = 0; j < arrary.size(); j++) {
                // The index j sets both the screen offset and the stacking order of the marker.
                addMarker(arrary.get(j), j);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        getActivity();
        // The root is a map layout held statically by the activity; the map itself arrives
        // asynchronously in onMapReady.
        mRootView = PQFActivity.mPlacesView;
        mMapView = (MapView) mRootView.findViewById(com.syvotia.android.client.R.id.map);
        mMapView.getMapAsync(this);
        return mRootView;
    }

    /**
     * Returns null and adds nothing when the category string is not a known ZynappStyle.Category
     * constant. The marker keeps the whole cluster JSON in its snippet for the click handlers,
     * uses z-index -index so index 0 is drawn on top, and is draggable so a drag start can act as
     * a long click.
     */
    private Marker addMarker(JSONObject clusterObj, int index) throws JSONException {
        JSONObject loc = clusterObj.getJSONObject("location");
        MarkerOptions marker = new MarkerOptions().position(getOffsetPos(loc.optDouble("latitude"), loc.optDouble("longitude"), index));
        ZynappStyle.Category category;
        try {
            category = ZynappStyle.Category.valueOf(DarcyUtils.optString(clusterObj, "category"));
        } catch (IllegalArgumentException e) {
            return null;
        }
        int count = clusterObj.optInt("count");
        final String digest = DarcyUtils.optString(clusterObj, "imageDigest");
        // Download the file
        if(digest != null && !digest.equals("") && mBitmaps.get(digest) == null) {
            String url = DarcyUtils.optString(clusterObj, "imageURL");
            OS.i().getBitmap(digest, url, new Presley.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response, boolean isCache) {
                    if(response == null) {
                        return;
                    }
                    mBitmaps.put(digest, response);
                }
            }, null, OS.BitmapType.PlacesType, true);
        }
        // No digest means a null bitmap, which makes getCircularImage fall back to the category
        // artwork.
        BitmapDescriptor bitmap = (getCircularImage(digest == null ? null : (Bitmap)mBitmaps.get(digest), count, category));
        marker.icon(bitmap);
        Marker ret = mGoogleMap.addMarker(marker);
        ret.setSnippet(clusterObj.toString());
        ret.setZIndex(-index);
        ret.setDraggable(true);

        return ret;
    }

    /*
        If bitmap is null we will use the Category
     */
    private BitmapDescriptor getCircularImage(Bitmap bitmap, int count, ZynappStyle.Category category) {

        // Radius is 20 + 5·sqrt(ln count) dp, so it grows slowly: count 1 gives 20dp and count 100
        // gives about 30.7dp. The shorter side of the image is scaled to the diameter from the
        // top-left, so any overflow on the longer side is cut off.
        Bitmap bmp = bitmap;
        if(bitmap == null) {
            bmp = ZynappStyle.getCategoryBitmap(category, count > 1);
        }
        // Radius grows slowly with the cluster size
        float radius = ImageUtils.pxFromDp(20 + ((float) Math.sqrt(Math.log(count)))*5);
        Bitmap output = Bitmap.createBitmap((int)(radius * 2),
                (int)(radius * 2), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Canvas iconCanvas = new Canvas(output);

        int x = Math.min(bmp.getWidth(), bmp.getHeight());
        float scale = 2 * radius / x;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        iconCanvas.drawBitmap(bmp, matrix, paint);
        paint.setTypeface(ZynappStyle.FontRegular());
        paint.setColor(Color.WHITE);
        paint.setTextSize(ImageUtils.pxFromDp(11));
        paint.setTextAlign(Paint.Align.CENTER);

        float size = paint.getFontMetrics().bottom - paint.getFontMetrics().top;

        // The count is drawn only for real clusters, centred horizontally with its baseline at 80%
        // of the diameter.
        if(count > 1) {
            iconCanvas.drawText(String.valueOf(count), radius, 2 * radius * 0.8f, paint);
        }


        // Masked to a circle with a 4dp ring: white around category artwork, the category's colour
        // around downloaded images.
        Bitmap circularBitmap = ImageUtils.addCircularStroke(
                ImageUtils.getCircularBitmap(output), ImageUtils.pxFromDp(4), bitmap == null ? Color.WHITE : ZynappStyle.mColorsArray[category.ordinal()], 51);
        BitmapDescriptor ret = BitmapDescriptorFactory.fromBitmap(circularBitmap);

        output.recycle();


        return ret;
    }

    /**
     * Requests clusters for the visible region, sending the southwest corner, the latitude and
     * longitude spans (bounds from 55 to 60 give a span of 5), the current filter, the map size in
     * pixels and RADIUS in pixels. Does nothing before the map is ready.
     */
    public void loadClusters() {
        if(mGoogleMap == null) {
            return;
        }
        new QueryGeoClustersRequest(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mOutstandingRequests--;
                try {
                    JSONArray cluster = response.getJSONArray("dentClusters");
                    Log.d("DIDI", String.format("mCluster count is %d", cluster.length()));
                    // The whole map is cleared before the new clusters are added, so markers from
                    // the previous region do not stay.
                    mGoogleMap.clear();
                    addMarkers(cluster);
                } catch(JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mOutstandingRequests--;
            }
        }, new String[] {String.valueOf(getLatLngBounds().southwest.latitude), String.valueOf(getLatLngBounds().southwest.longitude),
                String.valueOf(getLatLngBounds().northeast.latitude - getLatLngBounds().southwest.latitude), String.valueOf(getLatLngBounds().northeast.longitude - getLatLngBounds().southwest.longitude),
                filterHandler.queryFilter().toString(), String.valueOf(mMapView.getWidth()), String.valueOf(mMapView.getHeight()), String.valueOf((int) ImageUtils.pxFromDp(RADIUS))}).addToQueue();
        mOutstandingRequests++;
    }

    @Override
    protected PQFActivity.LoadingState getLoading() {
        return mOutstandingRequests > 0 ? PQFActivity.LoadingState.LOADING_IN_BACKGROUND : PQFActivity.LoadingState.LOADED;
    }

    /**
     * Valid only after onMapReady has set mGoogleMap.
     */
    LatLngBounds getLatLngBounds() {
        return mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
    }

    @Override
    public void onFilterChanged() {
        loadData();
    }

    /**
     * Starts at the fixed default view with the flag raised. Every later camera change reloads
     * clusters, and one that was not flagged marks the range as chosen by the user.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        CameraUpdate center =
                CameraUpdateFactory.newLatLng(new LatLng(60.9820811, 13.8004323));
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(4.0f);

        mSystemIsMovingCamera = true;
        mGoogleMap.moveCamera(center);
        mGoogleMap.moveCamera(zoom);
        mGoogleMap
                .setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition position) {
                        if (!mSystemIsMovingCamera) {
                            mDrillDown.mAreaRangeFilterState = PQFActivity.RangeFilterState.USER;
                        }
                        mSystemIsMovingCamera = false;
                        loadClusters();
                    }
                });

        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                onDrillDownClick(getDrillDownFilter(marker));
                Mixpanel.trackFilter(getContext(), "cluster", false, "places");
                // Returning true consumes the click, so the map's default marker behaviour does
                // not run.
                return true;
            }
        });

        mGoogleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                // Drag start stands in for a long click, opening the long-click drill-down for
                // this cluster.
                onDrillDownLongClick(getDrillDownFilter(marker), PlacesViewController.this);
                Mixpanel.trackFilter(getContext(), "cluster", true, "places");
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {

            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }
        });
        trySetAutoRange();
    }

    /**
     * While the activity is paused no request is sent; mDirty is set instead.
     */
    public void loadData() {
        getActivity();
        if (PQFActivity.mPaused) {
            mDirty = true;
        } else {
            loadClusters();
        }
    }

     @Override
    public void fetchData() {
        loadData();
    }

    /**
     * Builds an inArea filter from the visible region, using the same corner and span values that
     * loadClusters sends. Returns null if building the JSON fails.
     */
    @Override
    public JSONObject[] getExplicitFilter() {
        try {
            JSONObject minusFilter = new JSONObject();
            minusFilter.put("operation", "inArea");
            minusFilter.put("minLatitude", getLatLngBounds().southwest.latitude);
            minusFilter.put("minLongitude", getLatLngBounds().southwest.longitude);
            minusFilter.put("latitudeSpan", getLatLngBounds().northeast.latitude - getLatLngBounds().southwest.latitude);
            minusFilter.put("longitudeSpan", getLatLngBounds().northeast.longitude - getLatLngBounds().southwest.longitude);
            return new JSONObject[]{minusFilter};
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * One step is the geographic distance between the screen origin and a point RADIUS dp right
     * and down. Screen y grows downward, so each index moves the marker up and to the left by
     * RADIUS dp at the current zoom; index 0 stays in place.
     */
    private LatLng getOffsetPos(double latitude, double longitude, int index) {
        LatLng p1 = mGoogleMap.getProjection().fromScreenLocation(new Point(0, 0));
        LatLng p2 = mGoogleMap.getProjection().fromScreenLocation(
                new Point((int) ImageUtils.pxFromDp(RADIUS), (int) ImageUtils.pxFromDp(RADIUS)));

        return new LatLng(latitude + index * (p1.latitude - p2.latitude), longitude + index
                * (p1.longitude - p2.longitude));
    }

    /**
     * Reads the cluster JSON stored in the snippet. The single array element is null when the
     * cluster has no filter object; the method returns null if the snippet cannot be parsed.
     */
    public JSONObject[] getDrillDownFilter(Marker marker) {
        try {
            JSONObject clusterJSON = new JSONObject(marker.getSnippet());
            return new JSONObject[]{clusterJSON.optJSONObject("filter")};
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
