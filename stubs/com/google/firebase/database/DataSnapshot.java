/*
 * Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database, not served
 * by any registry): an immutable copy of the data at a location (or a query's view of it, its
 * children in the query's order) of the in-memory database (see FirebaseDatabase).
 * getValue() gives plain values (String, Long, Double, Boolean, HashMap, ArrayList);
 * getValue(Class) maps them to a class the way Firebase does (see BeanMapper).
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference mRef;
    private final Object mNode;

    DataSnapshot(DatabaseReference ref, Object node) {
        mRef = ref;
        mNode = node;
    }

    public boolean exists() {
        return mNode != null;
    }

    public Object getValue() {
        return FirebaseDatabase.toPlain(mNode);
    }

    public <T> T getValue(Class<T> valueType) {
        try {
            return FirebaseDatabase.MAPPER.toObject(getValue(), valueType);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mNode instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) mNode).entrySet()) {
                children.add(new DataSnapshot(mRef.child((String) entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    public String getKey() {
        return mRef.getKey();
    }

    public boolean hasChildren() {
        return mNode instanceof Map && !((Map<?, ?>) mNode).isEmpty();
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public DatabaseReference getRef() {
        return mRef;
    }

    public DataSnapshot child(String path) {
        Object node = mNode;
        for (String segment : FirebaseDatabase.segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return new DataSnapshot(mRef.child(path), node);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
