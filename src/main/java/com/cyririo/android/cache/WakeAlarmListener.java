package com.cyririo.android.cache;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.cyririo.android.util.Log;

/**
 * Schedules the alarms that wake the device and start the {@link CacheRefreshService}.
 */
public class WakeAlarmListener implements WakefulIntentService.AlarmListener {
    private final static String TAG = "CacheAlarm";

    /**
     * Schedule the alarm to fire about every 15 minutes, starting one minute from now.
     *
     * @param mgr The AlarmManager.
     * @param pi  The PendingIntent with which to schedule the job.
     * @param ctxt {@link android.content.Context}
     */
    @Override
    public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context ctxt) {
        Log.d(TAG, "I've set the alarm");
        // Inexact, so the system may batch or shift the 15-minute firings. The wakeup type wakes
        // the device, and the first firing comes 60000 ms (one minute) after scheduling.
        mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 60000L,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                pi);
    }

    /**
     * Sets an alarm to fire after a given delay period.
     *
     * @param mgr   The AlarmManager.
     * @param pi    The PendingIntent with which to schedule the job.
     * @param delay The delay, in milliseconds, until the alarm will fire.
     * @param ctxt {@link android.content.Context}
     */
    @Override
    public void scheduleExactAlarm(AlarmManager mgr, PendingIntent pi, int delay, Context ctxt) {
        Log.d(TAG, "I've set an exact alarm over " + delay + " ms");
        // ELAPSED_REALTIME_WAKEUP wakes the device, so the alarm fires after the delay even
        // while it sleeps. The delay is an int of milliseconds.
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay,
                pi);
    }

    /**
     * When this alarm fires, the job is launched via {@link CacheRefreshService}.
     *
     * @param ctxt {@link android.content.Context}
     */
    @Override
    public void sendWakefulWork(Context ctxt) {
        Log.d(TAG, "I've started the CacheRefreshService");
        // No extras are sent, so the service reads operation -1 and returns immediately.
        WakefulIntentService.sendWakefulWork(ctxt, CacheRefreshService.class);
    }

    /**
     * @return the max age, in milliseconds, that can elapse before
     * the alarm will fire more than once. If this method
     * returns 0, the alarm will be basic, not exact
     */
    @Override
    public long getMaxAge() {
        // 30 minutes is 1,800,000 ms, twice the 15-minute repeat interval.
        return (DateUtils.MINUTE_IN_MILLIS * 30);
    }

    @Override
    public void sendWakefulWork(Context context, Bundle bundle) {
        // The bundle is expected to carry the operation ordinal extra that the service dispatches
        // on.
        WakefulIntentService.sendWakefulWork(context, CacheRefreshService.class, bundle);
    }
}
