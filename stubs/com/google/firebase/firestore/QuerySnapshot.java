/*
 * Stand-in for com.google.firebase.firestore.QuerySnapshot (Cloud Firestore, not served by any
 * registry): the documents of a collection at one moment, ordered by document id.
 */
package com.google.firebase.firestore;

import java.util.Collections;
import java.util.List;

public class QuerySnapshot {

    private final List<DocumentSnapshot> mDocuments;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        mDocuments = Collections.unmodifiableList(documents);
    }

    public List<DocumentSnapshot> getDocuments() {
        return mDocuments;
    }
}
