// Stand-in for the CWAC wakeful intent service: receives the alarms WakefulIntentService set and
// hands their extras to a new instance of the AlarmListener class that scheduled them.
package com.commonsware.cwac.wakeful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

    static final String EXTRA_LISTENER = "com.commonsware.cwac.wakeful.listener";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
        String listenerClass = extras.getString(EXTRA_LISTENER);
        extras.remove(EXTRA_LISTENER);
        try {
            WakefulIntentService.AlarmListener listener =
                    (WakefulIntentService.AlarmListener) Class.forName(listenerClass).newInstance();
            if (extras.isEmpty()) {
                listener.sendWakefulWork(context);
            } else {
                listener.sendWakefulWork(context, extras);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e("AlarmReceiver", "Cannot run the alarm listener " + listenerClass, e);
        }
    }
}
