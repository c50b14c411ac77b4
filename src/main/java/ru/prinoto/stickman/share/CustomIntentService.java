/*
 * Runs each started intent in turn on one background thread. onCreate builds the thread and its
 * handler, onStartCommand queues the intent with its start id, and the handler calls
 * onHandleIntent and then stopSelf. The handler is shared, so onStartCommand and hasMessages need
 * onCreate to have run first.
 */
package ru.prinoto.stickman.share;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * IntentService that also tells whether another start is waiting in its queue.
 */
public abstract class CustomIntentService extends Service {

    private static final int MSG_INTENT = 1;

    private final String mName;
    private Looper mServiceLooper;
    private Handler mServiceHandler;

    public CustomIntentService(String name) {
        super();
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("CustomIntentService[" + mName + "]");
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new Handler(mServiceLooper) {
            @Override
            public void handleMessage(Message msg) {
                onHandleIntent((Intent) msg.obj);
                // stopSelf with a start id stops the service only if no newer start has come, so
                // intents still queued go on to run.
                stopSelf(msg.arg1);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // arg1 carries the start id and obj the intent, which handleMessage reads back.
        Message msg = mServiceHandler.obtainMessage(MSG_INTENT, startId, 0, intent);
        mServiceHandler.sendMessage(msg);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the worker thread and drops any intents still queued.
        mServiceLooper.quit();
        super.onDestroy();
    }

    /**
     * @return true if another intent is queued after the one being handled
     */
    protected boolean hasMessages() {
        // The message being handled has already left the queue, so only later starts count here.
        return mServiceHandler.hasMessages(MSG_INTENT);
    }

    protected abstract void onHandleIntent(Intent intent);
}
