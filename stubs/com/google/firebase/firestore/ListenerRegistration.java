/*
 * Stand-in for com.google.firebase.firestore.ListenerRegistration (Cloud Firestore, not served by
 * any registry): removes a snapshot listener.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {

    void remove();
}
