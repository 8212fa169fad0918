/*
 * Robolectric tests that run DBTripsAdapter against a real SQLite file. Each test opens an
 * adapter, writes Trips built by the trip helper, and checks what the read methods return. They
 * cover upsertTrip matching rows by server tripId, missing values reading back as -1, 0 or null,
 * lookup and list order, status updates, and opening a version 1 store that has no contact number
 * column.
 */
package com.calvodor.clientlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calvodor.clientlibrary.data.Trip;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBTripsAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fills only the ids and the pick-up and drop-off text; every other field is left unset, which
     * the tests below read back as unknown.
     */
    private static Trip trip(long tripId, int status) {
        Trip t = new Trip();
        t.setTripId(tripId);
        t.setTripStatusId(status);
        t.setPickUpAddress("12 Elm St");
        t.setPickUpCity("Springfield");
        t.setPickUpState("IL");
        t.setDropOffAddress("1 Main St");
        t.setDropOffCity("Springfield");
        t.setDropOffState("IL");
        return t;
    }

    @Test
    public void upsertInsertsThenUpdatesByTripId() {
        DBTripsAdapter dba = new DBTripsAdapter(context).open();
        // The first upsert of tripId 7 inserts a row and returns its generated local id, which is
        // positive.
        long localId = dba.upsertTrip(trip(7, 1));
        assertTrue(localId > 0);

        Trip changed = trip(7, 2);
        changed.setCarNumber(12);
        // Same tripId 7, so the existing row is updated in place and the same local id comes back;
        // no second row is made, as the size check below confirms.
        assertEquals(localId, dba.upsertTrip(changed));

        List<Trip> all = dba.getAllTrips();
        assertEquals(1, all.size());
        assertEquals(2, all.get(0).getTripStatusId());
        assertEquals(12, all.get(0).getCarNumber());
        // unknown values come back as their markers
        assertEquals(-1, all.get(0).getDispatcherFare(), 0);
        // The lookup by local id reads the same row, with the same -1 marker for a driver that was
        // never set.
        assertEquals(-1, dba.getTripByLocalTripId(localId).getDriverId());
        dba.close();
    }

    @Test
    public void unknownDropOffAndCoordinatesStayUnknown() {
        DBTripsAdapter dba = new DBTripsAdapter(context).open();
        Trip t = trip(8, 1);
        t.setDropOffAddress(null);
        t.setDropOffCity(null);
        t.setDropOffState(null);
        // The insert succeeds with null drop-off fields, and they read back as null rather than
        // empty strings.
        long localId = dba.upsertTrip(t);
        assertTrue(localId > 0);

        Trip loaded = dba.getTrip(8);
        assertNull(loaded.getDropOffAddress());
        // Coordinates and accuracy that were never set read back as 0.
        assertEquals(0, loaded.getPickUpLatitude(), 0);
        assertEquals(0, loaded.getVehicleGpsAccuracy(), 0);
        // saved again, unknown coordinates stay unknown
        assertEquals(localId, dba.upsertTrip(loaded));
        assertEquals(0, dba.getTrip(8).getDropOffLongitude(), 0);
        dba.close();
    }

    @Test
    public void lookupsListAndStatusUpdate() {
        DBTripsAdapter dba = new DBTripsAdapter(context).open();
        dba.upsertTrip(trip(3, 1));
        dba.upsertTrip(trip(9, 1));
        dba.upsertTrip(trip(5, 1));

        // A tripId with no row gives null rather than throwing.
        assertNull(dba.getTrip(4));
        // getAllTrips orders by descending tripId, not insertion order: inserted 3, 9, 5, listed
        // 9, 5, 3.
        assertEquals(9, dba.getAllTrips().get(0).getTripId());
        assertEquals(3, dba.getAllTrips().get(2).getTripId());

        // updateTripStatusId reports whether a row matched: true for stored tripId 5, false for
        // the missing 4.
        assertTrue(dba.updateTripStatusId(5, 6));
        assertEquals(6, dba.getTrip(5).getTripStatusId());
        assertFalse(dba.updateTripStatusId(4, 6));
        dba.close();
    }

    @Test
    public void versionOneStoreGainsContactPhoneNumber() {
        // Creates trips.db by hand with the version 1 layout, which has no contact number column,
        // before the adapter ever opens it.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("trips.db"), null);
        v1.execSQL("CREATE TABLE Trips (LocalTripID INTEGER PRIMARY KEY AUTOINCREMENT, TripID UNSIGNED INTEGER NOT NULL, "
                + "TripStatusID INTEGER NOT NULL, PickUpField VARCHAR(35) NOT NULL, PickUpCity VARCHAR(25) NOT NULL, "
                + "PickUpState CHAR(2) NOT NULL, DropOffField VARCHAR(35) NOT NULL, DropOffCity VARCHAR(25) NOT NULL, "
                + "DropOffState CHAR(2) NOT NULL, DriverID INTEGER NULL, CarNumber INTEGER NULL, DispatcherFare DECIMAL(19,2) NULL, "
                + "DriverFare DECIMAL(19,2) NULL, RoadTolls DECIMAL(19,2) NULL, DriverTip DECIMAL(19,2) NULL, "
                + "ConvenienceFee DECIMAL(19,2) NULL, FareTotal DECIMAL(19,2) NULL, OperatorID DECIMAL(19,2) NULL, "
                + "DispatcherID DECIMAL(19,2) NULL, DispatchDateTime UNSIGNED LONG NULL, ScheduledPickUpDateTime UNSIGNED LONG NULL, "
                + "AcceptedDateTime UNSIGNED LONG NULL, ArrivalDateTime UNSIGNED LONG NULL, PickUpDateTime UNSIGNED LONG NULL, "
                + "DropOffDateTime UNSIGNED LONG NULL, Notes VARCHAR(200) NULL, RequestedPickUpDateTime UNSIGNED LONG NULL, "
                + "SpecialFlags UNSIGNED INTEGER NOT NULL, TripSourceID UNSIGNED INTEGER NOT NULL, ExternalAccessKey CHAR(64) NULL, "
                + "PickUpLatitude REAL NULL, PickUpLongitude REAL NULL, DropOffLatitude REAL NULL, DropOffLongitude REAL NULL, "
                + "CustomerGPSLatitude REAL NULL, CustomerGPSLongitude REAL NULL, VehicleGPSLatitude REAL NULL, "
                + "VehicleGPSLongitude REAL NULL, VehicleGPSAccuracy REAL NULL)");
        // Recording version 1 makes the adapter treat the file as an older store when it opens it.
        v1.setVersion(1);
        v1.close();

        DBTripsAdapter dba = new DBTripsAdapter(context).open();
        Trip t = trip(21, 1);
        t.setContactNumber("2125550147");
        // Writing and reading back a contact number passes only if the opened store has gained a
        // column for it.
        assertTrue(dba.upsertTrip(t) > 0);
        assertEquals("2125550147", dba.getTrip(21).getContactNumber());
        dba.close();
    }
}
