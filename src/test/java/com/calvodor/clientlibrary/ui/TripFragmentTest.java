/*
 * Robolectric tests of the trip screen: the status line, flag icons and price shown for cached
 * trips, the refresh menu that brings the vehicle's position, and the way back to the list. Also
 * car tracking, which follows GPS pushes and keeps its markers across a recreated activity. Most
 * tests start from an empty customer list and an emptied trip cache, then open each trip through
 * the activity's fragment-interaction URI; the refresh test uses the shared test data so the
 * server knows a trip and its vehicle.
 */
package com.calvodor.clientlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.calvodor.clientlibrary.MemoryCache;
import com.calvodor.clientlibrary.R;
import com.calvodor.clientlibrary.data.Trip;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.obvorio.client.Host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TripFragmentTest {
    private Host host;

    @After
    public void stopServer() {
        host.server.stop();
    }

    /**
     * Builds a trip with fixed addresses and leaves every other field at the Trip default, so each
     * status case sets only the times it needs.
     */
    private static Trip trip(long tripId, int status) {
        Trip t = new Trip();
        t.setTripId(tripId);
        t.setTripStatusId(status);
        t.setPickUpAddress("12 Elm St");
        t.setDropOffAddress("1 Main St");
        return t;
    }

    /**
     * Opens the trip screen for each trip in turn, as the list does, and returns what it shows.
     */
    private View open(Trip t) {
        // The trip goes into the cache first because the URI carries only its id.
        MemoryCache.upsertTrip(host.activity(), t);
        host.activity().onFragmentInteraction(new Uri.Builder().scheme("fragment").path(TripFragment.class.getName())
                .appendQueryParameter("tripId", String.valueOf(t.getTripId())).build());
        host.settle();
        return host.activity().getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static String infoBar(View screen) {
        return ((TextView) screen.findViewById(R.id.tvInfoBar)).getText().toString();
    }

    private void startWithoutServerTrips() throws Exception {
        host = new Host("{\"customers\": []}");
        host.start();
        MemoryCache.updateAllTrips(new ArrayList<Trip>());
    }

    @Test
    public void statusLineFollowsTheTrip() throws Exception {
        startWithoutServerTrips();
        assertEquals("Dispatching vehicle...", infoBar(open(trip(1, 1))));

        Trip arriving = trip(2, 2);
        // A pick-up 9 minutes 30 seconds away (570000 ms) is shown as 10 minutes.
        arriving.setScheduledPickUpDateTime(System.currentTimeMillis() + 9 * 60000 + 30000);
        assertEquals("Arriving in 10 minutes...", infoBar(open(arriving)));

        Trip waiting = trip(3, 2);
        // The times are just ordered past values: an arrival alone reads as waiting, arrival plus
        // pick-up as driving, and pick-up plus drop-off as completed.
        waiting.setArrivalDateTime(1000);
        assertEquals("Waiting for passenger...", infoBar(open(waiting)));

        Trip riding = trip(4, 2);
        riding.setArrivalDateTime(1000);
        riding.setPickUpDateTime(2000);
        assertEquals("Driving to drop off location...", infoBar(open(riding)));

        Trip done = trip(5, 2);
        done.setPickUpDateTime(2000);
        done.setDropOffDateTime(3000);
        assertEquals("Completed", infoBar(open(done)));

        assertEquals("Cancelled", infoBar(open(trip(6, 5))));
        assertEquals("No vehicles available", infoBar(open(trip(7, 6))));
        assertEquals("Unknown", infoBar(open(trip(8, 4))));
    }

    @Test
    public void flagIconsAndPriceFollowTheTrip() throws Exception {
        startWithoutServerTrips();
        Trip flagged = trip(1, 1);
        // Flags 2|16 = 18: the value 2 shows the large-vehicle icon and 16 the pets icon, while
        // the extra-large and handicap icons stay hidden.
        flagged.setSpecialFlags(2 | 16);
        View screen = open(flagged);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivLargeVehicle).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ivExtraLargeVehicle).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivPets).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ivHandicap).getVisibility());
        // no fare yet: the spinner stands in for the price
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pbPrice).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tvPrice).getVisibility());

        Trip priced = trip(2, 2);
        // Once a fare is set the spinner goes and the price has two decimals, so 20 shows as
        // $20.00.
        priced.setDispatcherFare(20);
        screen = open(priced);
        assertEquals(View.GONE, screen.findViewById(R.id.pbPrice).getVisibility());
        assertEquals("$20.00", ((TextView) screen.findViewById(R.id.tvPrice)).getText().toString());
    }

    @Test
    public void refreshBringsTheCarAndBackShowsTheList() throws Exception {
        host = new Host(WelcomeFragmentTest.testData());
        host.start();
        host.waitSeconds(15);
        // Opens a trip row; the car-location button stays disabled until a vehicle position has
        // arrived.
        host.find("rlTripItem", 1).performClick();
        host.settle();
        assertFalse(host.find("ibCarLocation", 1).isEnabled());

        // Refresh makes the server queue a DRIVERGPS push carrying the vehicle position from the
        // test data. A second later the car button is enabled and the marker stands at latitude
        // 39.42.
        host.menu("mnuTripRefresh");
        host.waitSeconds(1);
        assertTrue(host.find("ibCarLocation", 1).isEnabled());
        Object trip = host.activity().getSupportFragmentManager().findFragmentById(R.id.container);
        Marker car = ReflectionHelpers.getField(trip, "carMarker");
        assertEquals(39.42, car.getPosition().latitude, 1e-9);

        host.back();
        assertTrue(host.activity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof AllTripsFragment);
        assertEquals(host.activity().getString(R.string.app_name), host.activity().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void carTrackingFollowsTheCarAndARotatedScreenKeepsItsMarkers() throws Exception {
        startWithoutServerTrips();
        Trip t = trip(1, 2);
        t.setVehicleGpsLatitude(40.2);
        t.setVehicleGpsLongitude(-73.2);
        open(t);
        host.find("ibCarLocation", 1).performClick();
        // Built by hand with the same keys as the server's DRIVERGPS push, all values as strings,
        // for trip 1 at latitude 40.3.
        Map<String, String> gps = new HashMap<>();
        gps.put("messageType", "DRIVERGPS");
        gps.put("tripId", "1");
        gps.put("latitude", "40.3");
        gps.put("longitude", "-73.3");
        gps.put("accuracy", "10");
        gps.put("gpsTime", "1");
        gps.put("carNumber", "5");
        host.push(gps);
        MapView mapView = (MapView) host.activity().findViewById(R.id.mapView);
        // The camera now targets the pushed 40.3 rather than the trip's 40.2; the stub map moves
        // at once, so no wait is needed.
        CameraPosition camera = ReflectionHelpers.getField(mapView.getMap(), "cameraPosition");
        assertEquals(40.3, camera.target.latitude, 1e-9);

        ((ActivityController<?>) ReflectionHelpers.getField(host, "controller")).recreate();
        host.settle();
        mapView = (MapView) host.activity().findViewById(R.id.mapView);
        List<Marker> markers = ReflectionHelpers.getField(mapView.getMap(), "markers");
        // Each MapView makes its own GoogleMap, so these 3 markers were all added after the
        // rotation.
        assertEquals(3, markers.size());
    }
}
