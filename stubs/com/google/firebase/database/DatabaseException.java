/*
 * Stand-in for com.google.firebase.database.DatabaseException (Firebase Realtime Database, not
 * served by any registry): thrown when a value cannot be written or mapped.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
