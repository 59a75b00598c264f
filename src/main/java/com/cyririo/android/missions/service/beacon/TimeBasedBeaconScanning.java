/*
 * Schedules periodic beacon scans through a repeating wake-up alarm that starts
 * BeaconBackgroundService, using an interval read from a Firebase value and kept at one minute or
 * more. The singleton's constructor attaches a Firebase listener that cancels and re-creates the
 * alarm when the interval changes while the alarm is set. setBeaconScanningAlarm also asks the
 * background operation service to enable Bluetooth and primes LocationDeviceManager, and
 * cancelBeaconScanningAlarm cancels the alarm and asks to disable Bluetooth. getInstance creates
 * the static Intent and AlarmManager before the constructor runs.
 */
package com.cyririo.android.missions.service.beacon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.firebase.FirebaseUtil;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

public class TimeBasedBeaconScanning
{
    private static final String TAG                         = TimeBasedBeaconScanning.class.getName();
    private static final int    START_SERVICE               = 1;
    private static final int    STOP_SERVICE                = 0;
    private static final int    ALARM_INTENT                = 101;
    private static final long   DEFAULT_SCAN_INTERVAL_MINUTES = 1;
    private static       AlarmManager alarmManager;
    /**
     * One shared Intent is used for both setting and cancelling, so its requestCode extra reflects
     * the last call that wrote it.
     */
    private static       Intent               beaconServiceIntent;

    private static TimeBasedBeaconScanning _instance;
    private        long                    scanIntervalMinutes = DEFAULT_SCAN_INTERVAL_MINUTES;
    /**
     * Lets the Firebase callback restart the alarm only while scanning is switched on, so an
     * interval update never schedules scans by itself.
     */
    private boolean alarmIsSet = false;

    private TimeBasedBeaconScanning()
    {
        FirebaseUtil.getFirebaseDatabase().getReference().child("/android/global/beaconScanIntervalMinutes").addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                Log.d(TAG, "onDataChange: " + dataSnapshot);
                long prevScanIntervalMinutes = scanIntervalMinutes;
                Object value = dataSnapshot.getValue();
                // Only a Long is accepted; a missing value, or another type such as a decimal,
                // resets the interval to the default. Values below 1 are raised to 1, so 0 or -5
                // both give one minute.
                if ((null != value) && (value instanceof Long))
                {
                    scanIntervalMinutes = Math.max(((Long) value).longValue(), DEFAULT_SCAN_INTERVAL_MINUTES);
                }
                else
                {
                    scanIntervalMinutes = DEFAULT_SCAN_INTERVAL_MINUTES;
                }
                if (prevScanIntervalMinutes != scanIntervalMinutes)
                {
                    Log.d(TAG, "updating scanIntervalMinutes from " + prevScanIntervalMinutes  + " to " + scanIntervalMinutes);

                    if(alarmIsSet)
                    {
                        restartBeaconScanningAlarm();
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError)
            {
            }
        });
    }

    public static TimeBasedBeaconScanning getInstance()
    {
        if (_instance == null)
        {
            // These statics must exist before the constructor, because its Firebase listener may
            // call restartBeaconScanningAlarm.
            beaconServiceIntent = new Intent(getContext(), BeaconBackgroundService.class);
            alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            _instance = new TimeBasedBeaconScanning();
        }
        return _instance;
    }

    private static Context getContext()
    {
        return CyriRioApplication.getInstance().getApplicationContext();
    }

    public void setBeaconScanningAlarm()
    {
        Log.d(TAG, "setBeaconScanningAlarm");
        alarmIsSet = true;

        CyriRioApplication.getInstance().startService(BackgroundOperationService.createIntent(getContext(), BackgroundOperationService.BackgroundOperationType.EnableBluetooth, null, true));

        // Called for its side effect: obtaining the instance creates it, or rebuilds it on a token
        // or airport change, which starts the fetch of known location devices.
        LocationDeviceManager.getInstance();
        setAlarm();
    }

    public void restartBeaconScanningAlarm()
    {
        Log.d(TAG, "restartBeaconScanningAlarm");

        // Restarting leaves alarmIsSet and the Bluetooth state unchanged.
        cancelAlarm();
        setAlarm();
    }

    public void cancelBeaconScanningAlarm()
    {
        Log.d(TAG, "cancelBeaconScanningAlarm");
        // Cleared first, so a later interval change does not re-create the cancelled alarm.
        alarmIsSet = false;
        beaconServiceIntent.putExtra("requestCode", STOP_SERVICE);
        cancelAlarm();

        CyriRioApplication.getInstance().startService(BackgroundOperationService.createIntent(getContext(), BackgroundOperationService.BackgroundOperationType.DisableBluetooth, null, true));
    }

    private void setAlarm()
    {
        boolean hasBLE = PreferencesHelper.hasBluetoothLe(CyriRioApplication.getInstance().getApplicationContext());
        int apiVersion = android.os.Build.VERSION.SDK_INT;
        // Scheduling needs Bluetooth LE and API 18 (Jelly Bean MR2) or later; otherwise nothing is
        // scheduled and a BeaconScanningUnavailableException is only logged.
        if (hasBLE && (apiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2))
        {
            beaconServiceIntent.putExtra("requestCode", START_SERVICE);

            // The first firing is immediate, and the interval in ms is 1000 × minutes × 60, so 5
            // minutes gives 300,000 ms. The fixed ALARM_INTENT code with FLAG_UPDATE_CURRENT
            // reuses one PendingIntent and refreshes its extras.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(),
                    1000L * (scanIntervalMinutes * 60),
                    PendingIntent.getService(getContext(), ALARM_INTENT, beaconServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else
        {
            CyririoErrorHelper.logException(new BeaconScanningUnavailableException("hasBLE? " + hasBLE + ", API: " + apiVersion));
        }
    }

    private void cancelAlarm()
    {
        // AlarmManager matches the PendingIntent by request code and Intent filter, ignoring
        // extras, so this cancels the alarm that setAlarm scheduled.
        alarmManager.cancel(PendingIntent.getService(getContext(), ALARM_INTENT, beaconServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * A non-static inner class, so each instance holds a reference to the enclosing singleton; in
     * this class it is created only for logging.
     */
    public class BeaconScanningUnavailableException extends Exception
    {
        public BeaconScanningUnavailableException(String message)
        {
            super(message);
        }
    }
}
