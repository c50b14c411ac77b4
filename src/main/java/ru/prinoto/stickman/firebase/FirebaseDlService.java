/*
 * Streams one Firebase Storage object per start command, handing the stream and the target file to
 * FirebaseDlStreamProcessor. On success it broadcasts ACTION_DOWNLOADED with the file path. On
 * failure it deletes the file, shows a toast and broadcasts ACTION_FAILED. Both outcomes then stop
 * the service for that start id. The broadcasts go through LocalBroadcastManager, so only
 * receivers in this process, such as FirebaseDlActivity, get them.
 */
package ru.prinoto.stickman.firebase;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StreamDownloadTask;

import java.io.File;

/**
 * Downloads a file from Firebase Storage (EXTRA_PATH) into EXTRA_FILE; the progress is broadcast by
 * FirebaseDlStreamProcessor, the end as ACTION_DOWNLOADED or ACTION_FAILED.
 */
public class FirebaseDlService extends Service {

    private static final String TAG = "FirebaseDlService";

    public static final String EXTRA_PATH = "firebase.path";
    public static final String EXTRA_FILE = "firebase.file";
    public static final String ACTION_DOWNLOADED = "firebase.downloaded";
    public static final String ACTION_FAILED = "firebase.failed";

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final File file = new File(intent.getStringExtra(EXTRA_FILE));
        FirebaseStorage.getInstance().getReference().child(intent.getStringExtra(EXTRA_PATH))
                .getStream(new FirebaseDlStreamProcessor(this, file))
                .addOnSuccessListener(new OnSuccessListener<StreamDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(StreamDownloadTask.TaskSnapshot taskSnapshot) {
                        Intent done = new Intent(ACTION_DOWNLOADED);
                        done.putExtra(EXTRA_FILE, file.getAbsolutePath());
                        LocalBroadcastManager.getInstance(FirebaseDlService.this).sendBroadcast(done);
                        // stopSelf(startId) stops the service only if no later start is pending,
                        // so a download started afterwards keeps it running.
                        stopSelf(startId);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "download failed", e);
                        // The partly written file is removed, so no incomplete download is left
                        // behind.
                        file.delete();
                        Toast.makeText(FirebaseDlService.this, "Download failed", Toast.LENGTH_LONG).show();
                        LocalBroadcastManager.getInstance(FirebaseDlService.this).sendBroadcast(new Intent(ACTION_FAILED));
                        stopSelf(startId);
                    }
                });
        // If the process is killed, the service is not restarted, and the download ends without
        // either broadcast.
        return START_NOT_STICKY;
    }
}
