/*
 * Routes all navigation through one fragment container: fragments and notification intents both
 * end up in onFragmentInteraction, which builds the target fragment from the URI and swaps it in
 * with replace. onCreate adds the welcome screen only on a fresh start and then checks the launch
 * intent for a trip. onNewIntent repeats that check for intents delivered to a running instance.
 * Back presses are offered to the trip and welcome screens before the default handling.
 */
package com.calvodor.clientlibrary.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import com.calvodor.clientlibrary.MemoryCache;
import com.calvodor.clientlibrary.R;

/**
 * Hosts one screen at a time in its container. A fragment asks for another screen with a
 * "fragment" URI whose path is the target's class name, with the animate, refreshOnInit and, for
 * the trip screen, tripId query values. A "tripId" extra (from a notification) opens that trip.
 */
public class MainClientActivity extends ActionBarActivity implements
        WelcomeFragment.OnFragmentInteractionListener,
        AllTripsFragment.OnFragmentInteractionListener,
        TripFragment.OnFragmentInteractionListener,
        NewTripFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_client);
        // A non-null bundle means the framework is recreating the activity and restores the
        // existing fragment itself, so adding again would stack a second welcome screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, WelcomeFragment.newInstance(null, null))
                    .commit();
        }
        // Runs after the welcome screen is queued, so a trip opened from a notification replaces
        // it instead of being covered by it.
        openTripFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls see the notification that just
        // arrived, not the one that first started the activity.
        setIntent(intent);
        openTripFromIntent(intent);
    }

    private void openTripFromIntent(Intent intent) {
        long tripId = intent.getLongExtra("tripId", -1);
        // -1 is the default when the extra is absent, so an ordinary launch opens nothing.
        if (tripId == -1) {
            return;
        }
        // The cache may be empty when a notification starts the app, so the stored trips are
        // loaded before the trip screen is built.
        if (MemoryCache.getTrips() == null) {
            MemoryCache.loadTrips(getApplicationContext());
        }
        // Builds the same URI a fragment would send, so notification launches share one path;
        // animate is absent here and parses as false.
        onFragmentInteraction(new Uri.Builder().scheme("fragment").path(TripFragment.class.getName())
                .appendQueryParameter("tripId", String.valueOf(tripId)).build());
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        if (!"fragment".equals(uri.getScheme())) {
            return;
        }
        String name = uri.getLastPathSegment();
        // parseBoolean gives false for a missing (null) value and true only for "true" in any
        // case, so refreshOnInit and animate default to off.
        boolean refreshOnInit = Boolean.parseBoolean(uri.getQueryParameter("refreshOnInit"));
        Fragment fragment;
        if (TripFragment.class.getName().equals(name)) {
            // tripId is required for this target: a missing value makes Long.parseLong throw
            // NumberFormatException.
            fragment = TripFragment.newInstance(Long.parseLong(uri.getQueryParameter("tripId")));
        } else if (AllTripsFragment.class.getName().equals(name)) {
            fragment = AllTripsFragment.newInstance(refreshOnInit);
        } else if (NewTripFragment.class.getName().equals(name)) {
            fragment = NewTripFragment.newInstance();
        } else {
            // Any other class name, WelcomeFragment's included, is ignored without navigating.
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (Boolean.parseBoolean(uri.getQueryParameter("animate"))) {
            // Set before replace so the fade applies to that operation.
            ft.setCustomAnimations(R.anim.fade_in_slow, R.anim.fade_out_slow);
        }
        // No addToBackStack call, so the previous screen is removed rather than kept for the back
        // button.
        ft.replace(R.id.container, fragment).commit();
    }

    /**
     * The current screen gets the back press first; only when it leaves it does the activity
     * handle it.
     */
    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        boolean handled = false;
        if (current instanceof TripFragment) {
            handled = ((TripFragment) current).onBackPressed();
        } else if (current instanceof WelcomeFragment) {
            handled = ((WelcomeFragment) current).onBackPressed();
        }
        if (!handled) {
            super.onBackPressed();
        }
    }
}
