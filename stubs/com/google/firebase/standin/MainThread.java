/*
 * Stand-in helper (no Firebase counterpart) shared by the auth, database, firestore and storage
 * stand-ins: like Firebase, they deliver every listener callback on the main thread. Under
 * Robolectric the callbacks run when the main looper is idled.
 */
package com.google.firebase.standin;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {

    private MainThread() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
