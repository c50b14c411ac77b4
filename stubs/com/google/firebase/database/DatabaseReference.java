// Stand-in for the Firebase Realtime Database client: a place in the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    public DatabaseReference child(String pathString) {
        List<String> path = new ArrayList<String>(mPath);
        for (String name : pathString.split("/")) {
            if (!name.isEmpty()) {
                path.add(name);
            }
        }
        return new DatabaseReference(mDb, path);
    }

    /** Writes the value (a map, list, string, number or boolean; null removes it) at this place. */
    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        if (mPath.isEmpty()) {
            throw new IllegalArgumentException("cannot replace the root");
        }
        Map<String, Object> node = mDb.mRoot;
        for (String name : mPath.subList(0, mPath.size() - 1)) {
            Object next = node.get(name);
            if (!(next instanceof Map)) {
                next = new TreeMap<String, Object>();
                node.put(name, next);
            }
            node = (Map<String, Object>) next;
        }
        String key = mPath.get(mPath.size() - 1);
        if (value == null) {
            node.remove(key);
        } else {
            node.put(key, value);
        }
    }
}
