package com.calvodor.clientlibrary.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.calvodor.clientlibrary.AllTripsArrayAdapter;
import com.calvodor.clientlibrary.MemoryCache;
import com.calvodor.clientlibrary.R;

/**
 * The customer's trips, newest first, under a search box. Opened with refreshOnInit it downloads
 * the trips from the server; until then it shows those in the local store.
 */
public class AllTripsFragment extends Fragment {
    private static final String ARG_REFRESH_ON_INIT = "refreshOnInit";

    private boolean mRefreshOnInit;
    private Context context;
    private AllTripsArrayAdapter adapter;
    private OnFragmentInteractionListener mListener;

    /**
     * Any push message may have changed a trip, so the rows are filtered again.
     */
    private BroadcastReceiver cd2mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // adapter is set in onCreateView, which runs before onResume registers this receiver,
            // so it is set here.
            adapter.refreshFilter();
        }
    };

    public static AllTripsFragment newInstance(boolean refreshOnInit) {
        AllTripsFragment fragment = new AllTripsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_REFRESH_ON_INIT, refreshOnInit);
        fragment.setArguments(args);
        return fragment;
    }

    public AllTripsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as with the empty constructor, no download is made on init.
        if (getArguments() != null) {
            mRefreshOnInit = getArguments().getBoolean(ARG_REFRESH_ON_INIT);
        }
        // The application context is kept so the background download and the broadcast manager
        // hold no reference to the activity.
        context = getActivity().getApplicationContext();
        // The local store is read only while the cache is empty, and the read runs on the main
        // thread.
        if (MemoryCache.getTrips() == null) {
            MemoryCache.loadTrips(context);
        }
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_all_trips, container, false);
        ListView lvTrips = (ListView) v.findViewById(R.id.lvTrips);
        EditText etSearch = (EditText) v.findViewById(R.id.etSearch);

        adapter = new AllTripsArrayAdapter(getActivity());
        adapter.setOnNewTripButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener gets a fragment-scheme URI whose path is the class to show, with
                // animate=true.
                switchFragment(new Uri.Builder().scheme("fragment").path(NewTripFragment.class.getName())
                        .appendQueryParameter("animate", "true").build());
            }
        });
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switchFragment(new Uri.Builder().scheme("fragment").path(TripFragment.class.getName())
                        .appendQueryParameter("animate", "true")
                        .appendQueryParameter("tripId", String.valueOf(adapter.getItem(position).getTripId())).build());
            }
        });
        lvTrips.setAdapter(adapter);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.getFilter().filter(s.toString());
            }
        });

        if (mRefreshOnInit) {
            // The flag is cleared so that building the view again, for example on return from the
            // back stack, does not download again.
            mRefreshOnInit = false;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The download runs off the main thread; the refilter in onPostExecute runs
                    // back on it.
                    MemoryCache.downloadAllTrips(context);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    adapter.refreshFilter();
                }
            }.execute();
        }
        return v;
    }

    private void switchFragment(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, or attaching fails with this message.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, switchFragment drops clicks instead of calling a gone activity.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(context).registerReceiver(cd2mBroadcastReceiver, new IntentFilter("com.calvodor.client.cd2m.intent"));
    }

    @Override
    public void onPause() {
        // This unregisters from the same application-context manager that onResume registered
        // with, before super.onPause runs.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cd2mBroadcastReceiver);
        super.onPause();
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
