/*
 * Subscribes to the Firebase Realtime Database node holding the signed-in user's current location
 * and passes its locationId to the callback on each change. startListening first detaches any
 * earlier subscription, so an instance holds at most one reference, and it does nothing when no
 * user is signed in.
 */
package com.cyririo.android.locationtracking;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.firebase.FirebaseUtil;
import com.cyririo.android.login.model.GlobalUserService;

import java.util.Map;

public class LocationChangeListener implements ValueEventListener {
    private final static String TAG = LocationChangeListener.class.getName();

    private DatabaseReference ref;
    private LocationChangedCallback callback;

    public interface LocationChangedCallback {
        void onLocationChanged(long locationId);
    }

    public LocationChangeListener(LocationChangedCallback callback) {
        this.callback = callback;
    }

    public void startListening() {
        stopListening();

        UserContact user = GlobalUserService.getInstance().getMe();
        Log.d(TAG, "user: " + user);
        if (user == null) return;

        // For user id 42 the path is "/userLocations/current/42".
        String path = String.format("/userLocations/current/%d", user.getUserId());

        this.ref = FirebaseUtil.getFirebaseDatabase().getReference().child(path);
        // Firebase delivers the current value once on attach and then on every change, each
        // through onDataChange.
        this.ref.addValueEventListener(this);
        Log.d(TAG, "registerForLocationUpdates: " + ref);
    }

    public void stopListening() {
        if (ref != null) {
            ref.removeEventListener(this);
        }
        // Clearing ref makes a repeated stopListening a no-op.
        ref = null;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        Log.d(TAG, "onDataChange: " + dataSnapshot + ", " + dataSnapshot.getValue());
        // -1 is reported when the node is empty or has no locationId key.
        long locationId = -1;
        Map<String, Object> data = (Map<String, Object>) dataSnapshot.getValue();
        if (data != null && data.containsKey("locationId")) {
            // Firebase returns integral numbers as Long, hence the cast.
            locationId = (Long) data.get("locationId");
        }
        Log.d(TAG, "locationUpdate: " + locationId);
        if (callback != null) {
            callback.onLocationChanged(locationId);
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // Errors are only logged, and the callback is not notified.
        CyririoErrorHelper.logException(TAG, null, databaseError.toException());
    }
}
