/*
 * Stand-in for durdinapps.rxfirebase2.DocumentSnapshotMapper (RxFirebase for RxJava 2, a JitPack
 * artifact no registry here serves): a function from a Firestore snapshot to a value.
 */
package durdinapps.rxfirebase2;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Function;

public abstract class DocumentSnapshotMapper<T, U> implements Function<T, U> {

    /** Maps each document of a query snapshot with mapper, in order; null results are left out. */
    public static <U> DocumentSnapshotMapper<QuerySnapshot, List<U>> listOf(Class<U> type,
                                                                         Function<DocumentSnapshot, U> mapper) {
        return new DocumentSnapshotMapper<QuerySnapshot, List<U>>() {
            @Override
            public List<U> apply(QuerySnapshot snapshot) throws Exception {
                List<U> list = new ArrayList<>();
                for (DocumentSnapshot document : snapshot.getDocuments()) {
                    U value = mapper.apply(document);
                    if (value != null) {
                        list.add(value);
                    }
                }
                return list;
            }
        };
    }
}
