/*
 * Stand-in for com.google.firebase.database.Query (Firebase Realtime Database, not served by any
 * registry): a location of the in-memory database (see FirebaseDatabase) with the ordering,
 * bounds and limit the app uses. Children are ordered by key, or with orderByChild by that
 * child's value as Firebase orders values (missing < false < true < numbers < strings <
 * objects; equal values by key). startAt/endAt(value, key) keep the children from/up to that value
 * (and, among children with exactly that value, from/up to that key); limitToLast keeps the last
 * ones.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each builder call returns a changed copy, so a query is never altered after it is made;
 * listeners and one-time reads are passed to FirebaseDatabase along with this query, and apply
 * reduces a node to its children sorted by value and then key, kept within the bounds and cut to
 * the limit.
 */
public class Query {

    final FirebaseDatabase mDatabase;
    final String mPath;

    private String mOrderByChild;
    private boolean mHasStart;
    private double mStartValue;
    private String mStartKey;
    private boolean mHasEnd;
    private double mEndValue;
    private String mEndKey;
    private int mLimitToLast;

    Query(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path;
    }

    private Query copy() {
        Query query = new Query(mDatabase, mPath);
        query.mOrderByChild = mOrderByChild;
        query.mHasStart = mHasStart;
        query.mStartValue = mStartValue;
        query.mStartKey = mStartKey;
        query.mHasEnd = mHasEnd;
        query.mEndValue = mEndValue;
        query.mEndKey = mEndKey;
        query.mLimitToLast = mLimitToLast;
        return query;
    }

    /**
     * A second orderByChild call replaces the first here, unlike Firebase, which throws
     * IllegalArgumentException when orderBy calls are combined.
     */
    public Query orderByChild(String path) {
        Query query = copy();
        query.mOrderByChild = path;
        return query;
    }

    public Query startAt(double value, String key) {
        Query query = copy();
        query.mHasStart = true;
        query.mStartValue = value;
        query.mStartKey = key;
        return query;
    }

    public Query endAt(double value, String key) {
        Query query = copy();
        query.mHasEnd = true;
        query.mEndValue = value;
        query.mEndKey = key;
        return query;
    }

    /**
     * A limit of zero or less means no limit in this stub, whereas Firebase throws
     * IllegalArgumentException for a limit that is not positive.
     */
    public Query limitToLast(int limit) {
        Query query = copy();
        query.mLimitToLast = limit;
        return query;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(mDatabase, mPath);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.register(this, listener, null);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        mDatabase.readOnce(this, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mDatabase.register(this, null, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.unregister(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        mDatabase.unregister(this, listener);
    }

    /** Everything is in memory, so there is nothing to keep synced. */
    public void keepSynced(boolean keepSynced) {
    }

    /** The data this query shows of the node at its location, children in the query's order. */
    Object apply(Object node) {
        if (mOrderByChild == null && !mHasStart && !mHasEnd && mLimitToLast == 0) {
            return node;
        }
        if (!(node instanceof Map)) {
            return null;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            children.add(new java.util.AbstractMap.SimpleImmutableEntry<>((String) entry.getKey(), entry.getValue()));
        }
        Comparator<Map.Entry<String, Object>> order = (a, b) -> {
            int result = compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
            return result != 0 ? result : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
        };
        Collections.sort(children, order);
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> child : children) {
            Object value = orderValue(child.getValue());
            if (mHasStart) {
                int result = compareValues(value, mStartValue);
                if (result < 0 || (result == 0 && mStartKey != null
                        && FirebaseDatabase.KEY_ORDER.compare(child.getKey(), mStartKey) < 0)) {
                    continue;
                }
            }
            if (mHasEnd) {
                int result = compareValues(value, mEndValue);
                if (result > 0 || (result == 0 && mEndKey != null
                        && FirebaseDatabase.KEY_ORDER.compare(child.getKey(), mEndKey) > 0)) {
                    continue;
                }
            }
            kept.add(child);
        }
        if (mLimitToLast > 0 && kept.size() > mLimitToLast) {
            kept = kept.subList(kept.size() - mLimitToLast, kept.size());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : kept) {
            result.put(child.getKey(), child.getValue());
        }
        return result.isEmpty() ? null : Collections.unmodifiableMap(result);
    }

    private Object orderValue(Object child) {
        if (mOrderByChild == null) {
            return null;
        }
        Object node = child;
        for (String segment : FirebaseDatabase.segments(mOrderByChild)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (Boolean.FALSE.equals(value)) return 1;
        if (Boolean.TRUE.equals(value)) return 2;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }

    private static int compareValues(Object a, Object b) {
        int result = Integer.compare(rank(a), rank(b));
        if (result != 0) {
            return result;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }
}
