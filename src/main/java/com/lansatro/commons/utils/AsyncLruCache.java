package com.lansatro.commons.utils;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.LruCache;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * LRU cache whose values are created on a background thread.
 * Until a value is ready get() returns a stub; when it is ready a local broadcast is sent.
 */
public abstract class AsyncLruCache<K, V> {

    private final LruCache<K, V> mCache;
    private final String mBroadcastAction;
    private final Set<K> mPending = new HashSet<>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public AsyncLruCache(int maxSize, String broadcastAction) {
        mCache = new LruCache<>(maxSize);
        mBroadcastAction = broadcastAction;
    }

    /** Called on the background thread */
    public abstract V createValue(K key);

    /** Returned while the value is being created */
    public abstract V createStub(K key);

    public V get(final K key) {
        V value = mCache.get(key);
        if (value != null) {
            return value;
        }

        synchronized (mPending) {
            if (mPending.add(key)) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        V created = createValue(key);
                        if (created != null) {
                            mCache.put(key, created);
                        }
                        synchronized (mPending) {
                            mPending.remove(key);
                        }
                        if (created != null) {
                            LocalBroadcastManager.getInstance(StaticContextHolder.mCtx)
                                    .sendBroadcast(new Intent(mBroadcastAction));
                        }
                    }
                });
            }
        }
        return createStub(key);
    }

    public void remove(K key) {
        mCache.remove(key);
    }

    public int size() {
        return mCache.size();
    }
}
