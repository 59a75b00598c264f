// Stand-in for the Firebase Realtime Database client: a location in the JSON tree. Reads and writes
// go through the owning FirebaseDatabase's REST client.
package com.google.firebase.database;

import java.security.SecureRandom;

public class DatabaseReference {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private static final String KEY_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();

    private final FirebaseDatabase database;
    /** Segments joined by "/", without leading or trailing slash; "" is the root. */
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    String getPath() {
        return path;
    }

    /** Accepts relative paths with or without slashes, e.g. "/users/42/loggedIn". */
    public DatabaseReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                if (joined.length() > 0) {
                    joined.append('/');
                }
                joined.append(segment);
            }
        }
        return new DatabaseReference(database, joined.toString());
    }

    /**
     * A child under a new key made here: the write time in milliseconds (so keys sort in time
     * order) followed by random characters.
     */
    public DatabaseReference push() {
        StringBuilder key = new StringBuilder();
        long time = System.currentTimeMillis();
        for (int i = 0; i < 8; i++) {
            key.insert(0, KEY_CHARS.charAt((int) (time % 64)));
            time /= 64;
        }
        for (int i = 0; i < 12; i++) {
            key.append(KEY_CHARS.charAt(random.nextInt(64)));
        }
        return child(key.toString());
    }

    public void setValue(Object value) {
        database.write(this, value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        database.write(this, value, listener);
    }

    public void removeValue() {
        database.write(this, null, null);
    }

    /** Hands back the listener, so that the caller can keep it for removeEventListener. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(path, listener, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    /** There is no local cache to keep: every read asks the server. */
    public void keepSynced(boolean keepSynced) {
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect();
    }

    /** The full URL of this location, which FirebaseDatabase.getReferenceFromUrl takes back. */
    @Override
    public String toString() {
        return database.getBaseUrl() + (path.isEmpty() ? "" : "/" + path);
    }
}
