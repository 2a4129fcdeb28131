/*
 * Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore, not served by any
 * registry): a small working in-memory Firestore for the life of the process, with no
 * FirebaseApp. Documents are maps of fields (strings, booleans, longs, doubles, dates, lists,
 * maps) at paths "collection/doc/collection/doc"; objects are written through their properties
 * (see com.google.firebase.standin.BeanMapper, with the firestore annotations).
 * Snapshot listeners on a collection run on the main thread: once when added, then each time a
 * document of that collection is set, updated or deleted.
 *
 * For the server stand-in and tests: write with
 * collection("users").document(uid).collection("contests").document(id).set(map or object),
 * update(...) or delete().
 */
package com.google.firebase.firestore;

import com.google.firebase.standin.Paths;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.standin.BeanMapper;
import com.google.firebase.standin.MainThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseFirestore {

    static final BeanMapper MAPPER = new BeanMapper(PropertyName.class, Exclude.class);

    private static final FirebaseFirestore sInstance = new FirebaseFirestore();

    private final TreeMap<String, Map<String, Object>> mDocuments = new TreeMap<>();
    private final List<Registration> mRegistrations = new ArrayList<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return sInstance;
    }

    /** Clears the local cache in Firestore; here the data is the server's, so nothing is cleared. */
    public Task<Void> clearPersistence() {
        return Tasks.forResult(null);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, join("", collectionPath));
    }

    // --- documents

    synchronized void set(String path, Object data) {
        Object plain = normalize(MAPPER.toPlain(data));
        if (!(plain instanceof Map)) {
            throw new IllegalArgumentException("A document must be a map or an object: " + data);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> fields = (Map<String, Object>) plain;
        mDocuments.put(path, fields);
        changed(path);
    }

    /** Sets each field path of an existing document; false when the document does not exist. */
    @SuppressWarnings("unchecked")
    synchronized boolean update(String path, Map<String, Object> fields) {
        Map<String, Object> document = mDocuments.get(path);
        if (document == null) {
            return false;
        }
        document = copy(document);
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String[] parts = entry.getKey().split("\\.");
            Map<String, Object> map = document;
            for (int i = 0; i < parts.length - 1; i++) {
                Object child = map.get(parts[i]);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    map.put(parts[i], child);
                }
                map = (Map<String, Object>) child;
            }
            map.put(parts[parts.length - 1], normalize(MAPPER.toPlain(entry.getValue())));
        }
        mDocuments.put(path, document);
        changed(path);
        return true;
    }

    synchronized void delete(String path) {
        if (mDocuments.remove(path) != null) {
            changed(path);
        }
    }

    /** The documents directly in a collection, by id in id order. */
    private Map<String, Map<String, Object>> documents(String collectionPath) {
        Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> entry : mDocuments.tailMap(prefix).entrySet()) {
            if (!entry.getKey().startsWith(prefix)) {
                break;
            }
            String id = entry.getKey().substring(prefix.length());
            if (!id.contains("/")) {
                documents.put(id, entry.getValue());
            }
        }
        return documents;
    }

    // --- listeners

    synchronized ListenerRegistration register(String collectionPath, EventListener<QuerySnapshot> listener) {
        Registration registration = new Registration(collectionPath, listener);
        mRegistrations.add(registration);
        dispatch(registration);
        return () -> {
            synchronized (FirebaseFirestore.this) {
                registration.active = false;
                mRegistrations.remove(registration);
            }
        };
    }

    private void changed(String documentPath) {
        List<String> segments = segments(documentPath);
        String collectionPath = String.join("/", segments.subList(0, segments.size() - 1));
        for (Registration registration : new ArrayList<>(mRegistrations)) {
            if (registration.path.equals(collectionPath)) {
                dispatch(registration);
            }
        }
    }

    private void dispatch(Registration registration) {
        Map<String, Map<String, Object>> view = documents(registration.path);
        if (registration.seen && Objects.equals(view, registration.last)) {
            return;
        }
        registration.seen = true;
        registration.last = view;
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : view.entrySet()) {
            documents.add(new DocumentSnapshot(entry.getKey(), entry.getValue()));
        }
        QuerySnapshot snapshot = new QuerySnapshot(documents);
        MainThread.post(() -> {
            if (registration.active) {
                registration.listener.onEvent(snapshot, null);
            }
        });
    }

    private static final class Registration {
        final String path;
        final EventListener<QuerySnapshot> listener;
        Map<String, Map<String, Object>> last;
        boolean seen;
        volatile boolean active = true;

        Registration(String path, EventListener<QuerySnapshot> listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    // --- values and paths

    /** Plain values as Firestore keeps them: whole numbers as Long, other numbers as Double. */
    private static Object normalize(Object plain) {
        if (plain instanceof Integer || plain instanceof Short || plain instanceof Byte) {
            return ((Number) plain).longValue();
        }
        if (plain instanceof Float) {
            return ((Number) plain).doubleValue();
        }
        return copy(plain);
    }

    /** A deep copy of a value's maps and lists, so that no caller shares the stored ones. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), normalize(entry.getValue()));
            }
            return (T) map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(normalize(item));
            }
            return (T) list;
        }
        if (value instanceof Date) {
            return (T) new Date(((Date) value).getTime());
        }
        return value;
    }

    static List<String> segments(String path) {
        return Paths.segments(path);
    }

    static String join(String path, String child) {
        return Paths.join(path, child);
    }
}
