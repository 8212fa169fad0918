/*
 * Shows an animated welcome card while a background task checks Google Play Services, gets or
 * reuses a GCM registration ID, and asks the server whether that ID is registered. The card's
 * parts fade in on a staggered schedule, and isBusyAnimating stays true until the last fade-in
 * ends. Task results and access-key broadcasts that arrive earlier are parked in pending flags and
 * replayed at that point. An unregistered device gets a button leading to NewTripFragment, while a
 * received customer access key shows a welcome-back text and moves on to AllTripsFragment. Because
 * the instance is retained, the show flags let a recreated view restore the reached state without
 * replaying the animations, and fragment switches go to the host activity as a Uri.
 */
package com.calvodor.clientlibrary.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calvodor.clientlibrary.MemoryCache;
import com.calvodor.clientlibrary.R;

import java.io.IOException;
import java.net.URLEncoder;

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
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link WelcomeFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link WelcomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class WelcomeFragment extends Fragment {

    /**
     * Argument keys that newInstance uses to store the two strings and onCreate uses to read them
     * back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    private LinearLayout llCompleteView;
    private LinearLayout llWelcomeCard;
    private TextView tvWelcomeTitle;
    private TextView tvWelcomeSubText;
    private TextView tvWelcomeText;
    private ProgressBar pbWelcomeProgress;
    private TextView tvWelcomeBack;
    private Button btnWelcomeButton;

    /**
     * True until the first onCreateView. Later view creations of this retained fragment, such as
     * after a configuration change, skip the intro animations and restore state from the flags
     * below.
     */
    private boolean isFirstTime = true;
    /**
     * Visibility state for the progress bar, the ready button and the welcome-back text. It is set
     * by processAsyncWorkResult and the broadcast receiver and read when a view is recreated.
     */
    private boolean showProgressBar = true;
    private boolean showButton = false;
    private boolean showTextView = false;

    /**
     * Set when a result or broadcast arrives while the intro animation still runs. The
     * end-of-intro runnable, or the next onCreateView, clears them and performs the deferred work.
     */
    private boolean pendingAsyncWorkResultProcessing = false;
    private boolean pendingWelcomeBackAnimation = false;
    /**
     * Starts true and is cleared only by the runnable posted for the end of the progress-bar
     * fade-in.
     */
    private boolean isBusyAnimating = true;

    /**
     * Application context, which stays valid across activity recreation for this retained
     * fragment. It is used for resources, preferences, toasts and the local broadcast manager.
     */
    private Context context;

    private Animation animWelcomeCard;
    private Animation animWelcomeTitle;
    private Animation animWelcomeSubtext;
    private Animation animWelcomeTextFadeIn;
    private Animation animWelcomeTextFadeOut;
    private Animation animWelcomeProgressFadeIn;
    private Animation animWelcomeProgressFadeOut;
    private Animation animWelcomeButtonFadeIn;

    private LayoutInflater inflater;
    /**
     * Result of the latest background run, kept so that its processing can wait until the
     * animations finish.
     */
    private AsyncWorkResult lastAsyncWorkResult;

    private String customerAccessKey;

    /**
     * Listens for local broadcasts with the action registered in registerIntents. Only the
     * CUSTOMERACCESSKEY message type is acted on; other types are ignored.
     */
    private BroadcastReceiver cd2mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle b = intent.getExtras();

            if (b.getString("messageType").equals("CUSTOMERACCESSKEY")) {
                customerAccessKey = b.getString("customerAccessKey");

                // The key is persisted through MemoryCache before the UI reacts.
                MemoryCache.saveCustomerAccessKey(context, customerAccessKey);

                // Records the welcome-back state so that a recreated view shows the welcome-back
                // text and switches on to AllTripsFragment.
                showButton = false;
                showProgressBar = false;
                showTextView = true;
                // During the intro the animation is deferred and runs when the intro ends.
                if(isBusyAnimating)
                    pendingWelcomeBackAnimation = true;
                else {
                    doWelcomeBackAnimation();
                }
            }
        }
    };
    private OnFragmentInteractionListener mListener;

    public WelcomeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment WelcomeFragment.
     */
    public static WelcomeFragment newInstance(String param1, String param2) {
        // Retain-instance is set here as well as in onCreate, so fields such as the flags and the
        // pending result survive configuration changes.
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setRetainInstance(true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // onCreate runs once for a retained fragment, so the animations are built and the
        // background work starts a single time rather than once per view.
        context = getActivity().getApplicationContext();

        prepareAnimations();

        work();
    }

    /**
     * Builds the staggered intro from a 1000 ms start delay and a 2000 ms step: the card starts at
     * 1000 ms, the title at 3000, the subtext at 5000, the status text at 7000 and the progress
     * bar at 9000 ms. Fade-outs start at once and keep their end state through fillAfter, and the
     * button fade-in waits 2000 ms.
     */
    private void prepareAnimations() {
        long animationStep = 2000;
        long animationStartDelay = 1000;

        animWelcomeCard = AnimationUtils.loadAnimation(context, R.anim.fade_in_slow);
        animWelcomeCard.setStartOffset(animationStartDelay);

        animWelcomeTitle = AnimationUtils.loadAnimation(context, R.anim.fade_in_slow);
        animWelcomeTitle.setStartOffset(animationStartDelay + animationStep);

        animWelcomeSubtext = AnimationUtils.loadAnimation(context, R.anim.fade_in_slow);
        animWelcomeSubtext.setStartOffset(animationStartDelay + 2*animationStep);

        animWelcomeTextFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in_slow);
        animWelcomeTextFadeIn.setStartOffset(animationStartDelay + 3*animationStep);

        animWelcomeProgressFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in_slow);
        animWelcomeProgressFadeIn.setStartOffset(animationStartDelay + 4*animationStep);

        animWelcomeTextFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out_slow);
        animWelcomeTextFadeOut.setStartOffset(0);
        animWelcomeTextFadeOut.setFillAfter(true);

        animWelcomeProgressFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out_slow);
        animWelcomeProgressFadeOut.setStartOffset(0);
        animWelcomeProgressFadeOut.setFillAfter(true);

        animWelcomeButtonFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in_slow);
        // doWelcomeBackAnimation also reuses this animation for the welcome-back text, so that
        // text starts appearing 2000 ms after the animation begins.
        animWelcomeButtonFadeIn.setStartOffset(animationStep);
    }

    /**
     * Must run on the UI thread with the views bound. It is called from onPostExecute, from the
     * end-of-intro runnable or from onCreateView.
     */
    private void processAsyncWorkResult() {
        switch (lastAsyncWorkResult.errorCode) {
            // Shows the Play Services resolution dialog, using the request code from the global
            // config. No retry is scheduled for this case.
            case -1: // recoverable Google Play Services error
                GooglePlayServicesUtil.getErrorDialog(lastAsyncWorkResult.googlePlayServiceResultCode, getActivity(), MemoryCache.getGlobalConfig().getPLAY_SERVICES_RESOLUTION_REQUEST()).show();
                break;
            case 0: // no error
                // Only an unregistered device changes the screen here; a registered result leaves
                // the progress state as it is.
                if(!lastAsyncWorkResult.isRegistered) {
                    animWelcomeTextFadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The offset is set to zero so the ready text fades in right after the
                            // old text has faded out. This also changes the shared animation for
                            // any later use.
                            animWelcomeTextFadeIn.setStartOffset(0);
                            tvWelcomeText.setText(R.string.WelcomeReadyText);
                            tvWelcomeText.startAnimation(animWelcomeTextFadeIn);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    tvWelcomeText.clearAnimation();
                    tvWelcomeText.startAnimation(animWelcomeTextFadeOut);
                    pbWelcomeProgress.clearAnimation();
                    pbWelcomeProgress.startAnimation(animWelcomeProgressFadeOut);
                    // The fade-out offset is 0, so the bar is removed from the layout once its
                    // fade-out duration has passed. fillAfter alone only keeps the bar
                    // transparent.
                    pbWelcomeProgress.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pbWelcomeProgress.setVisibility(View.GONE);
                        }
                    }, animWelcomeProgressFadeOut.getDuration()+animWelcomeProgressFadeOut.getStartOffset());
                    // The button fade-in has a 2000 ms offset, so the button appears after the
                    // text and the bar have started fading.
                    btnWelcomeButton.startAnimation(animWelcomeButtonFadeIn);
                    btnWelcomeButton.setVisibility(View.VISIBLE);
                    // Saved so that a recreated view shows the ready text and the button without
                    // animating.
                    showButton = true;
                    showProgressBar = false;
                    showTextView = false;
                }
                break;
            // Every other code, -2 through -9, shows a toast and reruns work after 15000 ms.
            // Retries repeat for as long as the errors do.
            default:
                Toast.makeText(context, "An error occurred. Retrying...", Toast.LENGTH_SHORT).show();
                // Created on the UI thread, during onPostExecute or view creation, so the retry is
                // posted to the main looper.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        work();
                    }
                }, 15000);
                break;
        }
    }

    /**
     * Runs the checks off the UI thread and hands the AsyncWorkResult back in onPostExecute.
     * errorCode stays 0 unless a step fails.
     */
    private void work() {
        new AsyncTask<Void, Void, AsyncWorkResult>() {
            protected AsyncWorkResult doInBackground(Void... params) {
                AsyncWorkResult result = new AsyncWorkResult();
                result.googlePlayServiceResultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                // A user-recoverable Play Services problem yields -1, which shows a dialog. Any
                // other non-success yields -2, which goes to the retry path.
                if(result.googlePlayServiceResultCode != ConnectionResult.SUCCESS) {
                    if (GooglePlayServicesUtil.isUserRecoverableError(result.googlePlayServiceResultCode))
                        result.errorCode = -1;
                    else
                        result.errorCode = -2;
                } else {
                    // A stored registration ID is reused. An empty string means none is stored, so
                    // a new one is requested from GCM.
                    result.regId = MemoryCache.getRegistrationId(context);
                    if(result.regId.equals("")) {
                        try {
                            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                            result.regId = gcm.register(MemoryCache.getGlobalConfig().getSENDER_ID());
                            // An empty ID from GCM counts as a failure (-3) and skips the server
                            // call.
                            if(result.regId.equals("")) {
                                result.errorCode = -3;
                                return result;
                            } else {
                                // The new ID is saved with the current app version in the auth
                                // preferences. commit writes synchronously, here on the background
                                // thread.
                                final SharedPreferences prefs = MemoryCache.getAuthPreferences(context);
                                // Get the version of the application
                                int appVersion = MemoryCache.getAppVersion(context);
                                Log.i(MemoryCache.getGlobalConfig().getTAG(), "Saving regId on app version " + appVersion);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString(MemoryCache.getGlobalConfig().getPROPERTY_REG_ID(), result.regId);
                                editor.putInt(MemoryCache.getGlobalConfig().getPROPERTY_APP_VERSION(), appVersion);
                                editor.commit();
                            }
                        } catch (IOException ex) {
                            // A registration I/O failure (-4) also skips the server call.
                            result.errorCode = -4;
                            return result;
                        }
                    }

                    // execute the request to the server
                    HttpClient httpclient = new DefaultHttpClient();
                    // Endpoint on the configured base URL. The body is JSON with notificationType
                    // 1 and the URL-encoded registration ID as notificationToken.
                    HttpPost httppost = new HttpPost(MemoryCache.getGlobalConfig().getBASE_SERVER_URL() + "/mobilerequests.asmx/getRegistrationStatus");

                    try {
                        JSONObject jsonData = new JSONObject();
                        jsonData.put("notificationType", 1);
                        jsonData.put("notificationToken", URLEncoder.encode(result.regId, "utf8"));

                        httppost.setEntity(new StringEntity(jsonData.toString()));
                        httppost.setHeader("Accept", "application/json");
                        httppost.setHeader("Content-type", "application/json; charset=utf-8");

                        HttpResponse httpResponse = httpclient.execute(httppost);
                        String responseStr = EntityUtils.toString(httpResponse.getEntity());

                        JSONObject response = new JSONObject(responseStr);

                        // The server wraps its answer in the field "d". A negative value gives -5,
                        // zero means not registered, and a positive value means registered; for
                        // example, 3 sets isRegistered to true.
                        int baseResponse = response.getInt("d");
                        if (baseResponse < 0)
                            result.errorCode = -5;
                        else
                            result.isRegistered = baseResponse > 0;
                    } catch(NumberFormatException nfe) {
                        // Each failure type maps to its own code, -6 to -9, and the caller retries
                        // on all of them.
                        result.errorCode = -6;
                    } catch (ClientProtocolException cpe) {
                        result.errorCode = -7;
                    } catch (IOException ioe) {
                        result.errorCode = -8;
                    } catch (JSONException je) {
                        result.errorCode = -9;
                    }
                }
                return result;
            }

            protected void onPostExecute(AsyncWorkResult result) {
                // Runs on the UI thread. While the intro animation runs, the result is stored and
                // processed when the intro ends.
                lastAsyncWorkResult = result;
                if(isBusyAnimating)
                    pendingAsyncWorkResultProcessing = true;
                else {
                    processAsyncWorkResult();
                }
            }
        }.execute(null, null, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes all items from the menu while this fragment is shown.
        menu.clear();
    }

    /**
     * An errorCode of 0 means success, and negative values identify the failing step as set in
     * work. isRegistered defaults to false, and regId stays null when the Play Services check
     * fails.
     */
    private class AsyncWorkResult {
        private int errorCode;
        private boolean isRegistered;
        private String regId;
        private int googlePlayServiceResultCode;
    }

    private void initializeViews(View v) {
        llWelcomeCard = (LinearLayout)v.findViewById(R.id.llWelcomeCard);
        tvWelcomeTitle = (TextView) v.findViewById(R.id.tvWelcomeTitle);
        tvWelcomeSubText = (TextView) v.findViewById(R.id.tvWelcomeSubText);
        tvWelcomeText = (TextView) v.findViewById(R.id.tvWelcomeText);
        pbWelcomeProgress = (ProgressBar) v.findViewById(R.id.pbWelcomeProgress);
        tvWelcomeBack = (TextView) v.findViewById(R.id.tvWelcomeBack);
        btnWelcomeButton = (Button) v.findViewById(R.id.btnWelcomeButton);
    }

    /**
     * Called from onResume and undone in onPause, so access-key broadcasts are received only while
     * the fragment is resumed.
     */
    private void registerIntents(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(cd2mBroadcastReceiver, new IntentFilter("com.calvodor.client.cd2m.intent"));
    }

    private void unregisterIntents(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cd2mBroadcastReceiver);
    }

    /**
     * Asks the host activity to show the named fragment. It sends a fragment-scheme Uri with the
     * class name as the path and animate and refreshOnInit set to true. Without an attached
     * listener nothing happens, not even the padding reset.
     */
    private void switchFragment(String fragmentName) {
        if (mListener != null) {
            llCompleteView.setPadding(0,0,0,0);
            mListener.onFragmentInteraction(
                    new Uri.Builder().scheme("fragment").path(fragmentName).appendQueryParameter("animate", "true").appendQueryParameter("refreshOnInit", "true").build()
            );
        }
    }

    /**
     * Fades out the status text and the progress bar, then fades in the welcome-back text using
     * the button animation. After that animation's 2000 ms offset plus its duration, it moves to
     * AllTripsFragment.
     */
    private void doWelcomeBackAnimation() {
        tvWelcomeText.clearAnimation();
        tvWelcomeText.startAnimation(animWelcomeTextFadeOut);
        pbWelcomeProgress.clearAnimation();
        pbWelcomeProgress.startAnimation(animWelcomeProgressFadeOut);
        tvWelcomeBack.startAnimation(animWelcomeButtonFadeIn);
        tvWelcomeBack.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvWelcomeBack.clearAnimation();
                switchFragment(AllTripsFragment.class.getName());
            }
        }, animWelcomeButtonFadeIn.getDuration()+animWelcomeButtonFadeIn.getStartOffset());
        // Visibility is set right after the animation starts, so the text becomes visible as the
        // fade-in plays.
        tvWelcomeBack.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_welcome, container, false);

        initializeViews(v);
        // The inflated root must be a LinearLayout; switchFragment later clears its padding.
        llCompleteView = (LinearLayout) v;

        llCompleteView.setBackgroundColor(getResources().getColor(MemoryCache.getGlobalConfig().getPrimaryColor()));
        tvWelcomeSubText.setText(getText(MemoryCache.getGlobalConfig().getWelcomeSubTextResourceId()));
        // Index 2 of getCompoundDrawables is the right-hand drawable. mutate keeps the color
        // filter from affecting other users of the same drawable.
        btnWelcomeButton.getCompoundDrawables()[2].mutate().setColorFilter(0xFF0099CC, PorterDuff.Mode.MULTIPLY); // '2' is index of drawableRight

        // On the first view, plays the staggered intro and schedules the end-of-intro runnable.
        if(isFirstTime) {
            isFirstTime = false;

            llWelcomeCard.startAnimation(animWelcomeCard);
            tvWelcomeTitle.startAnimation(animWelcomeTitle);
            tvWelcomeSubText.startAnimation(animWelcomeSubtext);
            tvWelcomeText.startAnimation(animWelcomeTextFadeIn);
            pbWelcomeProgress.startAnimation(animWelcomeProgressFadeIn);
            // Posted for the progress fade-in's offset plus its duration, that is 9000 ms plus the
            // fade length, when the last intro animation ends. It clears isBusyAnimating and
            // replays deferred work, handling the result before the welcome-back animation.
            pbWelcomeProgress.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pbWelcomeProgress.clearAnimation();
                    isBusyAnimating = false;
                    if(pendingAsyncWorkResultProcessing) {
                        pendingAsyncWorkResultProcessing = false;
                        processAsyncWorkResult();
                    }
                    if(pendingWelcomeBackAnimation) {
                        pendingWelcomeBackAnimation = false;
                        doWelcomeBackAnimation();
                    }
                }
            }, animWelcomeProgressFadeIn.getDuration()+animWelcomeProgressFadeIn.getStartOffset());
        } else {
            // On a recreated view, processes a result that was deferred, then restores visibility
            // from the saved flags.
            if(pendingAsyncWorkResultProcessing) {
                pendingAsyncWorkResultProcessing = false;
                processAsyncWorkResult();
            }

            pbWelcomeProgress.setVisibility(showProgressBar ? View.VISIBLE : View.INVISIBLE);
            if(showButton) {
                tvWelcomeText.setText(R.string.WelcomeReadyText);
                btnWelcomeButton.setVisibility(View.VISIBLE);
            }
            else
                btnWelcomeButton.setVisibility(View.INVISIBLE);

            // The welcome-back state means the key was already received, so the fragment switches
            // to AllTripsFragment at once.
            if(showTextView) {
                tvWelcomeBack.setVisibility(View.VISIBLE);
                tvWelcomeText.setVisibility(View.INVISIBLE);
                switchFragment(AllTripsFragment.class.getName());
            }
            else
                tvWelcomeBack.setVisibility(View.INVISIBLE);
        }

        // The ready button leads to NewTripFragment.
        btnWelcomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchFragment(NewTripFragment.class.getName());
            }
        });

        return v;
    }

    /**
     * Forwards any Uri to the host activity when a listener is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host activity must implement OnFragmentInteractionListener; otherwise attaching fails
     * with a ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
        // Cleared on detach, so switchFragment and onButtonPressed do nothing while no activity is
        // attached.
        mListener = null;
    }

    /**
     * Always returns false; this fragment consumes no back presses.
     */
    public boolean onBackPressed() { return false; }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Unregistered before the superclass pause, mirroring the registration done after
        // super.onResume.
        unregisterIntents(context);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerIntents(context);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives Uris such as the fragment-switch requests built by switchFragment.
         */
        public void onFragmentInteraction(Uri uri);
    }

}
