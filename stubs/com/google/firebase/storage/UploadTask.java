/*
 * Stand-in for com.google.firebase.storage.UploadTask (Cloud Storage for Firebase, not served by
 * any registry): only its TaskSnapshot, the result of StorageReference.putStream.
 */
package com.google.firebase.storage;

public class UploadTask {

    private UploadTask() {
    }

    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }
}
