/*
 * Stand-in for durdinapps.rxfirebase2.RxFirebaseDatabase (RxFirebase for RxJava 2, a JitPack
 * artifact no registry here serves): RxJava 2 wrappers over the FirebaseDatabase stand-in. Values
 * arrive on the main thread, where the database calls its listeners; disposing removes the
 * listener.
 */
package durdinapps.rxfirebase2;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.functions.Function;

public final class RxFirebaseDatabase {

    private RxFirebaseDatabase() {
    }

    /** The data at query now and after each change. */
    public static Flowable<DataSnapshot> observeValueEvent(Query query) {
        return Flowable.create(emitter -> {
            ValueEventListener listener = query.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    emitter.onNext(snapshot);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // Errors reach the subscriber as the DatabaseException from toException(),
                    // here and in the listeners below, whereas RxFirebase wraps the DatabaseError
                    // in its own RxFirebaseDataException.
                    emitter.onError(error.toException());
                }
            });
            emitter.setCancellable(() -> query.removeEventListener(listener));
        }, BackpressureStrategy.BUFFER);
    }

    /** Like observeValueEvent(query), each snapshot mapped with getValue(type); errors when there is no value. */
    public static <T> Flowable<T> observeValueEvent(Query query, Class<T> type) {
        return observeValueEvent(query, DataSnapshotMapper.of(type));
    }

    public static <T> Flowable<T> observeValueEvent(Query query, Function<? super DataSnapshot, ? extends T> mapper) {
        return observeValueEvent(query).map(mapper);
    }

    /** The data at query once; empty when there is none. */
    public static Maybe<DataSnapshot> observeSingleValueEvent(Query query) {
        return Maybe.create(emitter -> query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    emitter.onSuccess(snapshot);
                } else {
                    emitter.onComplete();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                emitter.onError(error.toException());
            }
        }));
    }

    /** An ADDED event per child of query, then one event per child added, changed or removed. */
    public static Flowable<RxFirebaseChildEvent<DataSnapshot>> observeChildEvent(Query query) {
        return Flowable.create(emitter -> {
            // Moved children are never emitted here, while the child events of RxFirebase also
            // carry a MOVED type.
            ChildEventListener listener = query.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                    emitter.onNext(new RxFirebaseChildEvent<>(snapshot, RxFirebaseChildEvent.EventType.ADDED));
                }

                @Override
                public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                    emitter.onNext(new RxFirebaseChildEvent<>(snapshot, RxFirebaseChildEvent.EventType.CHANGED));
                }

                @Override
                public void onChildRemoved(DataSnapshot snapshot) {
                    emitter.onNext(new RxFirebaseChildEvent<>(snapshot, RxFirebaseChildEvent.EventType.REMOVED));
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    emitter.onError(error.toException());
                }
            });
            emitter.setCancellable(() -> query.removeEventListener(listener));
        }, BackpressureStrategy.BUFFER);
    }

    public static Completable setValue(DatabaseReference ref, Object value) {
        return Completable.create(emitter -> ref.setValue(value)
                .addOnSuccessListener(result -> emitter.onComplete())
                .addOnFailureListener(emitter::onError));
    }

    public static Completable updateChildren(DatabaseReference ref, Map<String, Object> update) {
        return Completable.create(emitter -> ref.updateChildren(update)
                .addOnSuccessListener(result -> emitter.onComplete())
                .addOnFailureListener(emitter::onError));
    }
}
