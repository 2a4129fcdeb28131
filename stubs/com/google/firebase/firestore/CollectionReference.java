/*
 * Stand-in for com.google.firebase.firestore.CollectionReference (Cloud Firestore, not served by
 * any registry): a collection path of the in-memory Firestore (see FirebaseFirestore).
 */
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(mFirestore, FirebaseFirestore.join(mPath, documentPath));
    }
}
