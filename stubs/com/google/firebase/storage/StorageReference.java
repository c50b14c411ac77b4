// Stand-in for the Firebase Storage client: a path in the in-memory bucket.
package com.google.firebase.storage;

public class StorageReference {

    private final FirebaseStorage mStorage;
    private final String mPath;

    StorageReference(FirebaseStorage storage, String path) {
        mStorage = storage;
        mPath = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(mStorage, mPath.isEmpty() ? pathString : mPath + "/" + pathString);
    }

    /** Stores the bytes at this path. */
    public void putBytes(byte[] bytes) {
        synchronized (mStorage.mFiles) {
            mStorage.mFiles.put(mPath, bytes);
        }
    }

    public StreamDownloadTask getStream(StreamDownloadTask.StreamProcessor processor) {
        byte[] bytes;
        synchronized (mStorage.mFiles) {
            bytes = mStorage.mFiles.get(mPath);
        }
        return new StreamDownloadTask(mPath, bytes, processor);
    }
}
