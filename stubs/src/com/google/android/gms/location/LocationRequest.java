// Stand-in for Play services' location request: the interval at which updates are wanted.
package com.google.android.gms.location;

public class LocationRequest {

    private long interval = 3600000L;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    /** Updates come no faster than the interval, so a fastest interval below it holds as it is. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /** Each update is delivered as it comes, never batched, so any wait bound holds. */
    public LocationRequest setMaxWaitTime(long millis) {
        return this;
    }
}
