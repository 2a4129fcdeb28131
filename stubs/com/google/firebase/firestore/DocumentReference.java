/*
 * Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore, not served by any
 * registry): a document path of the in-memory Firestore (see FirebaseFirestore). Writes apply at
 * once; the returned Tasks are already complete (their listeners run on the main thread).
 * update takes field paths ("profile.firstname" sets a nested field) and fails for a document that
 * does not exist.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore mFirestore;
    private final String mPath;

    DocumentReference(FirebaseFirestore firestore, String path) {
        mFirestore = firestore;
        mPath = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(mFirestore, FirebaseFirestore.join(mPath, collectionPath));
    }

    /** Replaces the document with the fields of data (a map or an object). */
    public Task<Void> set(Object data) {
        mFirestore.set(mPath, data);
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put(field, value);
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            fields.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        if (!mFirestore.update(mPath, fields)) {
            return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + mPath));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        mFirestore.delete(mPath);
        return Tasks.forResult(null);
    }
}
