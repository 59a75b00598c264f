/*
 * Logs phone-state broadcasts (idle, off hook, ringing) together with their extras. For
 * outgoing-call broadcasts it writes the dialed number back as the broadcast result.
 */
package com.cyririo.android.talk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.cyririo.android.util.Log;

public class CallReceiver extends BroadcastReceiver {
    public static final String TAG = "CallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // equalsIgnoreCase returns false for a null action, so an intent without an action falls
        // through both branches and does nothing.
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equalsIgnoreCase(intent.getAction())) {
            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (TelephonyManager.EXTRA_STATE_IDLE.equalsIgnoreCase(phoneState)) {
                Log.d(TAG, "State idle " + intent.getExtras().toString());
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equalsIgnoreCase(phoneState)) {
                Log.d(TAG, "State off hook " + intent.getExtras().toString());
            } else if (TelephonyManager.EXTRA_STATE_RINGING.equalsIgnoreCase(phoneState)) {
                Log.d(TAG, "State ringing " + intent.getExtras().toString());
                String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            }
        } else if (Intent.ACTION_NEW_OUTGOING_CALL.equalsIgnoreCase(intent.getAction())) {
            Log.d(TAG, "State calling out " + intent.getExtras().toString());
            // Setting the result data to the same number that was dialed lets the ordered
            // broadcast continue to that number unchanged.
            setResultData(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));

        }
    }
}
