/*
 * Keeps a process-wide static cache of trips that is backed by a local database through
 * DBTripsAdapter, along with a bitmap cache and helpers for the credentials stored in
 * SharedPreferences. loadTrips or downloadAllTrips fill the trip list, and getTrip and upsertTrip
 * then read and edit it; upsertTrip also writes through to the database. downloadAllTrips reads
 * the registration ID and the customer access key from the "AUTH" preferences and posts them to
 * the configured server. It then stores each returned trip in both the database and the cache.
 * setGlobalConfig must be called first, because the server URL, the preference keys and the log
 * tag all come from that config.
 */
package com.calvodor.clientlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.calvodor.clientlibrary.data.IGlobalConfig;
import com.calvodor.clientlibrary.data.Trip;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemoryCache {
    /**
     * Null until setGlobalConfig runs, and every method that reads a preference key, tag or URL
     * dereferences it.
     */
    private static IGlobalConfig mGlobalConfig;
    public static IGlobalConfig getGlobalConfig() {
        return mGlobalConfig;
    }
    public static void setGlobalConfig(IGlobalConfig config) {
        mGlobalConfig = config;
    }
    public static synchronized boolean getIsFirstTime() {
        return true;
    }
    /**
     * Null until loadTrips, updateAllTrips or a successful downloadAllTrips assigns it, and
     * getTrip and upsertTrip iterate it directly, so one of those must run first.
     */
    private static List<Trip> allTrips;
    public static synchronized List<Trip> getTrips() {
        return allTrips;
    }
    /**
     * Stores the caller's list reference, so later changes the caller makes to that list are
     * visible through the cache.
     */
    public static synchronized void updateAllTrips(List<Trip> list) {
        allTrips = list;
    }
    /**
     * Opens the adapter, reads every row, closes it and then swaps in the whole list, all under
     * the class lock.
     */
    public static synchronized void loadTrips(Context mContext) {
        DBTripsAdapter dba;
        dba = new DBTripsAdapter(mContext);
        dba.open();
        ArrayList<Trip> trips = dba.getAllTrips();
        dba.close();
        allTrips = trips;
    }
    /**
     * Linear scan by server trip id that returns the first match or null; for example, with cached
     * ids [5, 9], id 9 returns the second trip and id 7 returns null.
     */
    public static synchronized Trip getTrip(long id) {
        for (int i=0; i<allTrips.size(); i++) {
            Trip curTrip = allTrips.get(i);
            if (curTrip.getTripId() == id) {
                return curTrip;
            }
        }
        return null;
    }
    /**
     * Updates the cache first by replacing the first trip with the same id, or appending when none
     * matches. It then writes the trip to the database and returns whatever the adapter's upsert
     * returns.
     */
    public static synchronized long upsertTrip(Context mContext, Trip oTrip) {
        boolean bFound = false;
        for (int i=0; i<allTrips.size(); i++) {
            Trip curTrip = allTrips.get(i);
            if (curTrip.getTripId() == oTrip.getTripId()) {
                allTrips.set(i, oTrip);
                bFound =true;
                break;
            }
        }
        if (!bFound)
            allTrips.add(oTrip);
        long result = 0;
        DBTripsAdapter dba;
        dba = new DBTripsAdapter(mContext);
        dba.open();
        result = dba.upsertTrip(oTrip);
        dba.close();
        return result;
    }
    /**
     * Returns null when either credential is missing, or when the request, the JSON parsing or a
     * numeric conversion fails; otherwise it returns the parsed trips, which also replace the
     * cached list.
     */
    public static List<Trip> downloadAllTrips(Context context) {
        String regid;
        List<Trip> result = new ArrayList<>();
        regid = getRegistrationId(context);
        if (regid.equals("")) {
            return null;
        }
        String customerAccessKey;
        customerAccessKey = getCustomerAccessKey(context);
        if (customerAccessKey.equals("")) {
            return null;
        }
        // Download latest trips
        DBTripsAdapter dba;
        dba = new DBTripsAdapter(context);
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mGlobalConfig.getBASE_SERVER_URL()+"/mobilerequests.asmx/getTrips");
        HttpResponse response;
        try {
            dba.open();
            JSONObject jsonData = new JSONObject();
            jsonData.put( "notificationType", 1);
            // Both credentials are URL-encoded before they are placed into the JSON body as string
            // values.
            jsonData.put( "notificationToken", URLEncoder.encode(regid, "utf8"));
            jsonData.put( "customerAccessKey", URLEncoder.encode(customerAccessKey, "utf8"));
            httppost.setEntity(new StringEntity(jsonData.toString()));
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json; charset=utf-8");
            response = httpclient.execute(httppost);
            String responseStr = EntityUtils.toString(response.getEntity());
            JSONObject jsonResult = new JSONObject(responseStr);
            JSONArray jsonTrips;
            // Trips are read from the array under the key "d" of the response object; if that key
            // is missing, a JSONException is thrown and the method returns null.
            jsonTrips = jsonResult.getJSONArray("d");
            for (int i = 0; i < jsonTrips.length(); i++) {
                JSONObject jsonTrip = jsonTrips.getJSONObject(i);
                Trip t = new Trip();
                t.setTripId(jsonTrip.getInt("tripId"));
                t.setTripStatusId(jsonTrip.getInt("tripStatusId"));
                t.setPickUpAddress(jsonTrip.getString("pickUpAddress"));
                t.setPickUpCity(jsonTrip.getString("pickUpCity"));
                t.setPickUpState(jsonTrip.getString("pickUpState"));
                // Only the drop-off address fields, notes, the external access key and the contact
                // number tolerate JSON null; any other missing or null field throws and aborts the
                // whole download.
                if (!jsonTrip.isNull("dropOffAddress"))
                    t.setDropOffAddress(jsonTrip.getString("dropOffAddress"));
                if (!jsonTrip.isNull("dropOffCity"))
                    t.setDropOffCity(jsonTrip.getString("dropOffCity"));
                if (!jsonTrip.isNull("dropOffState"))
                    t.setDropOffState(jsonTrip.getString("dropOffState"));

                t.setDriverId(jsonTrip.getInt("driverId"));
                t.setCarNumber(jsonTrip.getInt("carNumber"));
                t.setDispatcherFare(jsonTrip.getDouble("dispatcherFare"));
                t.setDriverFare(jsonTrip.getDouble("driverFare"));
                t.setRoadTolls(jsonTrip.getDouble("roadTolls"));
                t.setDriverTip(jsonTrip.getDouble("driverTip"));
                t.setConvenienceFee(jsonTrip.getDouble("convenienceFee"));
                t.setFareTotal(jsonTrip.getDouble("fareTotal"));
                t.setOperatorId(jsonTrip.getInt("operatorId"));
                t.setDispatcherId(jsonTrip.getInt("dispatcherId"));

                t.setDispatchDateTime(jsonTrip.getLong("dispatchDateTime"));
                t.setScheduledPickUpDateTime(jsonTrip.getLong("scheduledPickUpDateTime"));
                t.setAcceptedDateTime(jsonTrip.getLong("acceptedDateTime"));
                t.setArrivalDateTime(jsonTrip.getLong("arrivalDateTime"));
                t.setPickUpDateTime(jsonTrip.getLong("pickUpDateTime"));
                t.setDropOffDateTime(jsonTrip.getLong("dropOffDateTime"));
                if (!jsonTrip.isNull("notes"))
                    t.setNotes(jsonTrip.getString("notes"));

                t.setRequestedPickUpDateTime(jsonTrip.getLong("requestedPickUpDateTime"));
                t.setSpecialFlags(jsonTrip.getInt("specialFlags"));
                t.setTripSourceId(jsonTrip.getInt("tripSourceId"));
                if (!jsonTrip.isNull("externalAccessKey"))
                    t.setExternalAccessKey(jsonTrip.getString("externalAccessKey"));
                t.setPickUpLatitude(jsonTrip.getDouble("pickUpLatitude"));
                t.setPickUpLongitude(jsonTrip.getDouble("pickUpLongitude"));
                t.setDropOffLatitude(jsonTrip.getDouble("dropOffLatitude"));
                t.setDropOffLongitude(jsonTrip.getDouble("dropOffLongitude"));
                t.setCustomerGpsLatitude(jsonTrip.getDouble("customerGpsLatitude"));
                t.setCustomerGpsLongitude(jsonTrip.getDouble("customerGpsLongitude"));
                if (!jsonTrip.isNull("contactNumber"))
                    t.setContactNumber(jsonTrip.getString("contactNumber"));

                // Each trip is written to the database as soon as it is parsed and takes the
                // adapter's returned value as its local id. If a later trip fails, the earlier
                // ones stay in the database while the cache keeps its previous list.
                t.setLocalTripId(dba.upsertTrip(t));
                result.add(t);
            }
            // update the MemoryCache in a "all trips" object
            updateAllTrips(result);
        } catch (NumberFormatException e) {
            return null;
        } catch (ClientProtocolException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (JSONException e) {
            return null;
        } finally {
            // Runs after success and after each caught exception, closing the adapter opened in
            // the try block.
            dba.close();
        }
        return result;
    }
    /**
     * Map image cache
     */
    public static HashMap<Long, SoftReference<Bitmap> > MapCache = new HashMap<Long, SoftReference<Bitmap> >();
    /**
     * The map field is public, so code that touches it directly bypasses the lock these accessors
     * take.
     */
    public static synchronized SoftReference<Bitmap> getMapCache(long key) {
        return MapCache.get(key);
    }
    public static synchronized void putMapCache(long key, SoftReference<Bitmap> map) {
        MapCache.put(key, map);
    }
    /**
     * Push notification helper functions
     */
    public static String getRegistrationId(Context context) {
        // Reads the ID under the config's key from the "AUTH" preferences, with an empty-string
        // default so that an absent value and an empty stored value take the same path.
        final SharedPreferences prefs = getAuthPreferences(context);
        String registrationId = prefs.getString(mGlobalConfig.getPROPERTY_REG_ID(), "");
        if (registrationId.isEmpty()) {
            Log.i(mGlobalConfig.getTAG(), "Registration not found.");
            return "";
        }
        // An ID stored under a different app version is treated as missing.
        int registeredVersion = prefs.getInt(mGlobalConfig.getPROPERTY_APP_VERSION(), Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(mGlobalConfig.getTAG(), "App version changed.");
            return "";
        }
        return registrationId;
    }
    public static String getCustomerAccessKey(Context context) {
        final SharedPreferences prefs = getAuthPreferences(context);
        String customerAccessKey = prefs.getString(mGlobalConfig.getPROPERTY_CUSTOMER_ACCESS_KEY(), "");
        if (customerAccessKey.isEmpty()) {
            Log.i(mGlobalConfig.getTAG(), "Registration not found.");
            return "";
        }
        // A key stored under a different app version is treated as missing.
        int registeredVersion = prefs.getInt(mGlobalConfig.getPROPERTY_APP_VERSION(), Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(mGlobalConfig.getTAG(), "App version changed.");
            return "";
        }
        return customerAccessKey;
    }
    /**
     * Stores the customer access key together with the current app version, so the saved key is
     * tied to the version that wrote it.
     */
    public static void saveCustomerAccessKey(Context context, String customerAccessKey) {
        int appVersion = getAppVersion(context);
        Log.i(mGlobalConfig.getTAG(), "Saving customer access key on app version " + appVersion);
        SharedPreferences.Editor editor = getAuthPreferences(context).edit();
        editor.putString(mGlobalConfig.getPROPERTY_CUSTOMER_ACCESS_KEY(), customerAccessKey);
        editor.putInt(mGlobalConfig.getPROPERTY_APP_VERSION(), appVersion);
        // commit writes synchronously and returns only after the preferences are stored.
        editor.commit();
    }
    public static SharedPreferences getAuthPreferences(Context context) {
        // One private preferences file, named "AUTH", holds every credential the helpers above
        // read and write.
        return context.getSharedPreferences("AUTH", Context.MODE_PRIVATE);
    }
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0);
            // The versionCode of this app's own package, compared against the version saved
            // alongside each credential.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * Starts at -1 until set; its getter and setter are not synchronized, unlike the trip
     * accessors.
     */
    private static long lastNotifiedTripId = -1;
    public static long getLastNotifiedTripId() {
        return lastNotifiedTripId;
    }
    public static void setLastNotifiedTripId(long lastNotifiedTripId) {
        MemoryCache.lastNotifiedTripId = lastNotifiedTripId;
    }
    public static boolean isFirstInit = false;
}
