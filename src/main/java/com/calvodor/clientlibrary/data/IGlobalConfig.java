package com.calvodor.clientlibrary.data;

/**
 * Settings that the client app hands to the library through MemoryCache.setGlobalConfig: push and
 * server addresses, preference keys, theme colour resources and map defaults.
 */
public interface IGlobalConfig {
    String getSENDER_ID();

    String getEXTRA_MESSAGE();

    String getPROPERTY_REG_ID();

    String getPROPERTY_CUSTOMER_ACCESS_KEY();

    String getPROPERTY_APP_VERSION();

    int getPLAY_SERVICES_RESOLUTION_REQUEST();

    String getTAG();

    String getC2DMIntent();

    /**
     * Implementations must override these names exactly as they are spelled here, this one
     * included.
     */
    String getNotifificationCategory();

    String getBASE_SERVER_URL();

    String getGOOGLE_MAPS_PLACES_API_KEY();

    String getBasePhoneNumber();

    int getWelcomeSubTextResourceId();

    int getPrimaryColor();

    int getPrimaryDarkColor();

    int getAccentColor();

    int getTextPrimaryColor();

    int getTextSecondaryColor();

    double getGPS_STARTING_LATITUDE();

    double getGPS_STARTING_LONGITUDE();

    boolean getSHOW_HANDICAP_OPTION();
}
