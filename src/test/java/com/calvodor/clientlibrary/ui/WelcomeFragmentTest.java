/*
 * Robolectric tests of the welcome screen at start-up: an unknown device is offered a trip
 * request, and a registered one saves the access key sent to it and goes on to the trip list. A
 * server error shows the retry toast, and a failed result arriving across a rotation is handled
 * once. testData reads the dispatch data that the other screen tests share.
 */
package com.calvodor.clientlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvodor.clientlibrary.MemoryCache;
import com.calvodor.clientlibrary.R;
import com.obvorio.client.Host;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WelcomeFragmentTest {
    private Host host;

    /**
     * Reads the resource from the classpath root as UTF-8; if it is missing, getResourceAsStream
     * gives null and the call throws.
     */
    public static String testData() throws Exception {
        return new String(WelcomeFragmentTest.class.getResourceAsStream("/dispatch-test-data.json").readAllBytes(),
                StandardCharsets.UTF_8);
    }

    @After
    public void stopServer() {
        host.server.stop();
    }

    @Test
    public void unregisteredDeviceIsInvitedToRequestATrip() throws Exception {
        host = new Host("{\"customers\": []}");
        host.start();
        host.waitSeconds(13);

        TextView text = (TextView) host.activity().findViewById(R.id.tvWelcomeText);
        assertEquals(host.activity().getString(R.string.WelcomeReadyText), text.getText().toString());
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.btnWelcomeButton).getVisibility());

        // registered once, so that a key is handled once
        Map<BroadcastReceiver, List<?>> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(host.app()), "mReceivers");
        Object welcome = host.activity().getSupportFragmentManager().findFragmentById(R.id.container);
        // mReceivers maps each receiver to its registrations, so the list size is how many times
        // the fragment registered it.
        assertEquals(1, receivers.get(ReflectionHelpers.getField(welcome, "cd2mBroadcastReceiver")).size());
    }

    @Test
    public void registeredDeviceSavesItsKeyAndShowsTheTrips() throws Exception {
        host = new Host(testData());
        host.start();
        host.waitSeconds(15);

        // KEY-1 comes from the test data, through the CUSTOMERACCESSKEY push that
        // getRegistrationStatus queues for a known token.
        assertEquals("KEY-1", MemoryCache.getCustomerAccessKey(host.activity()));
        assertTrue(host.activity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof AllTripsFragment);
        assertEquals(3, ((ListView) host.activity().findViewById(R.id.lvTrips)).getAdapter().getCount());
    }

    @Test
    public void serverErrorShowsTheRetryToast() throws Exception {
        // a customer without an access key makes the stand-in fail with an error page
        host = new Host("{\"customers\": [{\"token\": \"gcm:com.obvorio.client:\"}]}");
        host.start();
        host.waitSeconds(11);

        // In getRegistrationStatus, customer.getString on the missing accessKey throws a
        // JSONException, which handle turns into a 500 reply.
        assertEquals("An error occurred. Retrying...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultKeptForTheIntroIsHandledOnceAfterARotation() throws Exception {
        host = new Host("{\"customers\": [{\"token\": \"gcm:com.obvorio.client:\"}]}");
        host.start();
        // The activity is recreated 3 seconds in, and the test then waits to the same 11 seconds
        // as the error test. A single toast means the result was handled once, not by both
        // activities.
        host.waitSeconds(3);
        ((ActivityController<?>) ReflectionHelpers.getField(host, "controller")).recreate();
        host.waitSeconds(8);

        assertEquals(1, ShadowToast.shownToastCount());
    }
}
