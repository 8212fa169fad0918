package com.calvodor.clientlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvodor.clientlibrary.MemoryCache;
import com.calvodor.clientlibrary.R;
import com.obvorio.client.Host;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeFragmentTest {
    private Host host;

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
    }

    @Test
    public void registeredDeviceSavesItsKeyAndShowsTheTrips() throws Exception {
        host = new Host(testData());
        host.start();
        host.waitSeconds(15);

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

        assertEquals("An error occurred. Retrying...", ShadowToast.getTextOfLatestToast());
    }
}
