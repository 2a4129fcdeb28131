/*
 * Stand-in for durdinapps.rxfirebase2.RxFirebaseStorage (RxFirebase for RxJava 2, a JitPack
 * artifact no registry here serves): RxJava 2 wrappers over the FirebaseStorage stand-in. Results
 * arrive on the main thread.
 */
package durdinapps.rxfirebase2;

import android.net.Uri;

import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.InputStream;

import io.reactivex.Maybe;
import io.reactivex.Single;

public final class RxFirebaseStorage {

    private RxFirebaseStorage() {
    }

    public static Single<UploadTask.TaskSnapshot> putStream(StorageReference ref, InputStream stream,
                                                            StorageMetadata metadata) {
        return Single.create(emitter -> ref.putStream(stream, metadata)
                .addOnSuccessListener(emitter::onSuccess)
                .addOnFailureListener(emitter::onError));
    }

    /** Errors when nothing is stored at ref. */
    public static Maybe<Uri> getDownloadUrl(StorageReference ref) {
        return Maybe.create(emitter -> ref.getDownloadUrl()
                .addOnSuccessListener(emitter::onSuccess)
                .addOnFailureListener(emitter::tryOnError));
    }
}
