/*
 * Reports whether the device has a Wi-Fi or mobile connection, and which kind of network is
 * active, logging failures instead of throwing them. checkNow puts the app-wide OfflineManager
 * flag in front of the system check, so an offline state set by the app wins over a live
 * connection.
 */
package com.cyririo.android.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;

import com.cyririo.android.errors.CyririoErrorHelper;

public class CheckNetworkConnectivity {

    public static Boolean checkNow(Context c) {

        // When the app has marked itself offline, the system is not queried at all.
        if (!OfflineManager.getInstance().isOnline()) return false;

        return checkNowDirect(c);
    }


    public static Boolean checkNowDirect(Context c) {

        try {

            ConnectivityManager connManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // Either network type is enough; any exception thrown by the lookups is caught below
            // and gives false.
            if (mWifi.isConnected() || mMobile.isConnected()) {
                return true;
            }

        } catch (Exception excptn) {

            CyririoErrorHelper.logException(excptn);
        }
        return false;
    }


    public static String connectedNetworkInfo(Context c) {

        try {
            // Without this permission the method returns a marker string naming the missing
            // permission rather than querying the system.
            if (ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {

                return "MissingPermission:ACCESS_NETWORK_STATE";
            }
            ConnectivityManager cm =
                    (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // A missing active network, or one that is neither Wi-Fi nor mobile, falls through to
            // "UNKNOWN".
            if (activeNetwork != null) {

                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {

                    return "WIFI";
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {

                    return "MOBILEDATA";
                }
            }
        } catch (Exception e) {

            CyririoErrorHelper.logException(e);
        }

        return "UNKNOWN";
    }
}
