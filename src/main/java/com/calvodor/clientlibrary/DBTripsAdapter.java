/*
 * Keeps a local SQLite copy of trips in one table and converts between Trip objects and its rows.
 * DBTripsAdapter wraps a private SQLiteOpenHelper that creates or upgrades the table. Callers must
 * call open() to get the writable database before any query, insert or update, and close()
 * afterwards. Writes go through buildContentValues, which turns the sentinel values on a Trip into
 * SQL NULL. Reads go through parseTripCursor, which turns NULL back into the same sentinels by
 * reading columns by position. upsertTrip chooses between insert and update using the local row ID
 * or else the TripID.
 */
package com.calvodor.clientlibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvodor.clientlibrary.data.Trip;

import java.util.ArrayList;

public class DBTripsAdapter {

	private static final String DATABASE_FILE = "trips.db";
	private static final String DATABASE_TABLE = "Trips";

	/**
	 * Passed to the helper, which compares it with the version stored in the file to choose
	 * between onCreate and onUpgrade; raising it requires a matching branch in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * New installs get this whole schema at version 2 in one step, so ContactPhoneNumber is
	 * already present and the version 1 upgrade never runs for them.
	 */
	private static final String DATABASE_CREATE =
		"CREATE TABLE " + DATABASE_TABLE + " (" +
		"LocalTripID INTEGER PRIMARY KEY AUTOINCREMENT, " +

		"TripID UNSIGNED INTEGER NOT NULL, " +
		"TripStatusID INTEGER NOT NULL, " +
		"PickUpField VARCHAR(35) NOT NULL, " +
		"PickUpCity VARCHAR(25) NOT NULL, " +
		"PickUpState CHAR(2) NOT NULL, " +
		"DropOffField VARCHAR(35) NULL, " +
		"DropOffCity VARCHAR(25) NULL, " +
		"DropOffState CHAR(2) NULL, " +
		
		"DriverID INTEGER NULL, " +
		"CarNumber INTEGER NULL, " +
		"DispatcherFare DECIMAL(19,2) NULL, " +
		"DriverFare DECIMAL(19,2) NULL, " +
		"RoadTolls DECIMAL(19,2) NULL, " +
		"DriverTip DECIMAL(19,2) NULL, " +
		"ConvenienceFee DECIMAL(19,2) NULL, " +
		"FareTotal DECIMAL(19,2) NULL, " +
		"OperatorID DECIMAL(19,2) NULL, " +
		"DispatcherID DECIMAL(19,2) NULL, " +
		
		"DispatchDateTime UNSIGNED LONG NULL, " +
		"ScheduledPickUpDateTime UNSIGNED LONG NULL, " +
		"AcceptedDateTime UNSIGNED LONG NULL, " +

		"ArrivalDateTime UNSIGNED LONG NULL, " +
		"PickUpDateTime UNSIGNED LONG NULL, " +
		"DropOffDateTime UNSIGNED LONG NULL, " +
		
		"Notes VARCHAR(200) NULL, " +

		"RequestedPickUpDateTime UNSIGNED LONG NULL, " +
		"SpecialFlags UNSIGNED INTEGER NOT NULL, " +
		"TripSourceID UNSIGNED INTEGER NOT NULL, " +
		"ExternalAccessKey CHAR(64) NULL, " +

		"PickUpLatitude REAL NULL, " +
		"PickUpLongitude REAL NULL, " +
		"DropOffLatitude REAL NULL, " +
		"DropOffLongitude REAL NULL, " +
		
		"CustomerGPSLatitude REAL NULL, " +
		"CustomerGPSLongitude REAL NULL, " +
		"VehicleGPSLatitude REAL NULL, " +
		"VehicleGPSLongitude REAL NULL, " +
		"VehicleGPSAccuracy REAL NULL, " +
		
		"ContactPhoneNumber CHAR(10) NULL)";

