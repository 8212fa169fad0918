/*
 * Robolectric tests for the trip list reached from the welcome screen. They check rows built from
 * the server data, the date format by the trip's age, search filtering, navigation from a row and
 * from the header button, and a push message updating a row's status. Each test starts a Host with
 * WelcomeFragmentTest's data and waits for the list before finding views by id and row.
 */
package com.calvodor.clientlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvodor.clientlibrary.MemoryCache;
import com.calvodor.clientlibrary.R;
import com.calvodor.clientlibrary.data.Trip;
import com.obvorio.client.Host;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AllTripsFragmentTest {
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

    private String text(String id, int row) {
        return ((TextView) host.find(id, row)).getText().toString();
    }

    /**
     * The adapter counts one item more than there are trip rows, so it is subtracted: a count of 3
     * means two trips.
     */
    private int rows() {
        return ((ListView) host.activity().findViewById(R.id.lvTrips)).getAdapter().getCount() - 1;
    }

    @Test
    public void downloadedTripsShowAddressStatusAndTime() {
        assertEquals(2, rows());
        assertEquals("7 Oak Ave", text("tvTripPickUpLocation", 1));
        assertEquals("Dispatched", text("tvTripStatus", 1));
        assertEquals("12 Elm St", text("tvTripPickUpLocation", 2));
        assertEquals("In Process", text("tvTripStatus", 2));
        // both trips are over a year old: date and time
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
                .format(new Date(1764000000000L)), text("tvTripDateTime", 1));
    }

    @Test
    public void recentTripsShowTheirTimeWithoutTheYear() {
        long now = System.currentTimeMillis();
        // Trips 2 hours and 30 days old fall into the within-a-day and within-a-year cases checked
        // below.
        for (long[] idAndTime : new long[][] { { 21, now - 2 * 3600000L }, { 22, now - 30 * 86400000L } }) {
            Trip t = new Trip();
            t.setTripId(idAndTime[0]);
            t.setTripStatusId(1);
            t.setPickUpAddress("5 Pine St");
            t.setPickUpCity("Springfield");
            t.setPickUpState("IL");
            t.setDropOffAddress("");
            t.setDropOffCity("");
            t.setDropOffState("");
            t.setRequestedPickUpDateTime(idAndTime[1]);
            MemoryCache.upsertTrip(host.activity(), t);
        }
        ((EditText) host.find("etSearch", 1)).setText("pine");
        host.settle();

        // within a day: the time alone; within a year: date and time without the year
        assertEquals(new SimpleDateFormat("h:mm a", Locale.US).format(new Date(now - 2 * 3600000L)),
                text("tvTripDateTime", 1));
        assertEquals(new SimpleDateFormat("M/d, h:mm a", Locale.US).format(new Date(now - 30 * 86400000L)),
                text("tvTripDateTime", 2));
    }

    @Test
    public void searchNarrowsTheRowsAndAnEmptyQueryRestoresThem() {
        EditText search = (EditText) host.find("etSearch", 1);
        // The expected row's pick-up address does not contain the query, so search must also look
        // at other fields.
        search.setText("shelbyville");
        host.settle();
        assertEquals(1, rows());
        assertEquals("7 Oak Ave", text("tvTripPickUpLocation", 1));

        // An empty query restores both rows rather than matching nothing.
        search.setText("");
        host.settle();
        assertEquals(2, rows());
    }

    @Test
    public void headerButtonAndRowsNavigate() {
        // Row 2 is trip 11, whose screen is titled "Trip #11".
        host.find("rlTripItem", 2).performClick();
        host.settle();
        assertTrue(host.activity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof TripFragment);
        assertEquals("Trip #11", host.activity().getActionBar().getTitle().toString());

        // Back returns to the list so the header button can be found again.
        host.back();
        host.find("btnStartNewTripHeader", 1).performClick();
        host.settle();
        assertTrue(host.activity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof NewTripFragment);
    }

    @Test
    public void pushMessageRefreshesTheRows() {
        Map<String, String> message = new HashMap<>();
        message.put("messageType", "TRIPSTATUS");
        message.put("tripId", "11");
        message.put("tripStatusId", "6");
        message.put("carNumber", "-1");
        // No settle follows, so the row must already show the new status, "No Cars Available",
        // once push returns.
        host.push(message);
        assertEquals("No Cars Available", text("tvTripStatus", 2));
    }
}
