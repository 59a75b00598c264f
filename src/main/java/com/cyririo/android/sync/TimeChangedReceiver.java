/*
 * Keeps track of how far the wall clock has been moved from the device's monotonic clock. At boot
 * it stores the gap between currentTimeMillis and elapsedRealtime as a baseline and clears the
 * stored token. On a time or time-zone change it subtracts that baseline from the current gap,
 * stores the result as the cheating offset and, when it is at least one minute either way, starts
 * a ReportTimeChanged background operation carrying it.
 */
package com.cyririo.android.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

public class TimeChangedReceiver extends BroadcastReceiver {

    public static final String TAG = "TimeChanged";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "TimeChangedReceiver " + intent.getAction());
        try {
            // A null action would throw here; the catch below only logs it.
            if(intent.getAction().equals(Intent.ACTION_TIME_CHANGED) || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)){
                adjustCheatingOffsetOnTimeChange(context);
            } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
                initializeOnBootComppleted(context);
            }
        } catch (Exception e) {
            CyririoErrorHelper.logException(TAG ,null, e);
        }
    }

    private void initializeOnBootComppleted(Context context) {
        Log.i(TAG, "Received boot completed");
        long timeParisonDiffMillis = GetCurrentBaseTimeDifference();
        PreferencesHelper.setElapsedTimeDifference(context, timeParisonDiffMillis);
        PreferencesHelper.setToken(context, null);
        Log.i(TAG, String.format("Boot set new cheat offset time difference %d", timeParisonDiffMillis));
    }

    private void adjustCheatingOffsetOnTimeChange(Context context) {
        Log.d(TAG, "Time changed");
        long time = System.currentTimeMillis();
        Log.d(TAG, "Current time -- " + time);
        Log.d(TAG, "Elapsed time -- " + SystemClock.elapsedRealtime());
        long timeParisonDiffMillis = GetCurrentBaseTimeDifference();
        long elapsedTimeDifference = PreferencesHelper.getElapsedTimeDifference(context);
        // Example: a boot baseline of 1,000,000 and a clock moved forward two minutes give a gap
        // of 1,120,000 and an offset of 120,000.
        long newCheatingOffset = timeParisonDiffMillis - elapsedTimeDifference;
        PreferencesHelper.setTimeCheatingOffset(context, newCheatingOffset);
        // 60000 ms; the absolute value below catches the clock being moved in either direction.
        long min1 = 1000 * 60;
        if (Math.abs(newCheatingOffset) >= min1) {
            context.startService(BackgroundOperationService.createIntent(context, BackgroundOperationService.BackgroundOperationType.ReportTimeChanged,
                    new BundleBuilder().putLong("com.cyririo.android.services.background.data", newCheatingOffset).build(), true));
        }
        Log.d(TAG, "New cheat offset -- " + newCheatingOffset);
    }

    /**
     * Roughly the wall-clock time at boot. It stays constant while nobody changes the clock,
     * because both clocks advance together.
     */
    public static long GetCurrentBaseTimeDifference() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }
}
