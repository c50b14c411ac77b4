/*
 * Posts a notification for each finished export that reaches this service. The path extra decides
 * the outcome: a non-empty file gets a "video ready" notification that opens it in VideoPlayer,
 * and anything else gets an error notification with no tap action. Intents run one at a time on
 * the worker thread of CustomIntentService.
 */
package ru.prinoto.stickman.share;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.animation.animator.videocreator.R;

import java.io.File;
import java.util.Random;

import ru.prinoto.stickman.VideoPlayer;

/**
 * Started when the video processing is over: tells the user, the notification opens the video.
 * Every destination ends here, uploads (YouTube, VK, Facebook) need sign-in this build has not.
 */
public class ShareService extends CustomIntentService {

    private static final String TAG = "ShareService";

    public static final String EXTRA_DESTINATION = "com.lansatro.rigid.share.yt.destination";

    public static final String EXTRA_FILEPATH = "com.lansatro.rigid.share.yt.filepath";

    public ShareService() {
        super("share");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String path = intent.getStringExtra(EXTRA_FILEPATH);
        Bundle shareData = intent.getBundleExtra(FramesGeneratorService.EXTRA_SHARE_DATA);
        // Falls back to SDCARD both when there is no share bundle and when the bundle has no
        // destination key.
        String destination = shareData == null ? FramesGeneratorService.SDCARD
                : shareData.getString(EXTRA_DESTINATION, FramesGeneratorService.SDCARD);
        Log.d(TAG, "video " + path + " for " + destination);

        // File.length() is 0 for a missing file, so a missing path and an empty output are both
        // treated as a failure.
        boolean ready = path != null && new File(path).length() > 0;
        PendingIntent pending = null;
        if (ready) {
            Intent play = new Intent(this, VideoPlayer.class);
            play.putExtra(VideoPlayer.FILE_TO_PLAY, path);
            // PendingIntents that differ only in extras are treated as the same one, so a random
            // request code keeps each video's file path instead of reusing an older one.
            pending = PendingIntent.getActivity(this, new Random().nextInt(), play, PendingIntent.FLAG_IMMUTABLE);
        }
        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.stickman_icon_gray_small)
                .setContentTitle(getString(R.string.appname))
                .setContentText(getString(ready ? R.string.video_ready : R.string.error))
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.stickman_icon_gray));
        // A failed export gets no content intent, so tapping its notification only dismisses it.
        if (pending != null) {
            builder.setContentIntent(pending);
        }
        Notification not = builder.build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(new Random().nextInt(), not);
    }
}
