package com.cyririo.android.firebase;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.cyririo.android.errors.CyririoErrorHelper;

/**
 * Paths, keys and error logging shared by the code that uses the Firebase tree.
 */
public class FirebaseConstant {

    /** Source tag written with this device's data. */
    public static final String ANDROID = "android";
    /** True while this client is connected to the database. */
    public static final String INFOREF = ".info/connected";
    /** A user's node, by user id. */
    public static final String USERREF = "users/%d";
    /** A user's session list, one pushed node per connection, by user id. */
    public static final String PRESENCEREF = "presence/%d";
    /** A user's notifications, one pushed node per notification, by user id. */
    public static final String NOTIFICATIONSREF = "notifications/%d";
    public static final String CONNECTEDDATE = "connectedDate";
    public static final String DISCONNECTEDDATE = "disconnectedDate";

    /**
     * Logs a failed write; a successful one is ignored.
     */
    public static final DatabaseReference.CompletionListener ErrorCompletionListener = new DatabaseReference.CompletionListener() {
        @Override
        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
            if (databaseError != null) {
                logFirebaseError("Write failed at: " + databaseReference, databaseError);
            }
        }
    };

    public static void logFirebaseError(String message, DatabaseError databaseError) {
        CyririoErrorHelper.logException(message, databaseError.toException());
    }
}
