/*
 * Collects a trip request from a form, checks the pick-up fields and posts the request as JSON
 * from a background task. requestTrip copies the views into a Trip and disables the button.
 * RequestTripAsync sends it, and its onPostExecute, on the main thread, re-enables the button,
 * stores the returned keys and trip in MemoryCache, then asks the host activity through the
 * listener set in onAttach to open the new trip. The views are found in onCreateView, which must
 * have run before the button can call requestTrip.
 */
package com.calvodor.clientlibrary.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.calvodor.clientlibrary.MemoryCache;
import com.calvodor.clientlibrary.R;
import com.calvodor.clientlibrary.data.Trip;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form for a new trip. The pick-up address, city and state are required; the special flags
 * are bits: 2 large vehicle, 8 extra large vehicle, 16 pets, 32 handicap.
 */
public class NewTripFragment extends Fragment {
    private EditText etPickUpAddress;
    private EditText etPickUpCity;
    private EditText etPickUpState;
    private EditText etDropOffAddress;
    private EditText etDropOffCity;
    private EditText etDropOffState;
    private EditText etNotes;
    private EditText etContactPhone;
    private CheckBox cbLargeVehicle;
    private CheckBox cbExtraLargeVehicle;
    private CheckBox cbPets;
    private CheckBox cbHandicap;
    private Button btnRequestTrip;

    /**
     * Application context, taken in onCreate so the background task can still use it for toasts
     * and cache writes after the fragment is detached.
     */
    private Context context;
    /**
     * Set while attached and cleared in onDetach; the task checks it because the reply may arrive
     * after the user has left.
     */
    private OnFragmentInteractionListener mListener;

    public static NewTripFragment newInstance() {
        return new NewTripFragment();
    }

