// Stand-in for the Firebase Storage client: there is no Firebase server here. The bucket is an in-memory map of
// paths to bytes that the run fills through StorageReference.putBytes; downloads stream from it.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {

    private static FirebaseStorage sInstance;

    final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();

    public static synchronized FirebaseStorage getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseStorage();
        }
        return sInstance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
