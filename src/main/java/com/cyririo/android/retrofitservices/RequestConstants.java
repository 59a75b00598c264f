/*
 * Holds connection timeout constants; CONNECTION_TIMEOUT sets the observation client's connect
 * timeout.
 */
package com.cyririo.android.retrofitservices;

public class RequestConstants
{
    public static final int CONNECTION_TIMEOUT = 20000; // in milliseconds
    public static final int EXTENDED_CONNECTION_TIMEOUT = 30000;
}
