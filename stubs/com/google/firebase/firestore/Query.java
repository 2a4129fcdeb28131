/*
 * Stand-in for com.google.firebase.firestore.Query (Cloud Firestore, not served by any registry):
 * the documents of one collection of the in-memory Firestore (see FirebaseFirestore), ordered by
 * document id. A snapshot listener is called on the main thread with the current documents, then
 * each time they change, until removed.
 */
package com.google.firebase.firestore;

public class Query {

    final FirebaseFirestore mFirestore;
    final String mPath;

    Query(FirebaseFirestore firestore, String path) {
        mFirestore = firestore;
        mPath = path;
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return mFirestore.register(mPath, listener);
    }
}
