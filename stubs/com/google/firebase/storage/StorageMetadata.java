/*
 * Stand-in for com.google.firebase.storage.StorageMetadata (Cloud Storage for Firebase, not served
 * by any registry): the metadata given with an upload; the in-memory bucket keeps only the bytes.
 */
package com.google.firebase.storage;

public class StorageMetadata {

    public static class Builder {

        public Builder setContentType(String contentType) {
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata();
        }
    }
}
