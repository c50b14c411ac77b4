/*
 * Queues start requests and runs them one at a time through the work services, rotating among
 * three work service classes. onStartCommand puts each START_ACTION intent with its start id into
 * intQueue, and pollQueue launches the head whenever no job is active, tagging the intent with
 * that id. A job ends when a FINISH_ACTION broadcast carries the matching id or when
 * PROCESSING_TIMEOUT passes; either way curStart is cleared and the queue is polled again.
 * curStart is the state shared by the receiver, the timeout and pollQueue.
 */
package ru.prinoto.stickman.vp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;

import com.lansatro.newvp.R;

import java.util.LinkedList;
import java.util.Queue;

public class ProcessingControlService extends Service {

    public static final int PROCESSING_TIMEOUT = 5 * 60 * 1000; // 5 minutes

    public static final String START_ID_EXTRA = "ru.prinoto.stickman.vp.start_id";

    public static final String START_ACTION = "ru.prinoto.stickman.vp.START_ACTION";

    // sent by the work service when its job is done
    public static final String FINISH_ACTION = "ru.prinoto.stickman.vp.FINISH_ACTION";
    /**
     * Finishes whose id differs from curStart are ignored, such as a late finish from a job that
     * already timed out; an intent without the extra yields -1.
     */
    private BroadcastReceiver mRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The null check must come first, since comparing the Integer with an int unboxes it.
            if (curStart != null && curStart == intent.getIntExtra(START_ID_EXTRA, -1)) {
                curStart = null;
                pollQueue();
            }
        }
    };
    /**
     * FIFO of pending jobs as pairs of start id and the intent to forward.
     */
    private Queue<Pair<Integer, Intent>> intQueue = new LinkedList<Pair<Integer, Intent>>();
    /**
     * Null means no job is running.
     */
    private Integer curStart;
    private Handler mTimeoutHandler = new Handler();

    private static final String TAG = "ProcessingContro";
    /**
     * Index of the next work service class, cycling 0, 1, 2.
     */
    private int nextNum = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 33 the receiver is registered as not exported, so only this app's broadcasts
        // reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mRecv, new IntentFilter(FINISH_ACTION), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mRecv, new IntentFilter(FINISH_ACTION));
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mRecv);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command brings the service to the foreground first; pollQueue drops it again
        // if nothing ends up running.
        startForeground(intent.getIntExtra("notif_id", -1), new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.rigid_icon_gray_small)
                .setContentTitle(intent.getStringExtra("appname"))
                .setContentText(intent.getStringExtra("progress_message"))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setLargeIcon(
                        BitmapFactory.decodeResource(getResources(),
                                R.drawable.rigid_icon_gray)).build());
        if (START_ACTION.equals(intent.getAction())) {
            // Bypasses the queue: the job starts on the current nextNum without advancing it,
            // setting curStart or arming a timeout.
            if (intent.hasExtra("no_queue")) {
                ProcessingService.startServiceByNum(this, intent, nextNum, 0);
                return START_NOT_STICKY;
            }
            Log.d(TAG, "Putting intent into queue.");
            intQueue.offer(new Pair<Integer, Intent>(startId, intent));
        }

        // Any other action only re-polls.
        pollQueue();

        return START_NOT_STICKY;
    }

    private void pollQueue() {
        Log.d(TAG, "Polling queue cur=" + curStart + ", size=" + intQueue.size());
        if (curStart == null) {
            // no active tasks
            Pair<Integer, Intent> s = intQueue.poll();

            if (s != null) {
                Intent intent = s.second;
                // The work service echoes this id back in its FINISH_ACTION broadcast.
                intent.putExtra(START_ID_EXTRA, s.first);
                Log.d(TAG, "Starting work service: " + intent);
                ProcessingService.startServiceByNum(this, intent, nextNum, 0);
                // Example: nextNum 2 becomes (2 + 1) % 3 = 0.
                nextNum = (nextNum + 1) % ProcessingService.FAKE_SERVICES_CNT;
                curStart = s.first;
                // Captured copy, so an old timer cannot end a newer job: if job 5 finished and job
                // 6 started, job 5's timer sees curStart 6 and does nothing.
                final int curStart0 = curStart;
                mTimeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Timeout set=" + curStart0 + ", cur=" + curStart);
                        if (curStart != null && curStart == curStart0) {
                            curStart = null;
                            pollQueue();
                        }
                    }
                }, PROCESSING_TIMEOUT);
            }
        }
        // Still idle after polling, so the notification is removed.
        if (curStart == null) {
            Log.d(TAG, "No active task after polling. Going background.");
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
