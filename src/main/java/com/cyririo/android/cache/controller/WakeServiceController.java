/*
 * Schedules, cancels and immediately runs background operations through WakefulIntentService,
 * always putting the operation's ordinal into the extras so the receiving side can tell which
 * operation fired. Repeating operations use the ordinal itself as the alarm request code. Exact
 * alarms for AudioAlert and LateStartMission use a code derived by requestCode from a
 * caller-supplied unique code. A cancel only matches a schedule when both use the same request
 * code, so exact alarms must be cancelled through the three-argument cancelAlarm with that same
 * unique code.
 */
package com.cyririo.android.cache.controller;

import android.content.Context;
import android.os.Bundle;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.cyririo.android.cache.CacheRefreshService;
import com.cyririo.android.cache.WakeAlarmListener;
import com.cyririo.android.util.Log;

public class WakeServiceController {

    public static final String TAG = "WakeController";

    /**
     * Extras key under which every method here stores the operation's ordinal.
     */
    public static final String EXTRA_OPERATION_ORDINAL = "com.cyririo.android.cache.controller.wake.operation-ordinal";
    /**
     * Extras key read from the caller's bundle to get the unique code of an exact alarm.
     */
    public static final String EXTRA_OPERATION_UNIQUE_CODE = "com.cyririo.android.cache.controller.wake.unique";

    /**
     * Ordinals travel in extras and form request codes, so reordering or inserting constants
     * changes the operation decoded from alarms that are already scheduled and the codes needed to
     * cancel them.
     */
    public static enum Operation {
        RefreshPictureCache,
        DetectCurrentAirport,
        DeleteErrorSyncEvents,
        LateStartMission,
        AudioAlert
    }

    public static void setAlarm(Context context, Operation operation) {
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_OPERATION_ORDINAL, operation.ordinal());
        // The ordinal is the request code here for every operation, with no unique code mixed in.
        WakefulIntentService.scheduleAlarms(new WakeAlarmListener(), context, true, extras, operation.ordinal());
    }

    public static void setAlarm(Context context, Operation operation, Bundle operationExtras, int alarmRequestCode) {
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_OPERATION_ORDINAL, operation.ordinal());
        // The caller's extras are copied after the ordinal, so a caller key named
        // EXTRA_OPERATION_ORDINAL would replace it.
        extras.putAll(operationExtras);

        switch (operation) {
            case DetectCurrentAirport:
            case RefreshPictureCache:
            case DeleteErrorSyncEvents:
                WakefulIntentService.scheduleAlarms(new WakeAlarmListener(), context, true, extras, operation.ordinal());
                break;
            case AudioAlert:
                // Bundle.getInt yields 0 when the key is absent, so a missing unique code still
                // schedules, with code 0 * 5 + 4 = 4; with unique code 7 the code is 7 * 5 + 4 =
                // 39.
                int audioUniqueId = operationExtras.getInt(EXTRA_OPERATION_UNIQUE_CODE);
                WakefulIntentService.scheduleExactAlarm(new WakeAlarmListener(), context, true,
                        extras, alarmRequestCode, requestCode(operation, audioUniqueId));
                Log.d(TAG, "Scheduling " + operation.toString() + " alarm with request code " + audioUniqueId);
                break;
            case LateStartMission:
                // LateStartMission has ordinal 3, so unique code 7 gives request code 7 * 5 + 3 =
                // 38.
                int missionUniqueId = operationExtras.getInt(EXTRA_OPERATION_UNIQUE_CODE);
                WakefulIntentService.scheduleExactAlarm(new WakeAlarmListener(), context, true,
                        extras, alarmRequestCode, requestCode(operation, missionUniqueId));
                Log.d(TAG, "Scheduling " + operation.toString() + " alarm with request code " + missionUniqueId);
                break;
        }
    }

    /**
     * Passes no operation or request code, only the context.
     */
    public static void cancelAlarms(Context context) {
        WakefulIntentService.cancelAlarms(context);
    }

    /**
     * Matches the ordinal-coded repeating alarms that the first setAlarm overload and the
     * ordinal-coded cases of the second create.
     */
    public static void cancelAlarm(Context context, Operation operation) {
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_OPERATION_ORDINAL, operation.ordinal());

        WakefulIntentService.cancelAlarm(context, extras, operation.ordinal());
    }

    /**
     * The requestCode argument is the unique code, not the final code: it is run through
     * requestCode so it matches what setAlarm scheduled; cancelling LateStartMission with 7
     * targets code 38.
     */
    public static void cancelAlarm(Context context, Operation operation, int requestCode) {
        Log.d(TAG, "Cancelling alarm " + operation.toString() + " with request code " + requestCode);
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_OPERATION_ORDINAL, operation.ordinal());

        WakefulIntentService.cancelAlarm(context, extras, requestCode(operation, requestCode));
    }

    /**
     * The alarm request code of an exact alarm: its unique code joined with its operation, so it
     * never equals another operation's code (the repeating alarms use their ordinals, 0 to 2).
     */
    private static int requestCode(Operation operation, int uniqueCode) {
        return uniqueCode * Operation.values().length + operation.ordinal();
    }

    /**
     * Starts the work at once in CacheRefreshService instead of setting an alarm; the extras hold
     * only the ordinal.
     */
    public static void executeOperation(Context context, Operation operation) {
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_OPERATION_ORDINAL, operation.ordinal());

        WakefulIntentService.sendWakefulWork(context, CacheRefreshService.class, extras);
    }
}
