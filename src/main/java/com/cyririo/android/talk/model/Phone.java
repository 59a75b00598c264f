/*
 * Groups the two enums for call records; parcels carry their ordinals.
 */
package com.cyririo.android.talk.model;

public class Phone {

    public static enum CallStatus {
        None, NoAnswer, Completed;
    }

    public static enum CallDirection {
        None, Incoming, Outgoing;
    }
}
