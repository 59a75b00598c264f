package com.cyririo.android.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.cyririo.android.Device;
import com.cyririo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Connectivity: Android's connectivity broadcast reaches the app's cached state, and the internet
 * check asks the address its setting names (the stand-in server here), trusting only 204 with no body.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityJobsTest {

    @Test
    public void connectivityChangesAndTheInternetCheck() {
        Device.setUp();
        Application app = RuntimeEnvironment.getApplication();
        String base = "http://localhost:" + Device.server().port();

        setNetwork(app, false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.settle();
        assertFalse(NetworkConnectionUtil.getInstance().isConnected());
        setNetwork(app, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.settle();
        assertTrue(NetworkConnectionUtil.getInstance().isConnected());

        checkAddress(app, base + "/generate_204");
        assertTrue(NetworkConnectionUtil.getInstance().hasInternetAccess(app));
        synchronized (Device.server().state().received) {
            assertTrue(Device.server().state().received.stream().anyMatch(r -> r.path().equals("/generate_204")));
        }
        // a portal or any page that answers with content is no internet
        checkAddress(app, base + "/firebase/android/global.json");
        assertFalse(NetworkConnectionUtil.getInstance().hasInternetAccess(app));
        setNetwork(app, false);
        checkAddress(app, base + "/generate_204");
        assertFalse(NetworkConnectionUtil.getInstance().hasInternetAccess(app));
    }

    private static void checkAddress(Application app, String url) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.connectivity_check_url_key), url).commit();
    }

    private static void setNetwork(Application app, boolean up) {
        NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(up ? wifi : null);
    }
}
