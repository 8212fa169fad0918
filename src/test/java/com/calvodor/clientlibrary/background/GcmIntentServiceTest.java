/*
 * Robolectric tests for push handling. Each test starts a Host with WelcomeFragmentTest's data,
 * waits for it, pushes messages as key/value maps, and then checks the in-memory cache, the SQLite
 * copy and the posted notifications. They cover every message type updating the same trip, the
 * dispatch notification reopening its trip after a restart, and an arrival notification being
 * removed only by a status message for its own trip.
 */
package com.calvodor.clientlibrary.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.calvodor.clientlibrary.DBTripsAdapter;
import com.calvodor.clientlibrary.MemoryCache;
import com.calvodor.clientlibrary.R;
import com.calvodor.clientlibrary.data.Trip;
import com.calvodor.clientlibrary.ui.TripFragment;
import com.calvodor.clientlibrary.ui.WelcomeFragmentTest;
import com.obvorio.client.Host;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    private Host host;

    @Before
    public void openTheList() throws Exception {
        host = new Host(WelcomeFragmentTest.testData());
        host.start();
        host.waitSeconds(15);
    }

    @After
    public void stopServer() {
        host.server.stop();
    }

    /**
     * Arguments alternate key and value, e.g. push("tripId", "11") gives the map {tripId=11}; an
     * odd count throws ArrayIndexOutOfBoundsException reading the missing value.
     */
    private void push(String... keysAndValues) {
        Map<String, String> message = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        host.push(message);
    }

    private Trip stored(long tripId) {
        // A fresh adapter reads what was written to storage, independent of the cache.
        DBTripsAdapter dba = new DBTripsAdapter(host.activity()).open();
        Trip t = dba.getTrip(tripId);
        dba.close();
        return t;
    }

    private String notificationTitle() {
        Notification n = host.notifications().get(0);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void eachMessageTypeUpdatesTheCachedAndStoredTrip() {
        // a notice of deleted messages carries no trip and is passed over
        push("message_type", "deleted_messages", "total_deleted", "3");
        // All five messages target trip 11 and each sets different fields, so only together do
        // they produce every value asserted below.
        push("messageType", "DISPATCHERFARE", "tripId", "11", "dispatcherFare", "18.5");
        push("messageType", "SCHEDULEDPICKUPDATETIME", "tripId", "11", "scheduledPickUpDateTime", "1764000600000");
        push("messageType", "TRIPSTATUS", "tripId", "11", "tripStatusId", "2", "carNumber", "7");
        push("messageType", "TRIPEVENT", "tripId", "11", "tripStatusId", "2", "tripAcceptedDateTime", "1764000100000",
                "tripArrivalDateTime", "1764000500000", "tripPickUpDateTime", "1764000700000",
                "tripDropOffDateTime", "-1", "carNumber", "7");
        push("messageType", "DRIVERGPS", "tripId", "11", "latitude", "39.7", "longitude", "-89.6", "accuracy", "20",
                "gpsTime", "1764000800000", "carNumber", "7");

        // The same checks run on the cached trip and the stored row, so a message type that
        // updates only one of them fails.
        for (Trip t : new Trip[] { MemoryCache.getTrip(11), stored(11) }) {
            assertEquals(18.5, t.getDispatcherFare(), 0);
            assertEquals(1764000600000L, t.getScheduledPickUpDateTime());
            assertEquals(2, t.getTripStatusId());
            assertEquals(7, t.getCarNumber());
            assertEquals(1764000100000L, t.getAcceptedDateTime());
            assertEquals(1764000500000L, t.getArrivalDateTime());
            assertEquals(1764000700000L, t.getPickUpDateTime());
            assertEquals(-1, t.getDropOffDateTime());
            assertEquals(39.7, t.getVehicleGpsLatitude(), 0);
            assertEquals(-89.6, t.getVehicleGpsLongitude(), 0);
            assertEquals(20, t.getVehicleGpsAccuracy(), 0);
        }
        // pick-up came with the arrival, so no arrival notification; the dispatch one was cleared
        assertTrue(host.notifications().isEmpty());
    }

    @Test
    public void dispatchNotificationOpensItsTripEvenAfterARestart() {
        push("messageType", "TRIPSTATUS", "tripId", "11", "tripStatusId", "2", "carNumber", "7");
        assertEquals("Car #7 has been dispatched", notificationTitle());

        // Even with the app restarted, the tap must land on the trip screen for trip 11 with its
        // title.
        host.restart();
        host.tapNotification();
        assertTrue(host.activity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof TripFragment);
        assertEquals("Trip #11", host.activity().getActionBar().getTitle().toString());
    }

    @Test
    public void arrivalNotificationIsClearedOnlyByItsOwnTripsCancel() {
        push("messageType", "TRIPEVENT", "tripId", "12", "tripStatusId", "2", "tripAcceptedDateTime", "1764000100000",
                "tripArrivalDateTime", "1764000500000", "tripPickUpDateTime", "-1", "tripDropOffDateTime", "-1",
                "carNumber", "5");
        assertEquals("Your car has arrived", notificationTitle());

        // A cancel status for a different trip, 11, must leave trip 12's arrival notification in
        // place.
        push("messageType", "TRIPSTATUS", "tripId", "11", "tripStatusId", "5", "carNumber", "-1");
        assertEquals(1, host.notifications().size());

        // Only the status change for trip 12 itself removes its notification.
        push("messageType", "TRIPSTATUS", "tripId", "12", "tripStatusId", "5", "carNumber", "5");
        assertTrue(host.notifications().isEmpty());
    }
}
