/*
 * Stand-in for durdinapps.rxfirebase2.RxFirebaseAuth (RxFirebase for RxJava 2, a JitPack artifact
 * no registry here serves): RxJava 2 wrappers over the FirebaseAuth stand-in. Values arrive on the
 * main thread, where FirebaseAuth calls its listeners.
 */
package durdinapps.rxfirebase2;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import io.reactivex.Maybe;
import io.reactivex.Observable;

public final class RxFirebaseAuth {

    private RxFirebaseAuth() {
    }

    public static Maybe<AuthResult> signInWithCredential(FirebaseAuth auth, AuthCredential credential) {
        return Maybe.create(emitter -> auth.signInWithCredential(credential)
                .addOnSuccessListener(emitter::onSuccess)
                .addOnFailureListener(emitter::onError));
    }

    /** The auth object now and after each sign-in and sign-out, until disposed. */
    public static Observable<FirebaseAuth> observeAuthState(FirebaseAuth auth) {
        return Observable.create(emitter -> {
            FirebaseAuth.AuthStateListener listener = emitter::onNext;
            auth.addAuthStateListener(listener);
            emitter.setCancellable(() -> auth.removeAuthStateListener(listener));
        });
    }
}
