/*
 * Stand-in for durdinapps.rxfirebase2.RxFirestore (RxFirebase for RxJava 2, a JitPack artifact no
 * registry here serves): RxJava 2 wrappers over the FirebaseFirestore stand-in. Values arrive on
 * the main thread.
 */
package durdinapps.rxfirebase2;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.List;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;

public final class RxFirestore {

    private RxFirestore() {
    }

    /** The mapped documents of the query now and after each change, until disposed. */
    public static <T> Flowable<List<T>> observeQueryRef(Query ref,
                                                        DocumentSnapshotMapper<QuerySnapshot, List<T>> mapper) {
        return Flowable.create(emitter -> {
            ListenerRegistration registration = ref.addSnapshotListener((snapshot, error) -> {
                if (error != null) {
                    emitter.onError(error);
                    return;
                }
                try {
                    emitter.onNext(mapper.apply(snapshot));
                } catch (Exception e) {
                    emitter.onError(e);
                }
            });
            emitter.setCancellable(registration::remove);
        }, BackpressureStrategy.BUFFER);
    }

    /** Fails when the document does not exist. */
    public static Completable updateDocument(DocumentReference ref, String field, Object value,
                                             Object... moreFieldsAndValues) {
        return Completable.create(emitter -> ref.update(field, value, moreFieldsAndValues)
                .addOnSuccessListener(result -> emitter.onComplete())
                .addOnFailureListener(emitter::onError));
    }
}
