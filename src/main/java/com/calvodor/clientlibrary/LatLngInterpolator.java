package com.calvodor.clientlibrary;

import com.google.android.gms.maps.model.LatLng;

/**
 * Gives the position at a fraction (0 to 1) of the way from one point to another.
 */
public interface LatLngInterpolator {
    public LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Straight-line interpolation of latitude and longitude.
     */
    public class Linear implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            // Fraction 0 gives a and 1 gives b; halfway from latitude 10 to 20 gives 15. Fractions
            // outside 0 to 1 go past the ends.
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }
}
