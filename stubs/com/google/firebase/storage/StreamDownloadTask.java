// Stand-in for the Firebase Storage client: a download that streams the stored bytes to the processor on a worker
// thread, then tells its listeners on the main thread; a path with nothing stored fails.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StreamDownloadTask {

    public interface StreamProcessor {
        void doInBackground(TaskSnapshot taskSnapshot, InputStream inputStream) throws IOException;
    }

    public class TaskSnapshot {
        private final long mTotal;

        TaskSnapshot(long total) {
            mTotal = total;
        }

        public long getTotalByteCount() {
            return mTotal;
        }
    }

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TaskSnapshot>> mSuccessListeners = new ArrayList<OnSuccessListener<? super TaskSnapshot>>();
    private final List<OnFailureListener> mFailureListeners = new ArrayList<OnFailureListener>();
    private boolean mDone;
    private TaskSnapshot mResult;
    private Exception mError;

    StreamDownloadTask(final String path, final byte[] bytes, final StreamProcessor processor) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TaskSnapshot snapshot = new TaskSnapshot(bytes == null ? -1 : bytes.length);
                Exception error = null;
                try {
                    if (bytes == null) {
                        throw new FileNotFoundException("Object does not exist at location " + path);
                    }
                    processor.doInBackground(snapshot, new ByteArrayInputStream(bytes));
                } catch (Exception e) {
                    error = e;
                }
                final Exception finalError = error;
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(snapshot, finalError);
                    }
                });
            }
        }, "StreamDownloadTask").start();
    }

    private void finish(TaskSnapshot snapshot, Exception error) {
        mDone = true;
        mResult = snapshot;
        mError = error;
        for (OnSuccessListener<? super TaskSnapshot> l : mSuccessListeners) {
            if (error == null) l.onSuccess(snapshot);
        }
        for (OnFailureListener l : mFailureListeners) {
            if (error != null) l.onFailure(error);
        }
    }

    /** Listeners are added on the main thread; one added after the end is told at once. */
    public StreamDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        if (!mDone) {
            mSuccessListeners.add(listener);
        } else if (mError == null) {
            listener.onSuccess(mResult);
        }
        return this;
    }

    public StreamDownloadTask addOnFailureListener(OnFailureListener listener) {
        if (!mDone) {
            mFailureListeners.add(listener);
        } else if (mError != null) {
            listener.onFailure(mError);
        }
        return this;
    }
}
