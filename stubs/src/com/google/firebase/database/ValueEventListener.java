// Stand-in for the Firebase Realtime Database client: gets the value at a location when added and,
// if added with addValueEventListener, again after each write this client makes at, above or below it.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
