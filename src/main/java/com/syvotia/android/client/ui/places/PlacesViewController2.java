/*
 * Shows place clusters as markers on a map view and turns taps and long presses on those markers
 * into drill-down filters. Every camera change, whether from the user or from code, calls
 * loadClusters. loadClusters sends the visible bounds, the query filter, the map size in pixels
 * and a radius to the cluster request. Only the reply to the newest request clears the map and
 * redraws it. addMarkers groups clusters that share a location, and addMarker offsets each member
 * of a group and draws a round icon sized by its count. mSystemIsMovingCamera tells code-driven
 * camera moves apart from user moves, so the area range state becomes USER only after a user
 * gesture.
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
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.SearchListener;
import com.syvotia.android.client.ui.ZynappStyle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesViewController2 extends PQFViewController implements OnMapReadyCallback, SearchListener {
    public MapView mMapView;
    public GoogleMap mGoogleMap;

    /**
     * Set by show and read only by trySetAutoRange; it decides whether the camera may be fitted to
     * the drill-down area at all.
     */
    private boolean mShouldDoAutoRange;

    /**
     * Counts cluster requests that are queued but have not yet answered or failed; getLoading
     * reports background loading while it is above zero.
     */
    private int mOutstandingRequests = 0;
    /**
     * Sequence number of the latest cluster request. Responses to older requests are ignored.
     */
    private int mClusterRequestSeq = 0;
    /**
     * Raised just before the code moves the camera and cleared by the camera-change listener, so
     * that listener can tell a code move from a user move.
     */
    boolean mSystemIsMovingCamera;
    /**
     * Callers waiting for the one pending map snapshot; a non-empty list means a snapshot is
     * already in flight.
     */
    private ArrayList<GoogleMap.SnapshotReadyCallback> mSnapshotCallbacks
            = new ArrayList<GoogleMap.SnapshotReadyCallback>();
    // Cache of downloaded place images, keyed by image digest
    LruCache<String, Bitmap> mBitmaps = new LruCache<String, Bitmap>(100);
    /**
     * Spacing in dp, used for the marker offset and sent to the server as a pixel radius;
     * getCircularImage declares its own local with the same name.
     */
    public static final int RADIUS = 25;
    /**
     * Records that loadData skipped a request because the activity was paused.
     */
    boolean mDirty = false;

    /**
     * Shares one map snapshot among all callers. The first caller starts the snapshot, and later
     * callers queue behind it. When the bitmap arrives, each queued callback gets that same bitmap
     * in arrival order. Requires mGoogleMap to be set.
     */
    public void getSnapshot(GoogleMap.SnapshotReadyCallback response) {
        if(mSnapshotCallbacks.size() == 0) {
            mSnapshotCallbacks.add(response);
            mGoogleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    // Removing each callback only after calling it keeps the list non-empty during
                    // delivery. A callback that calls getSnapshot again is therefore queued and
                    // served by this same loop, with this bitmap.
                    while(mSnapshotCallbacks.size() > 0) {
                        mSnapshotCallbacks.get(0).onSnapshotReady(bitmap);
                        mSnapshotCallbacks.remove(0);
                    }
                }
            });
        } else
            mSnapshotCallbacks.add(response);
    }

    @Override
    public String getContentDisplayValue() { return null; }

    @Override
    public String getContentProperty(String property) { return null; }

    @Override
    public void getContentBitmap(final Response.Listener<Bitmap> listener) {
        getSnapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap renderedView) {
                float menuHeight = PQFActivity.getInstance().mMainViewTopPadding;
                // Example: with a 200 px menu, an 1800 px tall and 1080 px wide root, the visible
                // centre is (200+1800)/2 = 1000 and the square's top is 1000-540 = 460, so the
                // snapshot is drawn 460 px higher.
                float visibleMapCenter = (menuHeight + mRootView.getHeight()) * 0.5f;
                float visibleMapTop = visibleMapCenter - (mRootView.getWidth() * 0.5f);

                Bitmap output = Bitmap.createBitmap(renderedView.getWidth(), renderedView.getWidth(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);

                final Paint paint = new Paint();
                paint.setAntiAlias(true);

                // Starts fully transparent so everything outside the circle stays transparent.
                canvas.drawARGB(0, 0, 0, 0);

                paint.setColor(Color.BLACK);
                canvas.drawCircle(output.getWidth() / 2,
                        output.getHeight() / 2,
                        output.getWidth() / 2,
                        paint);

                // SRC_IN keeps snapshot pixels only where the black circle was drawn, which
                // produces the round crop.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(renderedView, 0, -visibleMapTop, paint);

                listener.onResponse(output);
            }
        });
    }

    /**
     * Fits the camera to the drill-down area only when auto range is wanted, the range state is
     * still WAITING and the area is valid. It then sets the state to SET, so later calls do
     * nothing. It is called from show, onAreaChanged and onMapReady, because the map and the area
     * can become ready in either order.
     */
    void trySetAutoRange() {
        if (mGoogleMap == null)
            return;
        if (mShouldDoAutoRange
                && (mDrillDown.mAreaRangeFilterState == PQFActivity.RangeFilterState.WAITING)
                && isAreaValid()) {
            // An area centred exactly at latitude 0 and longitude 0 gets the same fixed centre and
            // zoom 4 as onMapReady, instead of bounds fitting.
            if (mArea.getCenter().latitude == 0 && mArea.getCenter().longitude == 0) {
                CameraUpdate center = CameraUpdateFactory.newLatLng(
                        new LatLng(60.9820811,
                                13.8004323));
                CameraUpdate filterzoom = CameraUpdateFactory.zoomTo(4.0f);
                mSystemIsMovingCamera = true;
                mGoogleMap.moveCamera(center);
                mGoogleMap.moveCamera(filterzoom);
                mDrillDown.mAreaRangeFilterState = PQFActivity.RangeFilterState.SET;
            } else {
                int padding = (int) ImageUtils.pxFromDp(24.0f);// offset from edges of the map in pixels
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(mArea, padding);
                mSystemIsMovingCamera = true;

                float currentZoom = mGoogleMap.getCameraPosition().zoom;

                mGoogleMap.moveCamera(cu);
                // Caps the zoom at 15 so that a very small area does not zoom in further than
                // that.
                if (mGoogleMap.getCameraPosition().zoom > 15) {
                    CameraUpdate filterzoom = CameraUpdateFactory.zoomTo(15.0f);
                    mGoogleMap.moveCamera(filterzoom);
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
    public void show(int containerId,
                     PQFActivity.DrillDownState transition,
                     PQFActivity.DrillDown destinationDrillDown) {
        super.show(containerId, transition, destinationDrillDown);
        // Only transitions that go down or sideways, with something on the drill-down stack, fit
        // the camera; other transitions keep the current view.
        mShouldDoAutoRange = ((transition == PQFActivity.DrillDownState.DOWN
                || transition == PQFActivity.DrillDownState.SIDEWAYS)
                && PQFActivity.getInstance().mDrillDownStack.size() > 0);
        trySetAutoRange();
    }

    @Override
    protected PQFActivity.ViewControllerType getType() {
        return PQFActivity.ViewControllerType.PLACES;
    }

    @Override
    public PQFViewController.Padding needsPadding() {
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

    @Override
    protected boolean hasCategoryFilter() { return true; }

    @Override
    protected boolean hasFilterLayout() { return true; }

    @Override
    protected int getTitle() {
        return R.string.title_places;
    }

    @Override
    protected Integer getExplicitFilterButton() {
        return R.drawable.explicit_filter_all_places_button;
    }

    // Groups clusters by location, keeping one cluster per category at each location
    public void addMarkers(JSONArray dentClusters) throws JSONException {
        // LatLng equality compares the exact doubles, so clusters are grouped only when both
        // coordinates match exactly.
        HashMap<LatLng, ArrayList<JSONObject>> markersMap = new HashMap<LatLng, ArrayList<JSONObject>>();
        for (int i = 0; i < dentClusters.length(); i++) {
            JSONObject mCluster = dentClusters.getJSONObject(i);
            JSONObject cluster = mCluster.getJSONObject("location");
            LatLng currentLocation = new LatLng(cluster.optDouble("latitude"), cluster.optDouble("longitude"));
            if(markersMap.containsKey(currentLocation)){

                ArrayList<JSONObject> existingMarkers =  markersMap.get(currentLocation);
                int k ;
                // The loop ends with k at -1 only when no cluster already at this location has the
                // same category; otherwise the new cluster is dropped.
                for(k =  existingMarkers.size() - 1; k >= 0; k--){
                    String category = DarcyUtils.optString(mCluster, "category");
                    String existingCategory = DarcyUtils.optString(existingMarkers.get(k),"category");
                    if(category.equals(existingCategory))
                        break;

                }
                if(k== -1) {
                    // New categories go to the front. Example: clusters A (category X), B (Y) and
                    // C (X) at one point give the list [B, A].
                    markersMap.get(currentLocation).add(0, mCluster);
                }

            }
            else{
                ArrayList<JSONObject> newMarkers = new ArrayList<JSONObject>();
                newMarkers.add(0, mCluster);
                markersMap.put(currentLocation, newMarkers);
            }
        }
        Collection<ArrayList<JSONObject>> dentValues = markersMap.values();

        for(ArrayList<JSONObject> dentList : dentValues){

            // The list index becomes both the position offset and the negative z-index, so index 0
            // sits unshifted and on top.
            for (int i = 0; i < dentList.size(); i++) {
               addMarker(dentList.get(i),i);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        getActivity();
        // Uses the places view held by the activity instead of inflating one; the map loads
        // asynchronously and calls onMapReady later.
        mRootView = PQFActivity.mPlacesView;
        mMapView = (MapView) mRootView.findViewById(R.id.map);
        mMapView.getMapAsync(this);
        return mRootView;
    }

    /**
     * Builds one marker for a cluster at its location shifted by i steps. The whole cluster JSON
     * is stored as the snippet, so getDrillDownFilter can later read its "filter" object. It
     * returns null when the category does not match a Category constant.
     */
    private Marker addMarker(JSONObject mCluster,int i) throws JSONException {
        Marker marker;
        MarkerOptions markerOption;
        JSONObject cluster = mCluster.getJSONObject("location");
        markerOption = new MarkerOptions().position(getOffsetPos(cluster.optDouble("latitude"), cluster.optDouble("longitude"),i) );
        // A category string that is not an enum constant name gets no marker.
        ZynappStyle.Category category;
        try {
            category = ZynappStyle.Category.valueOf((DarcyUtils.optString(mCluster, "category")));
        } catch (IllegalArgumentException e) {
            return null;
        }
        int weight = mCluster.optInt("count");
        final String digest = DarcyUtils.optString(mCluster, "imageDigest");
        // An image that is not cached yet only starts a download into the cache, and this marker
        // is drawn with the category bitmap. The image shows up when a later load redraws the
        // markers.
        if(digest != null && !digest.equals("") && mBitmaps.get(digest) == null) {
            String url = DarcyUtils.optString(mCluster, "imageURL");
            OS.i().getBitmap(digest, url,new Presley.Listener<Bitmap>(){
                @Override
                public void onResponse(Bitmap response, boolean cached) {
                    if(response == null)
                        return;
                    mBitmaps.put(digest, response);
                }
            },
            null, OS.BitmapType.PlacesType, true);
        }
        markerOption.icon(getCircularImage((digest == null)?null:mBitmaps.get(digest),(weight),category));
        marker = mGoogleMap.addMarker(markerOption);
        marker.setSnippet(mCluster.toString());
        //to prioritise the markers
        marker.setZIndex(-i);
        // A draggable marker reports a long press through onMarkerDragStart, which the map
        // listener uses as the long-click action.
        marker.setDraggable(true);
        return marker;
    }

    /**
     * Draws the image, or the category bitmap when there is none, scaled to fill a square, and
     * writes the count when it is above one. It then crops the square to a circle and adds a 4 dp
     * stroke: category colour for a real image, white for the fallback.
     */
    private BitmapDescriptor getCircularImage(Bitmap mBitmap,int weight, ZynappStyle.Category category) {
        boolean hasImage = mBitmap != null;
        if(mBitmap == null){
            mBitmap = ZynappStyle.getCategoryBitmap(category, (weight > 1));
        }
        // Size grows slowly with the count. Weight 1 gives ln 1 = 0, so a 20 dp radius. Weight 100
        // gives sqrt(ln 100) ≈ 2.15, so about 30.7 dp.
        float RADIUS = ImageUtils.pxFromDp(20f + (5 * (float) Math.sqrt(Math.log(weight))));
        Bitmap bmp = Bitmap.createBitmap((int) (RADIUS * 2), (int) (RADIUS * 2), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(bmp);
        // Scaling by the shorter side makes the bitmap cover the whole square. Example: a 200x300
        // image into a 60 px square scales by 0.3 to 60x90, and the circular crop cuts off the
        // overflow.
        float scale = (float) (2 * RADIUS) / ((float) Math.min(mBitmap.getWidth(), mBitmap.getHeight()));
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        canvas.drawBitmap(mBitmap, m, paint);
        paint.setTypeface(ZynappStyle.FontRegular());
        paint.setColor(Color.WHITE);
        paint.setTextSize(ImageUtils.pxFromDp(11));
        paint.setTextAlign(Paint.Align.CENTER);
        int textHeight = (int)(paint.getFontMetrics().bottom - paint.getFontMetrics().top);

        if (weight > 1) {
            // The count is centred horizontally, with its baseline at 80% of the icon height.
            canvas.drawText(String.valueOf(weight), RADIUS, 2 * RADIUS * 0.8f, paint);
        }
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(
                ImageUtils.addCircularStroke(
                        ImageUtils.getCircularBitmap(bmp),
                        ImageUtils.pxFromDp(4),
                        hasImage
                            ? ZynappStyle.mColorsArray[category.ordinal()]
                            : Color.WHITE,
                        0x33
                ));
        bmp.recycle();
        return descriptor;
    }

    /**
     * Sends the visible region as its south-west corner plus the latitude and longitude spans,
     * then the query filter, the map size and RADIUS in pixels. This order must match the path
     * segments built in QueryGeoClustersRequest.getUri.
     */
    public void loadClusters() {
        if(mGoogleMap == null)
            return;
        // Each call takes a new sequence number. The reply handler compares it with the field, so
        // a slower reply for an earlier camera position cannot replace the markers of the current
        // one.
        final int requestSeq = ++mClusterRequestSeq;
        new QueryGeoClustersRequest(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The counter drops for every reply, stale or not, so the loading state
                        // clears once all sent requests are done.
                        mOutstandingRequests--;
                        if (requestSeq != mClusterRequestSeq)
                            return;
                        try {
                            JSONArray dentClusters = response.getJSONArray("dentClusters");
                            Log.d("DIDI", String.format("mCluster count is %d", dentClusters.length()));
                            // Each response to the latest request replaces every marker on the map.
                            mGoogleMap.clear();
                            addMarkers(dentClusters);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mOutstandingRequests--;
                    }
                },new String[]{
                String.valueOf(getLatLngBounds().southwest.latitude),
                String.valueOf(getLatLngBounds().southwest.longitude),
                String.valueOf(getLatLngBounds().northeast.latitude - getLatLngBounds().southwest.latitude ),
                String.valueOf(getLatLngBounds().northeast.longitude - getLatLngBounds().southwest.longitude),
                filterHandler.queryFilter().toString(),
                String.valueOf(mMapView.getWidth()),
                String.valueOf(mMapView.getHeight()),
                String.valueOf((int)ImageUtils.pxFromDp(RADIUS))}).
        addToQueue();
        mOutstandingRequests++;
    }

    @Override
    protected PQFActivity.LoadingState getLoading() {
        return (mOutstandingRequests > 0)
                ? PQFActivity.LoadingState.LOADING_IN_BACKGROUND
                : PQFActivity.LoadingState.LOADED;
    }

    LatLngBounds getLatLngBounds(){
        // The visible region at the current camera; requires the map to be ready.
        return mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
    }

    @Override
    public void onFilterChanged() {
        // Goes through loadData so a filter change made while the activity is paused only marks
        // the view dirty.
        loadData();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        {
            CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(60.9820811, 13.8004323));
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(4.0f);
            mSystemIsMovingCamera = true;
            mGoogleMap.moveCamera(center);
            mGoogleMap.moveCamera(zoom);
        }
        mGoogleMap.setOnCameraChangeListener( new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // A change that code did not flag counts as a user move. The resulting USER state
                // stops trySetAutoRange from moving the camera again. Every change reloads
                // clusters.
                if(!mSystemIsMovingCamera)
                    mDrillDown.mAreaRangeFilterState = PQFActivity.RangeFilterState.USER;
                mSystemIsMovingCamera = false;
                loadClusters();
            }
        });
        mGoogleMap.setOnMarkerClickListener(new  GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                onDrillDownClick(getDrillDownFilter(marker));
                Mixpanel.trackFilter(getContext(),"cluster",false,"places");
                // Returning true consumes the tap, so the map does not run its default marker
                // behaviour of centring and showing an info window.
                return true;
            }
        });
        mGoogleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                // The start of a drag serves as the long press, passing the cluster's filter to
                // the long-click drill-down.
                onDrillDownLongClick(getDrillDownFilter(marker), PlacesViewController2.this);
                Mixpanel.trackFilter(getContext(),"cluster",true,"places");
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

    public void loadData(){
        getActivity();
        // While the activity is paused, nothing is requested; only mDirty is set.
        if(PQFActivity.mPaused) {
            mDirty = true;
            return;
        }
        loadClusters();
    }

    @Override
    public void fetchData() {
        loadData();
    }

    @Override

    public JSONObject[] getExplicitFilter() {

        // Describes the visible map as an "inArea" filter with its minimum corner and spans, the
        // same shape loadClusters sends; returns null if building the JSON fails.
        try {
            JSONObject filter = new JSONObject();
            filter.put("operation","inArea");
            filter.put("minLatitude",getLatLngBounds().southwest.latitude);
            filter.put("minLongitude",getLatLngBounds().southwest.longitude);
            filter.put("latitudeSpan",getLatLngBounds().northeast.latitude - getLatLngBounds().southwest.latitude);
            filter.put("longitudeSpan", getLatLngBounds().northeast.longitude - getLatLngBounds().southwest.longitude);
            return new JSONObject[]{filter};
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private LatLng getOffsetPos(double latitude, double longitude, int i) {
        // Projects screen points (0,0) and (r,r) to find how many degrees RADIUS dp spans at the
        // current zoom. Screen y grows downward, so each step of i moves the marker one radius
        // north and west, that is up and left. Example: 25 dp at density 2 is 50 px per step.
        Point screenPosition = new Point(0,0);
        LatLng prevMarkerPosition = mGoogleMap.getProjection().fromScreenLocation(screenPosition);
        Point origin = new Point((int)ImageUtils.pxFromDp(RADIUS),(int)ImageUtils.pxFromDp(RADIUS));
        LatLng currentMarkerPosition = mGoogleMap.getProjection().fromScreenLocation(origin);
        double lat = latitude + i*(prevMarkerPosition.latitude - currentMarkerPosition.latitude );
        double lng = longitude + i*(prevMarkerPosition.longitude - currentMarkerPosition.longitude );
        return new LatLng(lat,lng);
    }

    public JSONObject[] getDrillDownFilter(Marker marker) {
        try {
            // Parses the snippet written by addMarker. The array holds null when the cluster has
            // no "filter", and the method returns null when the snippet is not JSON.
            JSONObject jsonObject = new JSONObject(marker.getSnippet());
            return new JSONObject[]{jsonObject.optJSONObject("filter")};
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
