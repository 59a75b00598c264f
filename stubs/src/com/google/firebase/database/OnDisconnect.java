// Stand-in for the Firebase Realtime Database client: writes the server would make when this
// client's connection drops. The REST client holds no connection whose loss a server could see,
// so these are accepted and never run.
package com.google.firebase.database;

public class OnDisconnect {

    OnDisconnect() {
    }

    public void setValue(Object value, DatabaseReference.CompletionListener listener) {
    }

    public void removeValue() {
    }

    public void cancel() {
    }
}
