/*
 * Supplies the fixed configuration that the client library reads through IGlobalConfig: messaging
 * identifiers, preference keys, the server base URL, a map start point, a feature flag, and
 * resource ids for the theme colours and welcome text. Every getter returns its field or resource
 * id unchanged, and no code here changes a field after construction. MyActivity and
 * GcmIntentService each install a new instance into MemoryCache when none is set.
 */
package com.obvorio.client;

import com.calvodor.clientlibrary.data.IGlobalConfig;

class BaseGlobalConfig implements IGlobalConfig {


    private String SENDER_ID = "";
    /**
     * Tag used on log messages.
     */
    private String TAG = "";
    private String C2DMIntent = "com.google.android.c2dm.intent.RECEIVE";

    private String NotifificationCategory = "com.obvorio.client"; // Base package name of the client app
    /**
     * Taken from the system property BASE_SERVER_URL, with the built-in default used when the
     * property is unset. Callers append paths such as "/mobilerequests.asmx/getTripMapPreview", so
     * the value should not end with a slash.
     */
    private String BASE_SERVER_URL = System.getProperty("BASE_SERVER_URL", "http://203.0.113.10/api");
    private String GOOGLE_MAPS_PLACES_API_KEY = "";
    private String basePhoneNumber = "";

    // Default map starting point
    private double GPS_STARTING_LATITUDE = 40.6648778;
    private double GPS_STARTING_LONGITUDE = -73.886868;

    private boolean SHOW_HANDICAP_OPTION = false;

    @Override
    public String getSENDER_ID() {
        return SENDER_ID;
    }

    @Override
    public String getEXTRA_MESSAGE() {
        return EXTRA_MESSAGE;
    }

    @Override
    public String getPROPERTY_REG_ID() {
        return PROPERTY_REG_ID;
    }

    @Override
    public String getPROPERTY_CUSTOMER_ACCESS_KEY() {
        return PROPERTY_CUSTOMER_ACCESS_KEY;
    }

    @Override
    public String getPROPERTY_APP_VERSION() {
        return PROPERTY_APP_VERSION;
    }

    @Override
    public int getPLAY_SERVICES_RESOLUTION_REQUEST() {
        return PLAY_SERVICES_RESOLUTION_REQUEST;
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public String getC2DMIntent() {
        return C2DMIntent;
    }

    @Override
    public String getNotifificationCategory() {
        return NotifificationCategory;
    }

    @Override
    public String getBASE_SERVER_URL() {
        return BASE_SERVER_URL;
    }

    @Override
    public String getGOOGLE_MAPS_PLACES_API_KEY() {
        return GOOGLE_MAPS_PLACES_API_KEY;
    }

    @Override
    public String getBasePhoneNumber() {
        return basePhoneNumber;
    }

    /**
     * Declared below the getters, but initialised with the other fields during construction, so no
     * getter sees them unset.
     */
    private String EXTRA_MESSAGE = "message";
    private String PROPERTY_REG_ID = "registration_id";
    private String PROPERTY_CUSTOMER_ACCESS_KEY = "customer_access_key";
    private String PROPERTY_APP_VERSION = "appVersion";
    private int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    public int getWelcomeSubTextResourceId() {
        // Returns an R resource id rather than the text itself; callers resolve it through
        // Resources.
        return R.string.BaseWelcomeSubText;
    }

    //theme colors
    @Override
    public int getPrimaryColor() {
        // The colour getters return R.color ids, not ARGB values; resolve them through the
        // context's Resources before use.
        return R.color.primary;
    }

    @Override
    public int getPrimaryDarkColor() {
        return R.color.primary_dark;
    }

    @Override
    public int getAccentColor() {
        return R.color.accent;
    }

    @Override
    public int getTextPrimaryColor() {
        return R.color.text_primary;
    }

    @Override
    public int getTextSecondaryColor() {
        return R.color.text_secondary;
    }

    @Override
    public double getGPS_STARTING_LATITUDE() {
        return GPS_STARTING_LATITUDE;
    }

    @Override
    public double getGPS_STARTING_LONGITUDE() {
        return GPS_STARTING_LONGITUDE;
    }

    @Override
    public boolean getSHOW_HANDICAP_OPTION(){
        return SHOW_HANDICAP_OPTION;
    }
} // End BaseGlobalConfig Class
