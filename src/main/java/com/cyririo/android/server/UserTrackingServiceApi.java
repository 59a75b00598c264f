/*
 * Provides one shared, lazily created tracking helper whose private getters collect the fields a
 * tracking request needs: airport code, company id, coordinates, session start, app version name
 * and code, and device id. Each getter falls back to a placeholder ("NA", 0 or "unknown") when its
 * source is missing or unavailable, so callers get a value rather than null. The single instance
 * is built on first use by a nested holder class, and that construction also resets the static
 * queue flag. TaskEvent is a small value object that pairs a task type with a success flag.
 */
package com.cyririo.android.server;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.telephony.TelephonyManager;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.newsfeed.controller.AddressProvider;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.util.PreferencesHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class UserTrackingServiceApi implements BackgroundCallback{
    public static final String TAG = "TrackingService";
    private Context context;
    /**
     * Static but created in the constructor, so it stays null until the holder class has built the
     * instance.
     */
    private static AtomicBoolean hasRequestInQueue;

    public static class UserTrackingServiceWrapper {
        /**
         * Created on first access to this holder class, i.e. on the first getInstance() call, with
         * whatever CyriRioApplication.getInstance() returns at that moment.
         */
        public static UserTrackingServiceApi INSTANCE = new UserTrackingServiceApi(CyriRioApplication.getInstance());
    }


    /**
     * The first call loads the holder class, and the JVM runs its initializer exactly once even
     * under concurrent calls; later calls return the same object.
     */
    public static UserTrackingServiceApi getInstance() {
        return UserTrackingServiceWrapper.INSTANCE;
    }


    private UserTrackingServiceApi(Context context) {
        this.context = context;
        hasRequestInQueue = new AtomicBoolean(false);
    }

    @Override
    public void executeInBackground(UserTrackingTask task) {

    }

    /**
     * Yields "NA" when there is no account or the account has no airport, so callers always get a
     * non-null code.
     */
    private String getLocationCode(UserAccountInfo currentAccount) {
        if (currentAccount != null && currentAccount.getAirport() != null)
            return currentAccount.getAirport().getCode();
        return "NA";
    }

    /**
     * A missing account gives 0 rather than an exception.
     */
    private int getCompanyId(UserAccountInfo currentAccount) {
        return (currentAccount != null) ? currentAccount.getCompanyId() : 0;
    }


    /**
     * A null location gives 0, which cannot be told apart from a real longitude of 0.
     */
    private double getLongitude(Location location) {
        return (location == null) ? 0 : location.getLongitude();
    }

    /**
     * Same null rule as the longitude getter, returning 0.
     */
    private double getLatitude(Location location) {
        return (location == null) ? 0 : location.getLatitude();
    }

    /**
     * Falls back to "NA" when no session start time has been stored in preferences.
     */
    private String getSessionStart() {
        String _sessionStartTime = PreferencesHelper.getSessionStartTime(context);
        if (_sessionStartTime == null) {
            _sessionStartTime = "NA";
        }
        return _sessionStartTime;
    }


    /**
     * The coordinate getters accept a null result from this call.
     */
    private Location getLocation() {
        return AddressProvider.getInstance(context).getCurrentBestLocation();
    }

    /**
     * If the package lookup throws NameNotFoundException, the exception is swallowed and "unknown"
     * is returned.
     */
    private String getVersionName() {
        String versionName = "unknown";
        try {
            versionName = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }


    /**
     * Returns 0 when the package lookup fails, just as the name getter keeps "unknown".
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * On Android, getDeviceId requires the READ_PHONE_STATE permission, and without it the
     * platform throws SecurityException.
     */
    private String getImei() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();  //IMEI
    }






    public static class TaskEvent {
        private UserTrackingTask.TaskType taskType;
        private boolean success;

        /**
         * With no explicit flag, the event is recorded as successful.
         */
        public TaskEvent(UserTrackingTask.TaskType type) {
            taskType = type;
            success = true;
        }

        public TaskEvent(UserTrackingTask.TaskType type, boolean success) {
            taskType = type;
            this.success = success;
        }

        public UserTrackingTask.TaskType getTaskType() {
            return taskType;
        }

        public boolean isSuccess() {
            return success;
        }
    }

}
