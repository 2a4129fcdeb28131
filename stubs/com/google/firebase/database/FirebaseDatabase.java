/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database, not
 * served by any registry): a small working in-memory database, one tree per instance, kept for
 * the life of the process. getInstance() is the default database; getInstance(url) gives one
 * database per URL (the app names "https://<project_id>-messaging.firebaseio.com" and
 * "https://<project_id>-settings.firebaseio.com"). No FirebaseApp is needed.
 *
 * The tree holds strings, booleans, longs (whole numbers), doubles, and children ordered as
 * Firebase orders keys (32-bit integer keys first, numerically, then the others as strings). A
 * written {".sv": "timestamp"} becomes the current time in milliseconds; null or an empty map
 * removes a node; lists are stored as children "0", "1", ... and read back as lists.
 *
 * Writes apply at once, on the calling thread (any thread). Listeners are called on the main
 * thread, as Firebase calls them: a value listener first with the current data, then each time
 * the data at its location (or query) changes; a child listener with an "added" call per child,
 * then "added", "changed" and "removed" calls as children enter, change or leave.
 *
 * For the server stand-in and tests: write with getReference().child("a/b").setValue(...),
 * updateChildren(...) or removeValue() (getReference().removeValue() empties an instance).
 */
package com.google.firebase.database;

