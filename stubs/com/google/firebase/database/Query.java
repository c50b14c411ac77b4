// Stand-in for the Firebase Realtime Database client: a query answers once from the in-memory tree, on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase mDb;
    final List<String> mPath;

    Query(FirebaseDatabase db, List<String> path) {
        mDb = db;
        mPath = path;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(read()));
            }
        });
    }

    Object read() {
        Object node = mDb.mRoot;
        for (String name : mPath) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(name);
        }
        return node;
    }
}
