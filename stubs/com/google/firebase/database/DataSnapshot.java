// Stand-in for the Firebase Realtime Database client: a value read from the in-memory tree.
package com.google.firebase.database;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private static final Gson sGson = new Gson();

    private final Object mValue;

    DataSnapshot(Object value) {
        mValue = value;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (mValue instanceof Map) {
            for (Object child : ((Map<?, ?>) mValue).values()) {
                children.add(new DataSnapshot(child));
            }
        } else if (mValue instanceof List) {
            for (Object child : (List<?>) mValue) {
                children.add(new DataSnapshot(child));
            }
        }
        return children;
    }

    /** The value mapped onto the class's fields by name, as Firebase does. */
    public <T> T getValue(Class<T> valueType) {
        return mValue == null ? null : sGson.fromJson(sGson.toJsonTree(mValue), valueType);
    }
}
