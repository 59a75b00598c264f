package com.cyririo.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Networking utility class to check if the user is actually connected to the internet.
 * <p/>
 * The connection status is cached and updated through "EventBus" connectivity change events.
 */
public class NetworkConnectionUtil {
    private static final String TAG = NetworkConnectionUtil.class.getName();

    private static final NetworkConnectionUtil instance = new NetworkConnectionUtil();

    /**
     * null means not yet known. The first isConnected call fills it, and after that only
     * connectivity events change it.
     */
    private Boolean connected;


    private NetworkConnectionUtil() {
        connected = null;
        // Registered once for the life of the process, since the instance is a static singleton
        // and this class never unregisters it.
        EventBus.getDefault().register(this);
    }

    public static NetworkConnectionUtil getInstance() {
        return instance;
    }


    /**
     * Tests connectivity, caching the result of {@link #hasInternetAccess}
     *
     * @return true if this device is connected to the internet
     */
    public boolean isConnected() {
        // The first call runs hasInternetAccess, which can block on a network request.
        if (connected == null) {
            connected = hasInternetAccess(CyriRioApplication.getInstance().getApplicationContext());
        }
        Log.d(TAG, "isConnected()? " + connected);

        return connected;
    }


    /**
     * Receives connectivity change event and caches the new connection status
     *
     * @param event - new connectivity change event
     */
    public void onEvent(ConnectivityChangeReceiver.ConnectivityChangeEvent event) {
        Log.d(TAG, "caching connected = " + event.isConnected());

        connected = event.isConnected();
    }


    boolean isNetworkAvailable(Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }


    /**
     * A device network alone is not enough. The probe (the connectivity check address setting,
     * R.string.connectivity_check_url unless set) must answer 204 with an empty body. A
     * network that redirects or serves a page gives another response and counts as offline, and
     * any error is logged and counts as offline.
     */
    boolean hasInternetAccess(Context context) {
        if (isNetworkAvailable(context)) {
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) new URL(PreferenceManager.getDefaultSharedPreferences(context).getString(
                        context.getString(R.string.connectivity_check_url_key), context.getString(R.string.connectivity_check_url))).openConnection();
                urlConnection.setRequestProperty("User-Agent", "Android");
                urlConnection.setRequestProperty("Connection", "close");
                // Bounds only the connect step, at 1.5 s. Reading the response uses the default
                // read timeout.
                urlConnection.setConnectTimeout(1500);
                urlConnection.connect();
                Log.d(TAG, "Google response: " + urlConnection.getResponseCode());
                return urlConnection.getResponseCode() == 204 &&
                        urlConnection.getContentLength() == 0;
            } catch (Throwable t) {
                CyririoErrorHelper.logException(TAG, "Error checking internet connection", t);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        } else {
            Log.d(TAG, "No network available!");
        }
        return false;
    }


    /**
     * Listener for when network connection is enabled
     */
    public interface NetworkConnectedListener {
        void onNetworkConnected();
    }


}
