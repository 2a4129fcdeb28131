/*
 * Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (Cloud Firestore, not
 * served by any registry): the failure of a Firestore stand-in call (an update of a missing
 * document).
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    FirebaseFirestoreException(String message) {
        super(message);
    }
}
