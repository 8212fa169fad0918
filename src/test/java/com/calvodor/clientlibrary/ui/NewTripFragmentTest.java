/*
 * Robolectric tests of the new-trip form: a request missing the pick-up city stops at a field
 * error, a complete one is saved to MemoryCache and the database and opens the trip screen, and
 * one sent with a stale customer key gets a toast while the form stays. Each test builds its own
 * Host from dispatch data.
 */
package com.calvodor.clientlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvodor.clientlibrary.DBTripsAdapter;
import com.calvodor.clientlibrary.MemoryCache;
import com.calvodor.clientlibrary.R;
import com.calvodor.clientlibrary.data.Trip;
import com.obvorio.client.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewTripFragmentTest {
    private Host host;

    @After
    public void stopServer() {
        host.server.stop();
    }

    /**
     * Looks the field up by its id name and replaces its text, so a second call on the same field
     * keeps only the second value.
     */
    private void type(String id, String text) {
        ((EditText) host.find(id, 1)).setText(text);
    }

    private void fillPickUp() {
        type("etPickUpAddress", "12 Elm St");
        type("etPickUpCity", "Springfield");
        type("etPickUpState", "IL");
    }

    private Object screen() {
        return host.activity().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * An empty customer list leaves the device's token unknown. After a 13-second wait,
     * WelcomeFragmentTest finds the welcome button shown.
     */
    private void openFormFromWelcome() throws Exception {
        host = new Host("{\"customers\": []}");
        host.start();
        host.waitSeconds(13);
        host.find("btnWelcomeButton", 1).performClick();
        host.settle();
    }

    @Test
    public void emptyPickUpFieldSendsNothing() throws Exception {
        openFormFromWelcome();
        assertEquals(View.GONE, host.activity().findViewById(R.id.cbHandicap).getVisibility());
        // The city is left out on purpose, so it is the only required pick-up field that can fail.
        type("etPickUpAddress", "12 Elm St");
        type("etPickUpState", "IL");
        host.find("btnRequestTrip", 1).performClick();
        host.waitSeconds(1);

        // The request never went out: the city field has an error, the form is still showing and
        // no toast appeared, unlike the refused request below.
        assertNotNull(((EditText) host.find("etPickUpCity", 1)).getError());
        assertTrue(screen() instanceof NewTripFragment);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void requestedTripIsSavedAndShown() throws Exception {
        openFormFromWelcome();
        fillPickUp();
        type("etDropOffAddress", "1 Main St");
        // Only the pets box is ticked, so the saved special flags must be exactly 16.
        host.find("cbPets", 1).performClick();
        host.find("btnRequestTrip", 1).performClick();
        host.settle();

        assertTrue(screen() instanceof TripFragment);
        assertEquals("Dispatching vehicle...", ((TextView) host.activity().findViewById(R.id.tvInfoBar)).getText().toString());
        assertFalse(MemoryCache.getCustomerAccessKey(host.activity()).isEmpty());
        DBTripsAdapter dba = new DBTripsAdapter(host.activity()).open();
        // Cache and database must agree on trip 1. The server numbers a first trip as 1, gives it
        // status 1 and stores -1 in every fare field.
        for (Trip t : new Trip[] { MemoryCache.getTrip(1), dba.getTrip(1) }) {
            assertEquals("12 Elm St", t.getPickUpAddress());
            assertEquals(1, t.getTripStatusId());
            assertEquals(16, t.getSpecialFlags());
            assertEquals(-1, t.getDispatcherFare(), 0);
        }
        dba.close();

        // the server now knows the device: the next start goes on to the list with the trip
        host.restart();
        host.waitSeconds(15);
        assertEquals(2, ((ListView) host.activity().findViewById(R.id.lvTrips)).getAdapter().getCount());
    }

    @Test
    public void refusedRequestShowsTheToastAndKeepsTheForm() throws Exception {
        host = new Host(WelcomeFragmentTest.testData());
        host.start();
        host.waitSeconds(15);
        // Replaces the key saved at start-up with one that no customer has, so the server's
        // requestTrip refuses the request with tripId -1.
        MemoryCache.saveCustomerAccessKey(host.activity(), "STALE-KEY");
        host.find("btnStartNewTripHeader", 1).performClick();
        host.settle();
        fillPickUp();
        host.find("btnRequestTrip", 1).performClick();
        host.settle();

        assertEquals("The trip could not be requested.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof NewTripFragment);
    }
}