	/**
	 * The order must match the column positions read by parseTripCursor, since that method reads
	 * by index and not by name; adding a column means appending it both here and there at the same
	 * position.
	 */
	private String[] allSelectFields = new String[] {
		"LocalTripID",
		"TripID",
		"TripStatusID", 
		"PickUpField",
		"PickUpCity",
		"PickUpState",
		"DropOffField",
		"DropOffCity",
		"DropOffState", 
		"DriverID",
		"CarNumber",
		"DispatcherFare",
		"DriverFare",
		"RoadTolls",
		"DriverTip",
		"ConvenienceFee",
		"FareTotal",
		"OperatorID",
		"DispatcherID",
		
		"DispatchDateTime",
		"ScheduledPickUpDateTime",
		"AcceptedDateTime",
		"ArrivalDateTime",
		"PickUpDateTime",
		"DropOffDateTime",
		
		"Notes",
		
		"RequestedPickUpDateTime",
		"SpecialFlags",
		"TripSourceID",
		"ExternalAccessKey",

		"PickUpLatitude",
		"PickUpLongitude",
		"DropOffLatitude",
		"DropOffLongitude",
		
		"CustomerGPSLatitude",
		"CustomerGPSLongitude",
		"VehicleGPSLatitude",
		"VehicleGPSLongitude",
		"VehicleGPSAccuracy",

		"ContactPhoneNumber",
	};
	
	private String[] allUpsertFields = new String[] {
		"TripID",
		"TripStatusID", 
		"PickUpField",
		"PickUpCity",
		"PickUpState",
		"DropOffField",
		"DropOffCity",
		"DropOffState", 
		"DriverID",
		"CarNumber",
		"DispatcherFare",
		"DriverFare",
		"RoadTolls",
		"DriverTip",
		"ConvenienceFee",
		"FareTotal",
		"OperatorID",
		"DispatcherID",
		
		"DispatchDateTime",
		"ScheduledPickUpDateTime",
		"AcceptedDateTime",
		"ArrivalDateTime",
		"PickUpDateTime",
		"DropOffDateTime",
		
		"Notes",
		
		"RequestedPickUpDateTime",
		"SpecialFlags",
		"TripSourceID",
		"ExternalAccessKey",

		"PickUpLatitude",
		"PickUpLongitude",
		"DropOffLatitude",
		"DropOffLongitude",
		
		"CustomerGPSLatitude",
		"CustomerGPSLongitude",
		"VehicleGPSLatitude",
		"VehicleGPSLongitude",
		"VehicleGPSAccuracy",
		
		"ContactPhoneNumber",
	};
	
	private final Context mContext;           
	/**
	 * Owns the database connection; its close() is what close() relies on to release db.
	 */
	private DatabaseHelper DBHelper;
	/**
	 * Stays null until open() assigns it, so every query, insert and update method depends on
	 * open() having been called first.
	 */
	private SQLiteDatabase db;


