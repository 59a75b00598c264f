package com.cyririo.android.firebase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.util.PreferencesHelper;

/**
 * The Firebase database of the firebaseUrl setting, and the offset of its clock from this
 * device's.
 */
public class FirebaseUtil {

    /** Milliseconds to add to the local clock to get the server's; the database reports it here. */
    private static final String SERVER_TIME_OFFSET = ".info/serverTimeOffset";

    private static volatile long serverTimeOffset;
    private static boolean listeningToOffset;

    public static FirebaseDatabase getFirebaseDatabase() {
        return FirebaseDatabase.getInstance(PreferencesHelper.getFirebaseUrl(CyriRioApplication.getInstance()));
    }

    /**
     * The last offset the database reported, 0 until it has. The first call starts listening.
     */
    public static long getFirebaseServerOffset() {
        synchronized (FirebaseUtil.class) {
            if (!listeningToOffset) {
                listeningToOffset = true;
                getFirebaseDatabase().getReference().child(SERVER_TIME_OFFSET).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Object value = dataSnapshot.getValue();
                        if (value instanceof Number) {
                            serverTimeOffset = ((Number) value).longValue();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        FirebaseConstant.logFirebaseError("Cancelled value listener at: " + SERVER_TIME_OFFSET, databaseError);
                    }
                });
            }
        }
        return serverTimeOffset;
    }
}
