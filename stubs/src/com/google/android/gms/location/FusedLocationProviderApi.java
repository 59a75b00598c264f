// Stand-in for Play services' fused location provider: the device has no Play services to fuse
// fixes, so the last location and the updates come from Android's LocationManager, GPS provider.
// Updates come at the request's interval on the given looper (the caller's when none is given) and
// stop when the listener is removed; a new request for the same listener replaces the last one.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    /** The Android listener that carries each listener's updates. */
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        requestLocationUpdates(client, request, listener, Looper.myLooper());
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener,
            Looper looper) {
        android.location.LocationListener updates = listeners.get(listener);
        if (updates == null) {
            updates = listener::onLocationChanged;
            listeners.put(listener, updates);
        }
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, updates, looper);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener updates = listeners.remove(listener);
        if (updates != null) {
            locationManager(client).removeUpdates(updates);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