	public DBTripsAdapter(Context ctx)
	{
		this.mContext = ctx;
		DBHelper = new DatabaseHelper(mContext);	       
	}


	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context) {
			super(context, DATABASE_FILE, null, DATABASE_VERSION);
		}

		/**
		 * Runs only when the database file does not exist yet.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(DATABASE_CREATE);
		}

		/**
		 * SQLiteOpenHelper's default onDowngrade throws, so this empty override lets a file with a
		 * higher stored version open unchanged instead of failing.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version 1 lacked ContactPhoneNumber, so adding that nullable column brings such a
			// file to the version 2 schema; existing rows get NULL there.
			if (oldVersion == 1) {
				db.execSQL("ALTER TABLE Trips ADD ContactPhoneNumber CHAR(10) NULL");
			}
		}
	}

	/**
	 * Builds every column of a row except LocalTripID, so the same values serve both insert and
	 * update. Strings map null to NULL, numeric fields map -1 to NULL, and coordinates map 0 to
	 * NULL. For example, a trip with driverId -1 and fareTotal 12.5 stores DriverID as NULL and
	 * FareTotal as 12.5. These are the same sentinels parseTripCursor returns for NULL, so a value
	 * survives a write and a read.
	 */
	private ContentValues buildContentValues(Trip trip) {
		ContentValues cv = new ContentValues();

		// required
		cv.put("TripID", trip.getTripId());
		cv.put("TripStatusID", trip.getTripStatusId());
		cv.put("PickUpField", trip.getPickUpAddress());
		cv.put("PickUpCity", trip.getPickUpCity());
		cv.put("PickUpState", trip.getPickUpState());

		// optional
		if (trip.getDropOffAddress() == null) {
			cv.putNull("DropOffField");
		} else {
			cv.put("DropOffField", trip.getDropOffAddress());
		}
		if (trip.getDropOffCity() == null) {
			cv.putNull("DropOffCity");
		} else {
			cv.put("DropOffCity", trip.getDropOffCity());
		}
		if (trip.getDropOffState() == null) {
			cv.putNull("DropOffState");
		} else {
			cv.put("DropOffState", trip.getDropOffState());
		}
			
		// -1 is the "not set" value for IDs, fares and timestamps; explicitly putting NULL means
		// an update also clears a value that was set before.
		if (trip.getDriverId() == -1) {
			cv.putNull("DriverID");
		} else {
			cv.put("DriverID", trip.getDriverId());
		}
		if (trip.getCarNumber() == -1) {
			cv.putNull("CarNumber");
		} else {
			cv.put("CarNumber", trip.getCarNumber());
		}
		if (trip.getDispatcherFare() == -1) {
			cv.putNull("DispatcherFare");
		} else {
			cv.put("DispatcherFare", trip.getDispatcherFare());
		}
		if (trip.getDriverFare() == -1) {
			cv.putNull("DriverFare");
		} else {
			cv.put("DriverFare", trip.getDriverFare());
		}
		if (trip.getRoadTolls() == -1) {
			cv.putNull("RoadTolls");
		} else {
			cv.put("RoadTolls", trip.getRoadTolls());
		}
		if (trip.getDriverTip() == -1) {
			cv.putNull("DriverTip");
		} else {
			cv.put("DriverTip", trip.getDriverTip());
		}
		if (trip.getConvenienceFee() == -1) {
			cv.putNull("ConvenienceFee");
		} else {
			cv.put("ConvenienceFee", trip.getConvenienceFee());
		}
		if (trip.getFareTotal() == -1) {
			cv.putNull("FareTotal");
		} else {
			cv.put("FareTotal", trip.getFareTotal());
		}
		if (trip.getOperatorId() == -1) {
			cv.putNull("OperatorID");
		} else {
			cv.put("OperatorID", trip.getOperatorId());
		}
		if (trip.getDispatcherId() == -1) {
			cv.putNull("DispatcherID");
		} else {
			cv.put("DispatcherID", trip.getDispatcherId());
		}
		
		if (trip.getDispatchDateTime() == -1) {
			cv.putNull("DispatchDateTime");
		} else {
			cv.put("DispatchDateTime", trip.getDispatchDateTime());
		}
		if (trip.getScheduledPickUpDateTime() == -1) {
			cv.putNull("ScheduledPickUpDateTime");
		} else {
			cv.put("ScheduledPickUpDateTime", trip.getScheduledPickUpDateTime());
		}
		if (trip.getAcceptedDateTime() == -1) {
			cv.putNull("AcceptedDateTime");
		} else {
			cv.put("AcceptedDateTime", trip.getAcceptedDateTime());
		}
		if (trip.getArrivalDateTime() == -1) {
			cv.putNull("ArrivalDateTime");
		} else {
			cv.put("ArrivalDateTime", trip.getArrivalDateTime());
		}
		if (trip.getPickUpDateTime() == -1) {
			cv.putNull("PickUpDateTime");
		} else {
			cv.put("PickUpDateTime", trip.getPickUpDateTime());
		}
		if (trip.getDropOffDateTime() == -1) {
			cv.putNull("DropOffDateTime");
		} else {
			cv.put("DropOffDateTime", trip.getDropOffDateTime());
		}

		if (trip.getNotes() == null) {
			cv.putNull("Notes");
		} else {
			cv.put("Notes", trip.getNotes());
		}

		if (trip.getRequestedPickUpDateTime() == -1) {
			cv.putNull("RequestedPickUpDateTime");
		} else {
			cv.put("RequestedPickUpDateTime", trip.getRequestedPickUpDateTime());
		}
		// required:
		cv.put("SpecialFlags", trip.getSpecialFlags());
		cv.put("TripSourceID", trip.getTripSourceId());
		if (trip.getExternalAccessKey() == null) {
			cv.putNull("ExternalAccessKey");
		} else {
			cv.put("ExternalAccessKey", trip.getExternalAccessKey());
		}
		
		// For coordinates and accuracy, 0 stands for "unknown", so an actual 0.0 is also stored as
		// NULL and read back as 0.
		if (trip.getPickUpLatitude() == 0) {
			cv.putNull("PickUpLatitude");
		} else {
			cv.put("PickUpLatitude", trip.getPickUpLatitude());
		}
		if (trip.getPickUpLongitude() == 0) {
			cv.putNull("PickUpLongitude");
		} else {
			cv.put("PickUpLongitude", trip.getPickUpLongitude());
		}
		if (trip.getDropOffLatitude() == 0) {
			cv.putNull("DropOffLatitude");
		} else {
			cv.put("DropOffLatitude", trip.getDropOffLatitude());
		}
		if (trip.getDropOffLongitude() == 0) {
			cv.putNull("DropOffLongitude");
		} else {
			cv.put("DropOffLongitude", trip.getDropOffLongitude());
		}
		
		if (trip.getCustomerGpsLatitude() == 0) {
			cv.putNull("CustomerGPSLatitude");
		} else {
			cv.put("CustomerGPSLatitude", trip.getCustomerGpsLatitude());
		}
		if (trip.getCustomerGpsLongitude() == 0) {
			cv.putNull("CustomerGPSLongitude");
		} else {
			cv.put("CustomerGPSLongitude", trip.getCustomerGpsLongitude());
		}
		if (trip.getVehicleGpsLatitude() == 0) {
			cv.putNull("VehicleGpsLatitude");
		} else {
			cv.put("VehicleGpsLatitude", trip.getVehicleGpsLatitude());
		}
		if (trip.getVehicleGpsLongitude() == 0) {
			cv.putNull("VehicleGPSLongitude");
		} else {
			cv.put("VehicleGPSLongitude", trip.getVehicleGpsLongitude());
		}
		if (trip.getVehicleGpsAccuracy() == 0) {
			cv.putNull("VehicleGpsAccuracy");
		} else {
			cv.put("VehicleGpsAccuracy", trip.getVehicleGpsAccuracy());
		}
		if (trip.getContactNumber() == null) {
			cv.putNull("ContactPhoneNumber");
		} else {
			cv.put("ContactPhoneNumber", trip.getContactNumber());
		}

		return cv;
	}

	/**
	 * Returns the LocalTripID of the written row, or -1 if the insert or update did not take
	 * effect. Example: a trip with local ID -1 and TripID 500, whose row already has LocalTripID
	 * 7, updates row 7 and returns 7. A trip carrying local ID 7 whose row no longer exists
	 * updates nothing and returns -1 without inserting.
	 */
	public long upsertTrip(Trip trip) {
		ContentValues cv = buildContentValues(trip);

		long localTripId;
		
		// try to find local trip ID
		localTripId = trip.getLocalTripId();
		// Falls back to matching on the TripID when the caller's Trip has no local row ID yet.
		if (localTripId == -1) {
			Cursor c = db.query(DATABASE_TABLE,
				new String[] { "LocalTripID" },
				"TripID = ?",
				new String[] { String.valueOf(trip.getTripId()) },
				null, null, null);
			// TripID is not declared unique, so only the first matching row is used.
			if (c.moveToNext()) {
				localTripId = c.getLong(0);
			}
			c.close();
		}
		
		if (localTripId == -1) {
			// not found in local db, insert
			localTripId = db.insert(DATABASE_TABLE, null, cv);
			
		} else {
			// found in local db, update
			
			int updateCount = db.update(DATABASE_TABLE, cv,
				"LocalTripID = ?",
				new String[] { String.valueOf(localTripId) });
				
			// Zero rows updated means no row had that LocalTripID, so the call reports failure
			// with -1.
			if (updateCount <= 0) {
				localTripId = -1;
			}

		}
		
		return localTripId;
	}
	
	//---close any open DB---
	public void close() 
	{
		// Closing the helper closes the database it opened; db still holds the old reference until
		// open() is called again.
		DBHelper.close();
	}
	
	public DBTripsAdapter open() throws SQLiteException{

		// May create or upgrade the file through the helper's callbacks on first use, and throws
		// SQLiteException if the database cannot be opened.
		db = DBHelper.getWritableDatabase();      
		return this;
	}

    /**
     * Treats an empty string the same as null and stores NULL for both, whereas buildContentValues
     * stores empty strings as they are.
     */
    private static ContentValues putValue(ContentValues cv, String fieldName, String stringValue) {
    	if (stringValue == null || stringValue.length() == 0) {
    		cv.putNull(fieldName);
    	} else {
    		cv.put(fieldName, stringValue);
    	}
    	return cv;
    }
    
	/**
	 * Applies the same -1 means NULL rule that buildContentValues uses for timestamps.
	 */
	private static ContentValues putValue(ContentValues cv, String fieldName, long dateTime) {
		if (dateTime == -1) {
			cv.putNull(fieldName);
		} else {
			cv.put(fieldName, dateTime);
		}
		return cv;
	}

	/**
	 * The cursor must already be positioned on a row and have its columns in allSelectFields
	 * order. rdx advances by one after each read, so a column inserted anywhere shifts every later
	 * field.
	 */
	public static Trip parseTripCursor(Cursor c) {
		int rdx = 0;
		
		Trip t = new Trip();
		
		t.setLocalTripId(c.getLong(rdx++));
		t.setTripId(c.getLong(rdx++));
		
		t.setTripStatusId(c.getInt(rdx++));
		// Each NULL check happens before the read, which is why rdx is incremented separately
		// instead of inside the call.
		t.setPickUpAddress(c.isNull(rdx) ? null : c.getString(rdx));
		rdx++;
		t.setPickUpCity(c.isNull(rdx) ? null : c.getString(rdx));
		rdx++;
		t.setPickUpState(c.isNull(rdx) ? null : c.getString(rdx));
		rdx++;
		t.setDropOffAddress(c.isNull(rdx) ? null : c.getString(rdx));
		rdx++;
		t.setDropOffCity(c.isNull(rdx) ? null : c.getString(rdx));
		rdx++;
		t.setDropOffState(c.isNull(rdx) ? null : c.getString(rdx));
		rdx++;
		
		// NULL comes back as -1, the value that buildContentValues writes as NULL.
		t.setDriverId(c.isNull(rdx) ? -1 : c.getInt(rdx));
		rdx++;
		t.setCarNumber(c.isNull(rdx) ? -1 : c.getInt(rdx));
		rdx++;
		t.setDispatcherFare(c.isNull(rdx) ? -1 : c.getDouble(rdx));
		rdx++;
		t.setDriverFare(c.isNull(rdx) ? -1 : c.getDouble(rdx));
		rdx++;
		t.setRoadTolls(c.isNull(rdx) ? -1 : c.getDouble(rdx));
		rdx++;
		t.setDriverTip(c.isNull(rdx) ? -1 : c.getDouble(rdx));
		rdx++;
		t.setConvenienceFee(c.isNull(rdx) ? -1 : c.getDouble(rdx));
		rdx++;
		t.setFareTotal(c.isNull(rdx) ? -1 : c.getDouble(rdx));
		rdx++;
		t.setOperatorId(c.isNull(rdx) ? -1 : c.getInt(rdx));
		rdx++;
		t.setDispatcherId(c.isNull(rdx) ? -1 : c.getInt(rdx));
		rdx++;
		
		t.setDispatchDateTime(c.isNull(rdx) ? -1 : c.getLong(rdx));
		rdx++;
		t.setScheduledPickUpDateTime(c.isNull(rdx) ? -1 : c.getLong(rdx));
		rdx++;
		t.setAcceptedDateTime(c.isNull(rdx) ? -1 : c.getLong(rdx));
		rdx++;

		t.setArrivalDateTime(c.isNull(rdx) ? -1 : c.getLong(rdx));
		rdx++;
		t.setPickUpDateTime(c.isNull(rdx) ? -1 : c.getLong(rdx));
		rdx++;
		t.setDropOffDateTime(c.isNull(rdx) ? -1 : c.getLong(rdx));
		rdx++;

		t.setNotes(c.isNull(rdx) ? null : c.getString(rdx));
		rdx++;

		t.setRequestedPickUpDateTime(c.isNull(rdx) ? -1 : c.getLong(rdx));
		rdx++;

		// These NOT NULL columns are read without a NULL check.
		t.setSpecialFlags(c.getInt(rdx++));
		t.setTripSourceId(c.getInt(rdx++));
		t.setExternalAccessKey(c.isNull(rdx) ? null : c.getString(rdx));
		rdx++;

		// NULL coordinates come back as 0, the value that buildContentValues writes as NULL.
		t.setPickUpLatitude(c.isNull(rdx) ? 0 : c.getDouble(rdx));
		rdx++;
		t.setPickUpLongitude(c.isNull(rdx) ? 0 : c.getDouble(rdx));
		rdx++;
		t.setDropOffLatitude(c.isNull(rdx) ? 0 : c.getDouble(rdx));
		rdx++;
		t.setDropOffLongitude(c.isNull(rdx) ? 0 : c.getDouble(rdx));
		rdx++;
		
		t.setCustomerGpsLatitude(c.isNull(rdx) ? 0 : c.getDouble(rdx));
		rdx++;
		t.setCustomerGpsLongitude(c.isNull(rdx) ? 0 : c.getDouble(rdx));
		rdx++;
		t.setVehicleGpsLatitude(c.isNull(rdx) ? 0 : c.getDouble(rdx));
		rdx++;
		t.setVehicleGpsLongitude(c.isNull(rdx) ? 0 : c.getDouble(rdx));
		rdx++;
		t.setVehicleGpsAccuracy(c.isNull(rdx) ? 0 : c.getDouble(rdx));
		rdx++;
		
		// The last read is at index 40, the 41st entry of allSelectFields.
		t.setContactNumber(c.isNull(rdx) ? null : c.getString(rdx));
		rdx++;

		return t;
	}
	
	//---retrieves a particular trip, using its local DB trip ID---
	public Trip getTripByLocalTripId(long localTripId) {
		Trip t = null;
		
		// Selects allSelectFields so that parseTripCursor finds each column at the index it
		// expects.
		Cursor c =
			db.query(DATABASE_TABLE,
					 allSelectFields,
					 "LocalTripID=?", new String[] { String.valueOf(localTripId) }, null, null, null);
		if (c != null) {
			// no matching row leaves the result null
			if (c.moveToNext()) {
				t = parseTripCursor(c);
			}
			c.close();
		}
			
		return t;
	}

	//---retrieves a particular trip, using its global DB trip ID---
	public Trip getTrip(long tripId) {
		Trip t = null;
		
		// Because TripID is not unique, only the first matching row is returned when there are
		// several.
		Cursor c =
			db.query(DATABASE_TABLE,
					 allSelectFields,
					 "TripID=?", new String[] { String.valueOf(tripId) }, null, null, null);
		if (c != null) {
			// no matching row leaves the result null
			if (c.moveToNext()) {
				t = parseTripCursor(c);
			}
			c.close();
		}
			
		return t;
	}

	//---updates a trip's status---
	public boolean updateTripStatusId(long tripId, int tripStatusId) {
		ContentValues args = new ContentValues();
		args.put("TripStatusID", tripStatusId);
		// Changes every row with that TripID and returns true if at least one row was updated; it
		// does not touch LocalTripID lookups.
		return db.update(DATABASE_TABLE, args,
						 "TripID=?", new String[] { String.valueOf(tripId) }) > 0;
	}
	
	//---retrieves all the trips---
	public ArrayList<Trip> getAllTrips() {
		// Orders rows by TripID descending, so trips with higher global IDs come first in the
		// list.
		Cursor c = db.query(DATABASE_TABLE,
							allSelectFields, null, null, null, null, "TripID DESC");
		ArrayList<Trip> trips;
		if (c == null) {
			trips = new ArrayList<Trip>();
		} else {
			// Sets the list's capacity from the row count so that adding every row does not resize
			// it.
			trips = new ArrayList<Trip>(c.getCount());
			while (c.moveToNext()) {
				trips.add(parseTripCursor(c));
			}
			c.close();
		}

		return trips;
	}

}
