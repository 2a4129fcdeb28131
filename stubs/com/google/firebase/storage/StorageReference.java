/*
 * Stand-in for com.google.firebase.storage.StorageReference (Cloud Storage for Firebase, not
 * served by any registry): a path in an in-memory bucket (see FirebaseStorage). putStream reads
 * the stream at once on the calling thread; the returned Tasks are already complete (their
 * listeners run on the main thread). getDownloadUrl fails for a path that holds nothing.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class StorageReference {

    static final class StoredObject {
        final byte[] bytes;
        final File file;

        StoredObject(byte[] bytes, File file) {
            this.bytes = bytes;
            this.file = file;
        }
    }

    private static int sGeneration;

    private final FirebaseStorage mStorage;
    private final String mPath;

    StorageReference(FirebaseStorage storage, String path) {
        mStorage = storage;
        mPath = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(mStorage, join(mPath, pathString));
    }

    public Task<UploadTask.TaskSnapshot> putStream(InputStream stream, StorageMetadata metadata) {
        // The metadata argument is never read. Firebase stores the content type with the object.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
            File file;
            synchronized (StorageReference.class) {
                file = new File(mStorage.directory(), mPath.replace('/', '_') + "." + (++sGeneration));
            }
            try (OutputStream out = new FileOutputStream(file)) {
                bytes.writeTo(out);
            }
            file.deleteOnExit();
            synchronized (mStorage) {
                mStorage.mObjects.put(mPath, new StoredObject(bytes.toByteArray(), file));
            }
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Uri> getDownloadUrl() {
        StoredObject object = stored();
        if (object == null) {
            // A missing object fails with a plain FirebaseException. Firebase fails with a
            // StorageException carrying an object-not-found error code.
            return Tasks.forException(new FirebaseException("Object does not exist at location: " + mPath));
        }
        return Tasks.forResult(Uri.fromFile(object.file));
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        StoredObject object = stored();
        if (object == null) {
            return Tasks.forException(new FirebaseException("Object does not exist at location: " + mPath));
        }
        if (object.bytes.length > maxDownloadSizeBytes) {
            return Tasks.forException(new FirebaseException("Object is larger than " + maxDownloadSizeBytes + " bytes"));
        }
        return Tasks.forResult(object.bytes.clone());
    }

    private StoredObject stored() {
        synchronized (mStorage) {
            return mStorage.mObjects.get(mPath);
        }
    }

    static String join(String path, String child) {
        List<String> segments = new ArrayList<>();
        for (String segment : (path + "/" + child).split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return String.join("/", segments);
    }
}