import com.google.firebase.standin.Paths;
import com.google.firebase.standin.BeanMapper;
import com.google.firebase.standin.MainThread;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {

    static final BeanMapper MAPPER = new BeanMapper(PropertyName.class, null);

    /** Firebase's key order: keys that are 32-bit integers first, numerically, then the others. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer first = asInt(a);
        Integer second = asInt(b);
        if (first != null && second != null) {
            return first.compareTo(second);
        }
        if (first != null) {
            return -1;
        }
        if (second != null) {
            return 1;
        }
        return a.compareTo(b);
    };

    private static final String DEFAULT_INSTANCE = "(default)";
    private static final Map<String, FirebaseDatabase> sInstances = new HashMap<>();

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom sRandom = new SecureRandom();
    private static long sLastPushTime;
    private static final int[] sLastPushRandom = new int[12];

    private Object mRoot;
    private final List<Registration> mRegistrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(DEFAULT_INSTANCE);
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        FirebaseDatabase database = sInstances.get(url);
        if (database == null) {
            database = new FirebaseDatabase();
            sInstances.put(url, database);
        }
        return database;
    }

    /** Nothing to persist: the data lives in memory for the life of the process. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    // --- tree

    synchronized Object read(String path) {
        Object node = mRoot;
        for (String segment : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    /** Writes each value at its path below basePath (all or none), then tells the listeners. */
    synchronized void write(String basePath, Map<String, Object> values) {
        long now = System.currentTimeMillis();
        Map<String, Object> nodes = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            nodes.put(join(basePath, entry.getKey()), normalize(entry.getValue(), now));
        }
        for (Map.Entry<String, Object> entry : nodes.entrySet()) {
            mRoot = setAt(mRoot, segments(entry.getKey()), 0, entry.getValue());
        }
        for (Registration registration : new ArrayList<>(mRegistrations)) {
            for (String path : nodes.keySet()) {
                if (related(path, registration.query.mPath)) {
                    dispatch(registration);
                    break;
                }
            }
        }
    }

    // --- listeners

    synchronized void register(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
        Registration registration = new Registration(query, valueListener, childListener);
        mRegistrations.add(registration);
        dispatch(registration);
    }

    synchronized void unregister(Query query, Object listener) {
        for (Registration registration : new ArrayList<>(mRegistrations)) {
            if ((registration.valueListener == listener || registration.childListener == listener)
                    && registration.query.mPath.equals(query.mPath)) {
                registration.active = false;
                mRegistrations.remove(registration);
            }
        }
    }

    synchronized void readOnce(Query query, ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(query.getRef(), query.apply(read(query.mPath)));
        MainThread.post(() -> listener.onDataChange(snapshot));
    }

    /** Posts the events that take a registration from the data it last saw to the current data. */
    private void dispatch(Registration registration) {
        Object view = registration.query.apply(read(registration.query.mPath));
        if (registration.seen && Objects.equals(view, registration.last)) {
            return;
        }
        Object before = registration.last;
        registration.last = view;
        registration.seen = true;
        DatabaseReference ref = registration.query.getRef();
        if (registration.valueListener != null) {
            DataSnapshot snapshot = new DataSnapshot(ref, view);
            MainThread.post(() -> {
                if (registration.active) {
                    registration.valueListener.onDataChange(snapshot);
                }
            });
            return;
        }
        Map<?, ?> oldChildren = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
        Map<?, ?> newChildren = view instanceof Map ? (Map<?, ?>) view : Collections.emptyMap();
        ChildEventListener listener = registration.childListener;
        for (Map.Entry<?, ?> entry : oldChildren.entrySet()) {
            if (!newChildren.containsKey(entry.getKey())) {
                DataSnapshot snapshot = new DataSnapshot(ref.child((String) entry.getKey()), entry.getValue());
                MainThread.post(() -> {
                    if (registration.active) {
                        listener.onChildRemoved(snapshot);
                    }
                });
            }
        }
        String previous = null;
        for (Map.Entry<?, ?> entry : newChildren.entrySet()) {
            String key = (String) entry.getKey();
            DataSnapshot snapshot = new DataSnapshot(ref.child(key), entry.getValue());
            String previousKey = previous;
            if (!oldChildren.containsKey(key)) {
                MainThread.post(() -> {
                    if (registration.active) {
                        listener.onChildAdded(snapshot, previousKey);
                    }
                });
            } else if (!Objects.equals(oldChildren.get(key), entry.getValue())) {
                MainThread.post(() -> {
                    if (registration.active) {
                        listener.onChildChanged(snapshot, previousKey);
                    }
                });
            }
            previous = key;
        }
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        Object last;
        boolean seen;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    // --- values

    /** Turns a written value into a tree node: null, String, Boolean, Long, Double or sorted map. */
    private static Object normalize(Object value, long now) {
        Object plain;
        try {
            plain = MAPPER.toPlain(value);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return node(plain, now);
    }

    private static Object node(Object plain, long now) {
        if (plain == null || plain instanceof String || plain instanceof Boolean) {
            return plain;
        }
        if (plain instanceof Number) {
            if (plain instanceof Double || plain instanceof Float) {
                double number = ((Number) plain).doubleValue();
                if (number == Math.rint(number) && Math.abs(number) < 9.007199254740992E15) {
                    return (long) number;
                }
                return number;
            }
            return ((Number) plain).longValue();
        }
        if (plain instanceof Date) {
            throw new DatabaseException("Dates are not supported, write a number of milliseconds");
        }
        SortedMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (plain instanceof List) {
            List<?> list = (List<?>) plain;
            for (int i = 0; i < list.size(); i++) {
                Object child = node(list.get(i), now);
                if (child != null) {
                    children.put(String.valueOf(i), child);
                }
            }
        } else {
            Map<?, ?> map = (Map<?, ?>) plain;
            if (map.size() == 1 && map.containsKey(".sv")) {
                if ("timestamp".equals(map.get(".sv"))) {
                    return now;
                }
                throw new DatabaseException("Unknown server value " + map.get(".sv"));
            }
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object child = node(entry.getValue(), now);
                if (child != null) {
                    children.put((String) entry.getKey(), child);
                }
            }
        }
        return children.isEmpty() ? null : Collections.unmodifiableSortedMap(children);
    }

    private static Object setAt(Object node, List<String> segments, int index, Object value) {
        if (index == segments.size()) {
            return value;
        }
        SortedMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                children.put((String) entry.getKey(), entry.getValue());
            }
        }
        String key = segments.get(index);
        Object child = setAt(children.get(key), segments, index + 1, value);
        if (child == null) {
            children.remove(key);
        } else {
            children.put(key, child);
        }
        return children.isEmpty() ? null : Collections.unmodifiableSortedMap(children);
    }

    /** A node as getValue() gives it: HashMap or (for keys 0..n) ArrayList, fresh copies. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        boolean list = true;
        for (Object key : map.keySet()) {
            Integer index = asInt((String) key);
            if (index == null || index < 0 || ((String) key).startsWith("-")) {
                list = false;
                break;
            }
            max = Math.max(max, index);
        }
        if (list && max < 2 * map.size()) {
            List<Object> result = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                result.set(Integer.parseInt((String) entry.getKey()), toPlain(entry.getValue()));
            }
            return result;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return result;
    }

    // --- paths and keys

    static List<String> segments(String path) {
        return Paths.segments(path);
    }

    static String join(String path, String child) {
        return Paths.join(path, child);
    }

    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    /** A 20-character key: 8 characters of time, then 12 random ones, increasing within a millisecond. */
    static synchronized String pushId() {
        long now = System.currentTimeMillis();
        if (now == sLastPushTime) {
            int i = 11;
            while (i >= 0 && sLastPushRandom[i] == 63) {
                sLastPushRandom[i] = 0;
                i--;
            }
            if (i >= 0) {
                sLastPushRandom[i]++;
            }
        } else {
            for (int i = 0; i < 12; i++) {
                sLastPushRandom[i] = sRandom.nextInt(64);
            }
            sLastPushTime = now;
        }
        char[] id = new char[20];
        long time = now;
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        for (int i = 0; i < 12; i++) {
            id[8 + i] = PUSH_CHARS.charAt(sLastPushRandom[i]);
        }
        return new String(id);
    }
}
