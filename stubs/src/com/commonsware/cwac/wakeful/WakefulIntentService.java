// Stand-in for the CWAC wakeful intent service: an IntentService that holds a partial WakeLock from
// sendWakefulWork() until doWakefulWork() has run, plus AlarmManager alarms (identified by their
// request code) that reach an AlarmListener through AlarmReceiver when they fire.
package com.commonsware.cwac.wakeful;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;

import java.util.HashSet;
import java.util.Set;

public abstract class WakefulIntentService extends IntentService {

    public interface AlarmListener {
        void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context ctxt);

        void scheduleExactAlarm(AlarmManager mgr, PendingIntent pi, int delay, Context ctxt);

        void sendWakefulWork(Context ctxt);

        void sendWakefulWork(Context ctxt, Bundle extras);

        long getMaxAge();
    }

    private static final String PREFS = "com.commonsware.cwac.wakeful";
    private static final String SCHEDULED_CODES = "scheduledRequestCodes";

    private static PowerManager.WakeLock lock;

    public WakefulIntentService(String name) {
        super(name);
    }

    protected abstract void doWakefulWork(Intent intent);

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (lock == null) {
            PowerManager power = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakefulIntentService.class.getName());
        }
        return lock;
    }

    public static void sendWakefulWork(Context context, Class<?> service) {
        sendWakefulWork(context, service, null);
    }

    public static void sendWakefulWork(Context context, Class<?> service, Bundle extras) {
        getLock(context).acquire();
        Intent intent = new Intent(context, service);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock wakeLock = getLock(this);
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    // ---- alarms ----

    /** Repeating alarm set by the listener; force is accepted for the callers' form, every call (re)sets it. */
    public static void scheduleAlarms(AlarmListener listener, Context context, boolean force, Bundle extras, int requestCode) {
        listener.scheduleAlarms(alarmManager(context), alarmIntent(context, listener, extras, requestCode), context);
        remember(context, requestCode, true);
    }

    /** One alarm after delay milliseconds, set by the listener. */
    public static void scheduleExactAlarm(AlarmListener listener, Context context, boolean force, Bundle extras, int delay, int requestCode) {
        listener.scheduleExactAlarm(alarmManager(context), alarmIntent(context, listener, extras, requestCode), delay, context);
        remember(context, requestCode, true);
    }

    public static void cancelAlarm(Context context, Bundle extras, int requestCode) {
        alarmManager(context).cancel(alarmIntent(context, null, extras, requestCode));
        remember(context, requestCode, false);
    }

    public static void cancelAlarms(Context context) {
        for (String code : scheduledCodes(context)) {
            cancelAlarm(context, null, Integer.parseInt(code));
        }
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /** Alarms differ by request code only; the listener class and extras ride along for AlarmReceiver. */
    private static PendingIntent alarmIntent(Context context, AlarmListener listener, Bundle extras, int requestCode) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (listener != null) {
            intent.putExtra(AlarmReceiver.EXTRA_LISTENER, listener.getClass().getName());
        }
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Set<String> scheduledCodes(Context context) {
        return new HashSet<>(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(SCHEDULED_CODES, new HashSet<String>()));
    }

    private static void remember(Context context, int requestCode, boolean scheduled) {
        Set<String> codes = scheduledCodes(context);
        if (scheduled) {
            codes.add(String.valueOf(requestCode));
        } else {
            codes.remove(String.valueOf(requestCode));
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putStringSet(SCHEDULED_CODES, codes).apply();
    }
}
