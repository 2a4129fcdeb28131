/*
 * Stand-in for com.google.firebase.storage.FirebaseStorage (Cloud Storage for Firebase, not served
 * by any registry): an in-memory bucket per gs:// URL, for the life of the process, with no
 * FirebaseApp. Each upload keeps the bytes at its path and writes them to a new file under the
 * JVM's temporary directory, whose file:// Uri is the download URL (Picasso loads it; a new upload
 * gives a new URL). For the server stand-in and tests: StorageReference.getBytes(max), whose Task
 * is already complete (getResult() answers at once).
 */
package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {

    private static final Map<String, FirebaseStorage> sInstances = new HashMap<>();

    final Map<String, StorageReference.StoredObject> mObjects = new HashMap<>();
    private final String mBucket;
    private File mDirectory;

    private FirebaseStorage(String bucket) {
        mBucket = bucket;
    }

    public static synchronized FirebaseStorage getInstance(String url) {
        FirebaseStorage storage = sInstances.get(url);
        if (storage == null) {
            storage = new FirebaseStorage(url);
            sInstances.put(url, storage);
        }
        return storage;
    }

    public StorageReference getReference(String location) {
        return new StorageReference(this, StorageReference.join("", location));
    }

    /** Where this bucket's downloadable files are written. */
    synchronized File directory() throws IOException {
        if (mDirectory == null) {
            mDirectory = Files.createTempDirectory("firebase-storage-" + mBucket.replaceAll("[^A-Za-z0-9-]", "_")).toFile();
            mDirectory.deleteOnExit();
        }
        return mDirectory;
    }
}
