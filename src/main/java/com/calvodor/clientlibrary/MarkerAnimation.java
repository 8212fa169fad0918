package com.calvodor.clientlibrary;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MarkerAnimation {
    /**
     * This is a float so the time division below is done in floating point.
     */
    private static final float DURATION_MS = 3000;

    /**
     * Moves the marker from where it is to finalPosition over three seconds, one step per frame
     * on the calling thread's looper.
     */
    public static void animateMarker(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator) {
        final LatLng startPosition = marker.getPosition();
        // The handler binds to the calling thread's looper, so the caller needs one, for example
        // the main thread.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // t is capped at 1 so the last frame lands on finalPosition. At 1500 ms, t is 0.5,
                // which the accelerate-decelerate curve keeps at 0.5.
                float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / DURATION_MS);
                marker.setPosition(latLngInterpolator.interpolate(interpolator.getInterpolation(t), startPosition, finalPosition));
                if (t < 1) {
                    // Frames repeat every 16 ms until t reaches 1.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }
}