    public NewTripFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is non-null here because onAttach has already run.
        context = getActivity().getApplicationContext();
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
    }

    private void initializeViews(View v) {
        etPickUpAddress = (EditText) v.findViewById(R.id.etPickUpAddress);
        etPickUpCity = (EditText) v.findViewById(R.id.etPickUpCity);
        etPickUpState = (EditText) v.findViewById(R.id.etPickUpState);
        etDropOffAddress = (EditText) v.findViewById(R.id.etDropOffAddress);
        etDropOffCity = (EditText) v.findViewById(R.id.etDropOffCity);
        etDropOffState = (EditText) v.findViewById(R.id.etDropOffState);
        etNotes = (EditText) v.findViewById(R.id.etNotes);
        etContactPhone = (EditText) v.findViewById(R.id.etContactPhone);
        cbLargeVehicle = (CheckBox) v.findViewById(R.id.cbLargeVehicle);
        cbExtraLargeVehicle = (CheckBox) v.findViewById(R.id.cbExtraLargeVehicle);
        cbPets = (CheckBox) v.findViewById(R.id.cbPets);
        cbHandicap = (CheckBox) v.findViewById(R.id.cbHandicap);
        btnRequestTrip = (Button) v.findViewById(R.id.btnRequestTrip);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_trip, container, false);
        initializeViews(v);
        // Whether the handicap option is offered comes from the cached global configuration; GONE
        // also removes the space the box would take.
        cbHandicap.setVisibility(MemoryCache.getGlobalConfig().getSHOW_HANDICAP_OPTION() ? View.VISIBLE : View.GONE);
        btnRequestTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestTrip();
            }
        });
        return v;
    }

    /**
     * Marks each empty required field; only a complete form is sent.
     */
    private void requestTrip() {
        boolean valid = true;
        // All three fields are checked rather than stopping at the first empty one, so every error
        // shows at once; whitespace-only text counts as empty.
        for (EditText required : new EditText[] { etPickUpAddress, etPickUpCity, etPickUpState }) {
            if (required.getText().toString().trim().isEmpty()) {
                required.setError("Required");
                valid = false;
            }
        }
        if (!valid) {
            return;
        }

        // Drop-off fields, notes and phone are copied even when empty; only the pick-up fields
        // were required.
        Trip t = new Trip();
        t.setTripStatusId(1);
        t.setPickUpAddress(etPickUpAddress.getText().toString());
        t.setPickUpCity(etPickUpCity.getText().toString());
        t.setPickUpState(etPickUpState.getText().toString());
        t.setDropOffAddress(etDropOffAddress.getText().toString());
        t.setDropOffCity(etDropOffCity.getText().toString());
        t.setDropOffState(etDropOffState.getText().toString());
        t.setNotes(etNotes.getText().toString());
        t.setContactNumber(etContactPhone.getText().toString());
        // Each box adds its own bit, so the flags combine by OR; for example large vehicle and
        // pets checked gives 2 | 16 = 18.
        t.setSpecialFlags((cbLargeVehicle.isChecked() ? 2 : 0) | (cbExtraLargeVehicle.isChecked() ? 8 : 0)
                | (cbPets.isChecked() ? 16 : 0) | (cbHandicap.isChecked() ? 32 : 0));
        // The requested pick-up time is the moment of the tap, in epoch milliseconds.
        t.setRequestedPickUpDateTime(System.currentTimeMillis());

        // Disabled so a second tap cannot send a duplicate request while one is in flight;
        // onPostExecute enables it again whatever the outcome.
        btnRequestTrip.setEnabled(false);
        new RequestTripAsync(t).execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a readable message if the host activity does not implement
            // the listener.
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

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Sends the trip to the server. The reply's "d" holds the new trip id (-1 when refused), the
     * trip's external access key and the customer's access key; a refusal or any network or
     * parse failure gives null.
     */
    private class RequestTripAsync extends AsyncTask<Void, Void, JSONObject> {
        /**
         * This same object later receives the server's trip id and access key and is what gets
         * cached.
         */
        private final Trip trip;

        RequestTripAsync(Trip trip) {
            this.trip = trip;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(MemoryCache.getGlobalConfig().getBASE_SERVER_URL() + "/mobilerequests.asmx/requestTrip");
            try {
                JSONObject jsonData = new JSONObject();
                jsonData.put("notificationType", 1);
                // The registration id and customer key are URL-encoded as UTF-8 before going into
                // the JSON body, so they travel percent-encoded inside their JSON strings.
                jsonData.put("notificationToken", URLEncoder.encode(MemoryCache.getRegistrationId(context), "utf8"));
                jsonData.put("customerAccessKey", URLEncoder.encode(MemoryCache.getCustomerAccessKey(context), "utf8"));
                jsonData.put("pickUpAddress", trip.getPickUpAddress());
                jsonData.put("pickUpCity", trip.getPickUpCity());
                jsonData.put("pickUpState", trip.getPickUpState());
                jsonData.put("dropOffAddress", trip.getDropOffAddress());
                jsonData.put("dropOffCity", trip.getDropOffCity());
                jsonData.put("dropOffState", trip.getDropOffState());
                jsonData.put("notes", trip.getNotes());
                jsonData.put("contactNumber", trip.getContactNumber());
                jsonData.put("specialFlags", trip.getSpecialFlags());
                jsonData.put("requestedPickUpDateTime", trip.getRequestedPickUpDateTime());

                httppost.setEntity(new StringEntity(jsonData.toString()));
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json; charset=utf-8");

                HttpResponse httpResponse = httpclient.execute(httppost);
                // The result sits inside a "d" object; a reply without "d" or tripId throws
                // JSONException and ends as null, just like a network failure.
                JSONObject reply = new JSONObject(EntityUtils.toString(httpResponse.getEntity())).getJSONObject("d");
                // A negative tripId is the refusal marker: for example -1 returns null, which
                // shows the failure toast.
                return reply.getLong("tripId") < 0 ? null : reply;
            } catch (IOException e) {
                return null;
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            // Runs on the main thread, so views and the cache can be touched; the button is
            // re-enabled first so a failure leaves the form usable for another try.
            btnRequestTrip.setEnabled(true);
            if (reply == null) {
                Toast.makeText(context, "The trip could not be requested.", Toast.LENGTH_SHORT).show();
                return;
            }
            // optString yields an empty string when the key is absent, so such a reply saves an
            // empty customer key.
            MemoryCache.saveCustomerAccessKey(context, reply.optString("customerAccessKey"));

            trip.setTripId(reply.optLong("tripId"));
            trip.setExternalAccessKey(reply.optString("externalAccessKey"));
            // Loading first means the new trip joins the trips already stored instead of going
            // into an empty cache.
            if (MemoryCache.getTrips() == null) {
                MemoryCache.loadTrips(context);
            }
            MemoryCache.upsertTrip(context, trip);

            // Null after onDetach, when the user left before the reply came; the trip is still
            // cached but no screen opens.
            if (mListener != null) {
                // animate=true makes the trip screen fade in as it replaces this form.
                mListener.onFragmentInteraction(new Uri.Builder().scheme("fragment").path(TripFragment.class.getName())
                        .appendQueryParameter("animate", "true")
                        .appendQueryParameter("tripId", String.valueOf(trip.getTripId())).build());
            }
        }
    }
}
