/*
 * Stand-in for com.google.firebase.firestore.EventListener (Cloud Firestore, not served by any
 * registry): called on the main thread with a value or an error.
 */
package com.google.firebase.firestore;

public interface EventListener<T> {

    void onEvent(T value, FirebaseFirestoreException error);
}
