/*
 * Stand-in for durdinapps.rxfirebase2.DataSnapshotMapper (RxFirebase for RxJava 2, a JitPack
 * artifact no registry here serves): a function from a database snapshot to a value.
 */
package durdinapps.rxfirebase2;

import com.google.firebase.database.DataSnapshot;

import io.reactivex.functions.Function;

public abstract class DataSnapshotMapper<T, U> implements Function<T, U> {

    /** Maps a snapshot with DataSnapshot.getValue(type); null when there is no value. */
    public static <U> DataSnapshotMapper<DataSnapshot, U> of(Class<U> type) {
        return new DataSnapshotMapper<DataSnapshot, U>() {
            @Override
            public U apply(DataSnapshot snapshot) {
                return snapshot.getValue(type);
            }
        };
    }
}
