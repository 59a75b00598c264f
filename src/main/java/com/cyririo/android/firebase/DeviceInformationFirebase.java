package com.cyririo.android.firebase;

import android.content.Context;
import android.os.Build;

import com.cyririo.android.util.PreferencesHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Records on the user's Firebase node whether location tracking runs on this device, and why it
 * last changed.
 */
public class DeviceInformationFirebase {

    private static DeviceInformationFirebase instance;
    private final Context context;

    private DeviceInformationFirebase(Context context) {
        this.context = context;
    }

    public static synchronized DeviceInformationFirebase getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInformationFirebase(context.getApplicationContext());
        }
        return instance;
    }

    public void logDeviceInformation(boolean state, String reason) {
        Map<String, Object> information = new HashMap<>();
        information.put("locationTracking", state);
        information.put("reason", reason);
        information.put("date", System.currentTimeMillis() + FirebaseUtil.getFirebaseServerOffset());
        information.put("source", FirebaseConstant.ANDROID);
        information.put("model", Build.MODEL);
        information.put("osVersion", Build.VERSION.RELEASE);
        FirebaseUtil.getFirebaseDatabase().getReference()
                .child(String.format(FirebaseConstant.USERREF, PreferencesHelper.getUserId(context)))
                .child("deviceInformation")
                .setValue(information, FirebaseConstant.ErrorCompletionListener);
    }
}
