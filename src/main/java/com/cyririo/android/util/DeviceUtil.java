package com.cyririo.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * A line describing the device and the app version, sent with the sign-in as client data.
 */
public class DeviceUtil {

    /** For example "Device: Google Pixel 4 (flame), Android 10 (API 29), App 7.8.10 (208); ". */
    public static String getDeviceInfo(Context context) {
        String app;
        try {
            android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            app = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            app = "unknown";
        }
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + "), Android "
                + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + "), App " + app + "; ";
    }
}
