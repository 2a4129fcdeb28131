/*
 * Stand-in for com.google.firebase.firestore.DocumentSnapshot (Cloud Firestore, not served by any
 * registry): a document's fields at one moment; toObject maps them to a class the way Firestore
 * does (see com.google.firebase.standin.BeanMapper), null when the document does not exist.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final String mId;
    private final Map<String, Object> mData;

    DocumentSnapshot(String id, Map<String, Object> data) {
        mId = id;
        mData = data;
    }

    public String getId() {
        return mId;
    }

    public <T> T toObject(Class<T> valueType) {
        return mData == null ? null : FirebaseFirestore.MAPPER.toObject(FirebaseFirestore.copy(mData), valueType);
    }
}
