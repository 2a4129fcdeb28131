/*
 * Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database, not
 * served by any registry): a path ("a/b/c") in one in-memory database (see FirebaseDatabase).
 * Writes apply at once; the returned Tasks are already complete (their listeners run on the main
 * thread), and a CompletionListener is called on the main thread.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.standin.MainThread;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(mDatabase, FirebaseDatabase.join(mPath, path));
    }

    /** A child with a new time-ordered key (nothing is written until a value is set). */
    public DatabaseReference push() {
        return child(FirebaseDatabase.pushId());
    }

    /** The last part of the path, null for the root. */
    public String getKey() {
        List<String> segments = FirebaseDatabase.segments(mPath);
        return segments.isEmpty() ? null : segments.get(segments.size() - 1);
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    public Task<Void> setValue(Object value) {
        mDatabase.write(mPath, Collections.singletonMap("", value));
        return Tasks.forResult(null);
    }

    /** Each key is a path below this location; all values are written together. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        mDatabase.write(mPath, update);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        removeValue();
        MainThread.post(() -> listener.onComplete(null, this));
    }

    @Override
    public String toString() {
        return "DatabaseReference(/" + mPath + ")";
    }
}
