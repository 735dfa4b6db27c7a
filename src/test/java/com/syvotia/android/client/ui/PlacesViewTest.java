package com.syvotia.android.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.gms.maps.MapView;
import com.syvotia.android.client.dent.LocationDent;
import com.syvotia.android.client.foregroundprovider.DarcyHttpPostCaller;
import com.syvotia.android.client.sync.LocationSyncer;
import com.syvotia.android.client.ui.places.PlacesViewController2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
public class PlacesViewTest {

    /**
     * With the feed filtered to Events, the Places view (PlacesViewController2 on its MapView) has the queryarea
     * bounds of the located items for the filter, which its camera fits to. Robolectric gives no GoogleMap (onMapReady never comes), so the
     * querygeoclusters markers that follow camera changes, and drill-downs started on the map (which snapshot it), can't
     * be reached here.
     */
    @Test
    public void placesFetchTheAreaOfLocatedItems() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            SignedIn user = new SignedIn("places@example.com");
            darcy.setPlan(user.token, "premium");       // the Events category is premium-only
            PQFActivity app = user.launch();
            Location here = new Location("fused");
            here.setLatitude(59.3293);
            here.setLongitude(18.0686);
            here.setAccuracy(10);
            here.setTime(System.currentTimeMillis() - 600_000L);
            LocationDent dent = new LocationDent(app, LocationSyncer.class.getCanonicalName(), here);
            assertTrue(new DarcyHttpPostCaller(SignedIn.DARCY + "/dent").post(dent.toJson(app, null), app, null).contains("ok"));

            // filter on the feed, then the Places tab: a drill-down on Places itself needs a map snapshot
            app.switchViewController(PQFActivity.ViewControllerType.FEED, false);
            CategoryFilterViewTest.tapCategory(ZynappStyle.Category.event);
            SignedIn.idleUntil(1, () -> false);
            app.switchViewController(PQFActivity.ViewControllerType.PLACES, false);
            assertTrue(PQFActivity.getCurrentViewController() instanceof PlacesViewController2);
            assertTrue(SignedIn.find(app.findViewById(com.syvotia.android.client.R.id.main_view_container), MapView.class).isShown());
            assertTrue("no area", SignedIn.idleUntil(20, () -> PQFViewController.isAreaValid()));
            assertEquals(59.3293, PQFViewController.mArea.getCenter().latitude, 1e-3);
            assertEquals(18.0686, PQFViewController.mArea.getCenter().longitude, 1e-3);
        } finally {
            darcy.stop();
        }
    }
}
