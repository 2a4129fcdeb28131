/*
 * Stand-in for com.google.firebase.database.ChildEventListener (Firebase Realtime Database, not
 * served by any registry), as used by the RxFirebaseDatabase stand-in. Called on the main thread;
 * previousChildName is the key of the child before it in the query's order (null for the first).
 */
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
