/*
 * Stand-in for com.google.firebase.storage.StorageMetadata (Cloud Storage for Firebase, not served
 * by any registry): the content type stored with an upload.
 */
package com.google.firebase.storage;

public class StorageMetadata {

    private final String mContentType;

    StorageMetadata(String contentType) {
        mContentType = contentType;
    }

    public String getContentType() {
        return mContentType;
    }

    public static class Builder {

        private String mContentType;

        public Builder setContentType(String contentType) {
            mContentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(mContentType);
        }
    }
}
