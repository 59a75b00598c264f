package com.cyririo.android.util;

import android.bluetooth.BluetoothAdapter;

/**
 * The device's Bluetooth adapter; each call does nothing on a device without one.
 */
public class BluetoothUtil {

    /** null on a device without Bluetooth. */
    public static BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static void turnOn() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }
    }

    public static void turnOff() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter != null && adapter.isEnabled()) {
            adapter.disable();
        }
    }
}
