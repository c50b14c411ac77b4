// Stand-in for the Firebase Realtime Database client: there is no Firebase server here. The database is an in-memory
// tree (nested maps) that the run fills through DatabaseReference.setValue; listeners answer from it on the main thread.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase sInstance;

    final Map<String, Object> mRoot = new TreeMap<String, Object>();

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }
}
