/*
 * Shows one trip's live status on a map with a sliding panel of trip details, for a trip id passed
 * in the arguments and read from MemoryCache. onCreate loads the trip. onCreateView builds the
 * map, its listeners and markers, then calls refreshTripInfo to fill every view from mTrip. While
 * the fragment is resumed, a local broadcast receiver re-reads the cached trip and redraws it
 * whenever a message for this trip arrives. Two tracking modes (own GPS and vehicle) drive the
 * camera through setTrackingStatus and focusOnGPS; mIgnoreCameraChange and cameraMoveTime stop
 * camera moves made by code from switching tracking off. The instance is retained, so isFirstInit
 * and lastCameraPosition restore the camera when the view is rebuilt.
 */
package com.calvodor.clientlibrary.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.calvodor.clientlibrary.LatLngInterpolator;
import com.calvodor.clientlibrary.MarkerAnimation;
import com.calvodor.clientlibrary.MemoryCache;
import com.calvodor.clientlibrary.R;
import com.calvodor.clientlibrary.Utils;
import com.calvodor.clientlibrary.data.Trip;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides Trip Information
 * Activities containing this fragment MUST implement the {@link
 * TripFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TripFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class TripFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the trip id and onCreate reads it back.
     */
    private static final String ARG_TRIP_ID = "TRIPID";

    /**
     * Trip snapshot taken from MemoryCache and replaced whenever a matching broadcast arrives;
     * refreshTripInfo dereferences it with no null check, so the cache must hold the trip before
     * the view is created.
     */
    private Trip mTrip;
    /**
     * Trip id from the arguments, or -1 when the fragment was created without arguments.
     */
    private long mTripId;
    private SharedPreferences mPrefs;

    /**
     * Set in onAttach and cleared in onDetach; onButtonPressed and onBackPressed check it for null
     * before use.
     */
    private OnFragmentInteractionListener mListener;
    private LayoutInflater inflater;

    private SlidingUpPanelLayout slidingLayout;
    private GoogleMap googleMap;
    /**
     * The three markers belong to the current GoogleMap; onCreateView nulls them so that a new map
     * gets its own markers.
     */
    private Marker pickUpMarker;
    private Marker dropOffMarker;
    private Marker carMarker;
    private MapView mapView;
    private ImageButton ibCarLocation;
    private ImageButton ibGpsLocation;

    /*Following are TextViews/ImageViews that needs to be populated - Expanded View*/
    private TextView tvDropOffLocation;
    private TextView tvPickUpLocation; // Pick Up Location
    private ImageView ivSedan; // Sedan Logo
    private ImageView ivLargeVehicle; // Large SUV Logo
    private ImageView ivExtraLargeVehicle; // X Large SUV Logo
    private ImageView ivPets;
    private ImageView ivHandicap;
    private TextView tvExtraNotes; // Special Instructions
    private TextView tvPrice; // Price
    private ProgressBar pbPrice; // Price Progress Bar
    private TextView tvETA; // ETA
    private ProgressBar pbETA; // Progress Bar for ETA
    private ScrollView svTrip;
    /*Following are TextViews/ImageViews that needs to be populated - Expanded View ends*/

    /*Following are TextViews/ImageViews that needs to be populated - Collapsed View*/
    private TextView tvInfoBar;// Means Informational message - can be 'Dispatching vehicle...', 'Waiting for passenger...', etc..

    private Timer refreshTimer;

    /**
     * Tracking modes; when both are true, setTrackingStatus centres on the device's own GPS fix
     * first and only falls back to the vehicle if that branch does not apply.
     */
    private boolean isCarTrackOn = true;
    private boolean isGpsOn = true;

    // Set to true while the camera is moved by code, so that the move does not turn GPS tracking off
    private boolean mIgnoreCameraChange = false;
    /**
     * elapsedRealtime at the end of the last camera move made by code; camera changes within 500
     * ms after it do not switch GPS tracking off.
     */
    private long cameraMoveTime = 0;

    private boolean isFirstInit = true; // False once the view has been created (instance is retained)
    /**
     * Updated on every camera change, including moves made by code, and used to restore the camera
     * when the retained instance gets a new view.
     */
    private CameraPosition lastCameraPosition;

    private boolean isTouchingMap = false;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param tripId - Trip Id
     * @return A new instance of fragment TripFragment.
     */
    public static TripFragment newInstance(Long tripId) {
        // The Long argument is unboxed by putLong, so a null tripId throws NullPointerException
        // here.
        TripFragment fragment = new TripFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_TRIP_ID, tripId);

        // Retaining the instance keeps mTrip, the tracking flags and lastCameraPosition across
        // activity recreation; only the view and map are rebuilt.
        fragment.setRetainInstance(true);
        fragment.setArguments(args);
        return fragment;
    }

    public TripFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the id becomes -1, and that id is still used for the cache lookup and
        // the title.
        if (getArguments() != null) {
            mTripId = getArguments().getLong(ARG_TRIP_ID);
        } else {
            mTripId = -1;
        }
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // The title is built from the id, e.g. trip 42 gives "Trip #42"; the cast requires the
        // host to be an ActionBarActivity.
        mTrip = MemoryCache.getTrip(mTripId);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle("Trip #" + String.valueOf(mTripId));

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.trip, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // refreshTripInfo redraws only from mTrip as it already is, while the request to the
        // server runs on a background thread.
        if (id == R.id.mnuTripRefresh) {
            refreshTripInfo();
            new RequestDriverGPSLocationAsync().execute();
        }
        // Returning the superclass result leaves the event unconsumed here, so other handlers
        // still see it.
        return super.onOptionsItemSelected(item);
    }

    /*This is a broadcast intent to monitor the data changes for this trip*/
    private BroadcastReceiver TripChangeNotifier = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            String messageType = bundle.getString("messageType");

            // Only these five message types cause a reload; any other type is ignored.
            if(messageType.equals("DISPATCHERFARE") || messageType.equals("SCHEDULEDPICKUPDATETIME")
                    || messageType.equals("TRIPSTATUS") || messageType.equals("TRIPEVENT") || messageType.equals("DRIVERGPS")){
                // The id arrives as a string and is parsed as an int, then widened to long for the
                // comparison; a non-numeric value throws NumberFormatException.
                int tripId = Integer.parseInt(bundle.getString("tripId"));

                if(tripId == mTripId) {
                    // The trip is re-read from MemoryCache, not from the intent, so the screen
                    // shows whatever the cache holds at this moment.
                    mTrip = MemoryCache.getTrip(tripId);
                    refreshTripInfo();
                }
            }
        }
    };

    /**
     * Registered in onResume and removed in onPause, so updates only arrive while the fragment is
     * resumed and the receiver is never registered twice.
     */
    private void registerIntents(Context context){
        LocalBroadcastManager.getInstance(context).
                registerReceiver(TripChangeNotifier,
                        new IntentFilter("com.calvodor.client.cd2m.intent"));
    }

    private void unregisterIntents(Context context){
        LocalBroadcastManager.getInstance(context).unregisterReceiver(TripChangeNotifier);

    }

    /**
     * Must run before refreshTripInfo or setTrackingStatus, since both use these fields without
     * null checks.
     */
    private void initializeViews(View v) {
        // SlidingUpPanelLayout is a custom layout to accommodate sliding up panels
        slidingLayout = (SlidingUpPanelLayout) v.findViewById(R.id.sliding_layout);

        tvPickUpLocation = (TextView) v.findViewById(R.id.tvPickUpLocation);
        tvDropOffLocation = (TextView) v.findViewById(R.id.tvDropOffLocation);
        ivSedan = (ImageView)v.findViewById(R.id.ivSedan); // Sedan Logo
        ivLargeVehicle = (ImageView) v.findViewById(R.id.ivLargeVehicle); // Large SUV Logo
        ivExtraLargeVehicle = (ImageView) v.findViewById(R.id.ivExtraLargeVehicle); // X Large SUV Logo
        ivPets = (ImageView) v.findViewById(R.id.ivPets);
        ivHandicap  = (ImageView) v.findViewById(R.id.ivHandicap);
        tvExtraNotes = (TextView) v.findViewById(R.id.tvExtraNotes); // Special Instructions
        tvPrice = (TextView) v.findViewById(R.id.tvPrice); // Price
        pbPrice = (ProgressBar) v.findViewById(R.id.pbPrice); // Progress Bar for Price
        tvETA = (TextView) v.findViewById(R.id.tvETA); // ETA
        pbETA = (ProgressBar) v.findViewById(R.id.pbETA); // Progress Bar for ETA

        ibCarLocation = (ImageButton) v.findViewById(R.id.ibCarLocation);
        ibGpsLocation = (ImageButton) v.findViewById(R.id.ibGpsLocation);

        tvInfoBar = (TextView)v.findViewById(R.id.tvInfoBar);
    }

    /**
     * Its condition matches the last else branch of status 2 in refreshTripInfo: dispatched, with
     * no drop-off, pick-up or arrival time recorded and a known scheduled time.
     */
    private void refreshArrival() {
        // Only while dispatched and the vehicle is still on the way to the pick up location

        if (mTrip.getTripStatusId() == 2 && mTrip.getDropOffDateTime() <= 0 && mTrip.getPickUpDateTime() <= 0 && mTrip.getArrivalDateTime() <= 0 && mTrip.getScheduledPickUpDateTime() != -1) {
            // Milliseconds left are turned into minutes and rounded up. For example, 90 s ahead
            // gives 1.5 and then 2, so "Arriving in 2 minutes"; 30 s ahead gives 1; any value from
            // now to just under one minute late rounds to 0, so "less than a minute"; a full 60 s
            // late gives -1, so "Driving to pick up location..."; 75 minutes ahead shows the short
            // clock time instead.
            int minToPickUp = (int) Math.ceil(((mTrip.getScheduledPickUpDateTime() - System.currentTimeMillis()) / 1000.0 / 60.0));
            if (minToPickUp < 0) {
                tvInfoBar.setText("Driving to pick up location...");
            } else if (minToPickUp < 1) {
                tvInfoBar.setText("Arriving in less than a minute...");
            } else if (minToPickUp == 1) {
                tvInfoBar.setText("Arriving in 1 minute...");
            } else if(minToPickUp < 60) {
                tvInfoBar.setText("Arriving in " + String.valueOf(minToPickUp) + " minutes...");
            } else {
                DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                tvInfoBar.setText("Schedule for " + df.format(new Date(mTrip.getScheduledPickUpDateTime())));
            }
            // Reposts itself every 5 s on the Handler of the calling thread while the condition
            // holds; once a milestone is recorded or the status changes, the next run does nothing
            // and the loop ends.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshArrival();
                }
            }, 5000); // A 5 seconds delay
        }
    }

    /**
     * Redraws the info bar, addresses, flag icons, price, markers and ETA from mTrip; it needs the
     * views and googleMap, so it can only run after onCreateView.
     */
    private void refreshTripInfo(){
        if(refreshTimer != null){
            refreshTimer.cancel();
        }

        // Status ids map to info bar texts; ids 5 and 7 share "Cancelled", and any id not listed
        // shows "Unknown".
        switch(mTrip.getTripStatusId()){
            case 1: // Searching
                tvInfoBar.setText("Dispatching vehicle...");
                break;
            case 2: // Dispatched - So Could be different

                // Milestones are checked from latest to earliest, so a trip with both pick-up and
                // drop-off times shows "Completed".
                if(mTrip.getDropOffDateTime() > 0){ // Drop off is done
                    tvInfoBar.setText("Completed");
                } else if(mTrip.getPickUpDateTime() > 0){
                    tvInfoBar.setText("Driving to drop off location...");
                } else if(mTrip.getArrivalDateTime() > 0){
                    tvInfoBar.setText("Waiting for passenger...");
                } else if(mTrip.getScheduledPickUpDateTime() == -1){
                    tvInfoBar.setText("Driving to pick up location...");
                } else {
                    refreshArrival();
                }
                break;
            case 5:
            case 7:
                tvInfoBar.setText("Cancelled");
                break;
            case 3:
                tvInfoBar.setText("Cancelled (Unable to locate passenger)");
                break;
            case 6: // No vehicles available
                tvInfoBar.setText("No vehicles available");
                break;
            default: // Unknown
                tvInfoBar.setText("Unknown");
                break;
        }
        tvPickUpLocation.setText(mTrip.getPickUpAddress());
        tvDropOffLocation.setText(mTrip.getDropOffAddress());

        // Special flag bits: 2 large vehicle, 8 extra large vehicle, 16 pets, 32 handicap
        int specialFlags = mTrip.getSpecialFlags();
        // Each bit toggles its icon on its own; for example, flags 18 (16 + 2) show the large
        // vehicle and pets icons and hide the other two.
        if ((specialFlags & 2) == 0) {
            ivLargeVehicle.setVisibility(View.GONE);
        } else {
            ivLargeVehicle.setVisibility(View.VISIBLE);
        }
        if ((specialFlags & 8) == 0) {
            ivExtraLargeVehicle.setVisibility(View.GONE);
        } else {
            ivExtraLargeVehicle.setVisibility(View.VISIBLE);
        }
        if ((specialFlags & 16) == 0) {
            ivPets.setVisibility(View.GONE);
        } else {
            ivPets.setVisibility(View.VISIBLE);
        }
        if ((specialFlags & 32) == 0) {
            ivHandicap.setVisibility(View.GONE);
        } else {
            ivHandicap.setVisibility(View.VISIBLE);
        }
        tvExtraNotes.setText(mTrip.getNotes());

        // Trip Price
        double tripPrice = mTrip.getDispatcherFare();
        boolean pendingPrice = false;
        // A fare of -1 means the price is pending: the progress bar is shown and the price text is
        // hidden, though the text is still set.
        if(tripPrice == -1){ // Pending Price
            pendingPrice = true;
        }
        pbPrice.setVisibility(pendingPrice ? View.VISIBLE : View.GONE);
        tvPrice.setVisibility(pendingPrice ? View.GONE : View.VISIBLE);

        // US currency formatting, e.g. 12.5 is shown as "$12.50".
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        tvPrice.setText(format.format(tripPrice));

        // Pick up and drop off markers are created once per map and never moved, so later address
        // or coordinate changes are not reflected on the map.
        if(pickUpMarker == null) {
            MarkerOptions mOptions = new MarkerOptions()
                    .draggable(false)
                    .alpha(0.8f)
                    .title(mTrip.getPickUpAddress())
                    .position(new LatLng(
                            mTrip.getPickUpLatitude(), mTrip.getPickUpLongitude()))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
            pickUpMarker = googleMap.addMarker(mOptions);
        }

        if(dropOffMarker == null) {
            MarkerOptions mOptions = new MarkerOptions()
                    .draggable(false)
                    .alpha(0.8f)
                    .title(mTrip.getDropOffAddress())
                    .position(new LatLng(
                            mTrip.getDropOffLatitude(), mTrip.getDropOffLongitude()))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
            dropOffMarker = googleMap.addMarker(mOptions);
        }

        // A latitude or longitude of exactly 0 is treated as no vehicle position, and the car
        // button is disabled.
        if(mTrip.getVehicleGpsLatitude() != 0 && mTrip.getVehicleGpsLongitude() != 0 ) {

            ibCarLocation.setEnabled(true);

            // The first known position places the marker; later positions animate it linearly from
            // where it was, and only then does the camera follow.
            if(carMarker == null) {
                MarkerOptions mOptions = new MarkerOptions()
                        .draggable(false)
                        .alpha(0.8f)
                        .title("Car #" + mTrip.getCarNumber())
                        .position(new LatLng(
                                mTrip.getVehicleGpsLatitude(), mTrip.getVehicleGpsLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_local_search_taxi));
                carMarker = googleMap.addMarker(mOptions);
            } else {
                MarkerAnimation.animateMarker(carMarker, new LatLng(
                        mTrip.getVehicleGpsLatitude(), mTrip.getVehicleGpsLongitude()), new LatLngInterpolator.Linear());
                // Re-applies the current flags so the camera moves to the new vehicle position; if
                // isGpsOn is also true, the own-GPS branch wins.
                if (isCarTrackOn) {
                    setTrackingStatus(isGpsOn, isCarTrackOn); // Follow the vehicle
                }
            }
        } else {
            ibCarLocation.setEnabled(false);
        }

        // ETA
        if(mTrip.getScheduledPickUpDateTime() != -1){ // ETA is known
            DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
            tvETA.setText(df.format(new Date(mTrip.getScheduledPickUpDateTime())));
            tvETA.setVisibility(View.VISIBLE);
            pbETA.setVisibility(View.GONE);
        } else {
            tvETA.setVisibility(View.GONE);
            pbETA.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Stores both flags, updates the button icons, then recentres the camera. It is called by the
     * two buttons, by the camera change listener when a user pan is detected, by onCreateView and
     * by refreshTripInfo.
     */
    private void setTrackingStatus(boolean bGpsOn, boolean bVehicleTracking) {
        isGpsOn = bGpsOn;
        isCarTrackOn = bVehicleTracking;

        boolean isLightTheme = true; // Only the light theme is used

        if(isLightTheme) {
            if (isGpsOn) {
                 ibGpsLocation.setImageResource(R.drawable.ic_location_active);
            } else {
                 ibGpsLocation.setImageResource(R.drawable.ic_location);
            }

            if (isCarTrackOn) {
                ibCarLocation.setImageResource(R.drawable.ic_local_search_taxi_highlighted);
            } else {
                ibCarLocation.setImageResource(R.drawable.ic_local_search_taxi);
            }
            ibGpsLocation.setBackgroundResource(R.drawable.abc_list_selector_holo_dark);
            ibCarLocation.setBackgroundResource(R.drawable.abc_list_selector_holo_dark);
        } else { // Dark Theme
            if (isGpsOn) {
                ibGpsLocation.getDrawable().mutate().setColorFilter(0xff33b5e5, PorterDuff.Mode.MULTIPLY);
            } else {
                ibGpsLocation.getDrawable().mutate().setColorFilter(0xccffffff, PorterDuff.Mode.MULTIPLY);
            }
            ibGpsLocation.setBackgroundResource(R.drawable.abc_list_selector_holo_light);
        }

        // Following own GPS needs the my-location layer and a fix; without a fix nothing moves
        // now, and onMyLocationChange recentres once one arrives.
        if(bGpsOn && googleMap != null && googleMap.isMyLocationEnabled()){ // My GPS
            Location location = googleMap.getMyLocation();
            if(location != null && location.getLatitude() != 0 && location.getLongitude() != 0 ) {
                focusOnGPS(location);
            }
        } else if(bVehicleTracking && googleMap != null && mTrip.getVehicleGpsLatitude() != 0 && mTrip.getVehicleGpsLongitude() != 0 ){ // My Vehicle
            // Builds a Location from the trip's vehicle data; accuracy is set only when positive,
            // otherwise focusOnGPS uses 100.
            Location location = new Location("");
            location.setLatitude(mTrip.getVehicleGpsLatitude());
            location.setLongitude(mTrip.getVehicleGpsLongitude());

            if(mTrip.getVehicleGpsAccuracy() > 0){
                location.setAccuracy((float)mTrip.getVehicleGpsAccuracy());
            }

            focusOnGPS(location);
        }
    }

    private void focusOnGPS(Location location){
        // The zoom is fitted to the accuracy within the smaller side of the map in dp. For
        // example, a 1080x1600 px map at density 3.0 gives 360 dp, with an accuracy of 100 when
        // the location has none.
        double density = getActivity().getResources().getDisplayMetrics().density;
        // Use the smaller side of the map to fit the accuracy circle
        float minSize = mapView.getMeasuredWidth();
        if(mapView.getMeasuredHeight() < mapView.getMeasuredWidth()){ // Get minimum
            minSize = mapView.getMeasuredHeight();
        }
        float zoomLevel = (float) Utils.calculateZoomLevel(minSize / density, location.hasAccuracy() ? location.getAccuracy() : 100);

        // The camera is reset to north-up and flat on every focus, on top of the new target and
        // zoom.
        CameraPosition gpsCamera = new CameraPosition.Builder()
                .target(new LatLng(location.getLatitude(), location.getLongitude()))
                .zoom(zoomLevel)
                .bearing(0)
                .tilt(0)
                .build();

        // Set before the animation so the camera changes fired during it do not switch GPS
        // tracking off; it is cleared on finish or cancel, and onFinish also stamps cameraMoveTime
        // to cover the next 500 ms.
        mIgnoreCameraChange = true;
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(gpsCamera),
                new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        mIgnoreCameraChange = false;
                    }

                    @Override
                    public void onFinish() {
                        mIgnoreCameraChange = false;
                        cameraMoveTime = SystemClock.elapsedRealtime();
                    }
                });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.inflater = inflater;

        // Inflated without attaching; the container attaches the returned view.
        View v = inflater.inflate(R.layout.fragment_trip, container, false);

        initializeViews(v);

        // Swaps the info bar's leading icon: the collapse icon when the panel is collapsed, the
        // expand icon when it is expanded or anchored.
        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelCollapsed(View panel) {
                tvInfoBar.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.navigation_collapse_light), null, null, null);
            }

            @Override
            public void onPanelExpanded(View panel) {
                tvInfoBar.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.navigation_expand_light), null, null, null);

            }

            @Override
            public void onPanelAnchored(View panel) {
                tvInfoBar.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.navigation_expand_light), null, null, null);
            }

            @Override
            public void onPanelHidden(View panel) {

            }
        });

        mapView = (MapView) v.findViewById(R.id.mapView);
        // MapView needs its lifecycle forwarded: onCreate here, then onResume, onPause,
        // onLowMemory, onSaveInstanceState and onDestroy in the matching callbacks below.
        mapView.onCreate(savedInstanceState);
        // Gets to GoogleMap from the MapView and does initialization stuff
        googleMap = mapView.getMap();
        // A new view has a new map, so the markers of the last one are added again
        pickUpMarker = dropOffMarker = carMarker = null;
        // The my-location layer is required by the GPS branch of setTrackingStatus and by the
        // location change listener.
        googleMap.setMyLocationEnabled(true);
        googleMap.setBuildingsEnabled(true);
        googleMap.setTrafficEnabled(true);

        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setRotateGesturesEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setTiltGesturesEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setCompassEnabled(false);
        // The built-in location button is hidden; ibGpsLocation toggles GPS tracking instead.
        uiSettings.setMyLocationButtonEnabled(false);
        googleMap.setMyLocationEnabled(true);

        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // A change counts as a user pan only when GPS tracking is on, no move by code is
                // in progress and more than 500 ms have passed since the last one; for example,
                // with a move finished at 10000 ms, a change at 10300 is ignored and one at 10600
                // turns GPS tracking off while keeping the vehicle flag.
                if(isGpsOn && !mIgnoreCameraChange && SystemClock.elapsedRealtime() - cameraMoveTime > 500) { // No Change and has been more that 500 ms
                    setTrackingStatus(false, isCarTrackOn); // Turn off GPS Tracking
                }
                lastCameraPosition = cameraPosition;
            }
        });

        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener(){
            @Override
            public void onMyLocationChange(Location location) {
                // Each new fix recentres the camera while GPS tracking is on; a fix at exactly 0
                // latitude or longitude is skipped.
                if (isGpsOn && location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                    focusOnGPS(location);
                }
            }
        });

        // Now, populate data
        refreshTripInfo();

        View.OnClickListener centerOnPickUpLocation = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A pick-up latitude of 0 is treated as having no coordinates; otherwise the
                // camera animates there at zoom 18.
                if(mTrip.getPickUpLatitude() != 0){
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(mTrip.getPickUpLatitude(), mTrip.getPickUpLongitude()), 18));
                }
            }
        };

        View.OnClickListener centerOnDropOffLocation = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mTrip.getDropOffLatitude() != 0){
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(mTrip.getDropOffLatitude(), mTrip.getDropOffLongitude()), 18));
                }

            }
        };

        tvPickUpLocation.setOnClickListener(centerOnPickUpLocation);
        tvDropOffLocation.setOnClickListener(centerOnDropOffLocation);

        // The first view starts at the pick-up point at zoom 18. moveCamera is instant, so the
        // flag and timestamp keep that move from counting as a user pan, and GPS tracking then
        // takes over at once if a fix is already known.
        if(isFirstInit){
            // Initially set camera to pick up location
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(mTrip.getPickUpLatitude(), mTrip.getPickUpLongitude()), 18));

            mIgnoreCameraChange = true;
            cameraMoveTime = SystemClock.elapsedRealtime();
            setTrackingStatus(true, false);
            isFirstInit = false; // Turn off first init now that we are initialized
        } else {
            // A rebuilt view restores the last camera and re-applies both tracking modes as they
            // were.
            if(lastCameraPosition != null){
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(lastCameraPosition));
                mIgnoreCameraChange = true;
                cameraMoveTime = SystemClock.elapsedRealtime();
            }
            setTrackingStatus(isGpsOn, isCarTrackOn);
        }

        ibGpsLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles GPS tracking and always turns vehicle tracking off, so the buttons keep
                // at most one mode on.
                setTrackingStatus(!isGpsOn, false); // Just Switch from present state
            }
        });

        ibCarLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles vehicle tracking and always turns GPS tracking off.
                setTrackingStatus(false, !isCarTrackOn); // Switch vehicle tracking mode
            }
        });

        return v;
    }


    /**
     * Forwards the uri to the host activity while attached; it does nothing after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails at attach time with a message naming
        // the activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Asks the host to show AllTripsFragment through a uri with scheme "fragment" and that class's
     * full name as its path; it reports the back press as handled even when no listener is
     * attached.
     */
    public boolean onBackPressed(){
        // We will open AllTripsFragment here
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("fragment").path(AllTripsFragment.class.getName());
        Uri uri = builder.build();
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }

        return true; // Handled back press
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives navigation requests as uris, such as the one built in onBackPressed.
         */
        public void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onDestroyView() {
        // The retained instance outlives its view, so the view's MapView is destroyed with it
        if(mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // After onDestroyView has nulled mapView this does nothing, so the map is destroyed only
        // once per view.
        if(mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Unregistered before the map pauses; the matching registration happens at the end of
        // onResume.
        unregisterIntents(getActivity());

        if(mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mapView != null) {
            mapView.onResume();
        }
        registerIntents(getActivity());

    }

    @Override
    public void onLowMemory() {
        if(mapView != null) {
            mapView.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Map state goes into the same bundle that is later passed to mapView.onCreate in
        // onCreateView.
        if(mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Posts the trip id and the two access keys as JSON to the server and returns true only when
     * the reply's "d" field is 1.
     */
    private class RequestDriverGPSLocationAsync extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Ask the server to request the driver's GPS location
            HttpClient httpclient = new DefaultHttpClient();
            // The endpoint is the configured base server URL followed by a fixed path.
            HttpPost httppost = new HttpPost(MemoryCache.getGlobalConfig().getBASE_SERVER_URL() + "/mobilerequests.asmx/requestDriverGPSLocation");

            boolean bSuccess = false;
            try {
                JSONObject jData = new JSONObject();
                jData.put("tripId", mTrip.getTripId());
                // Both keys are URL-encoded before being placed in the JSON, so the server
                // receives them in encoded form.
                jData.put("externalAccessKey", URLEncoder.encode(mTrip.getExternalAccessKey(), "utf8"));
                jData.put("customerAccessKey", URLEncoder.encode(MemoryCache.getCustomerAccessKey(getActivity()), "utf8"));
                httppost.setEntity(new StringEntity(jData.toString()));

                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json; charset=utf-8");
                HttpResponse response = httpclient.execute(httppost);
                String response_str = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(response_str);

                // Any reply value other than 1, a missing "d", a network error or a parse error
                // gives false.
                int result = json.getInt("d");
                bSuccess = result == 1;

            } catch (NumberFormatException e) {
                bSuccess = false;
            } catch (ClientProtocolException e) {
                bSuccess = false;
            } catch (IOException e) {
                bSuccess = false;
            } catch (JSONException e) {
                // Only JSON errors print a stack trace; the other failures return false silently.
                e.printStackTrace();
                bSuccess = false;
            }
            return bSuccess;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (success) {
            }
        }
    }
}
