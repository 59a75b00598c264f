package com.cyririo.android.missions.service.beacon;

/**
 * Exception reported by beacon listeners.
 */

public class BeaconException
        extends Exception {

    /**
     * Wraps a beacon failure with its message and underlying cause.
     */
    public BeaconException(String message, Throwable cause) {
        super(message, cause);
    }
}
