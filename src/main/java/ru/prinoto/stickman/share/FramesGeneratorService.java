/*
 * Turns a saved scene into either an MP4-style video export or an animated GIF, working through
 * the intents that CustomIntentService hands to onHandleIntent. The intent carries the source
 * path, output name, format and a share bundle. For video, the service stops any running remote
 * processing services and renders numbered JPEG frames into a temp folder. It then passes an
 * encoder command line, plus a pending intent for ShareService, to ProcessingControlService. For
 * GIF, it encodes a time-limited run of frames in memory, writes the file and posts a notification
 * that opens a player. Both paths hold a foreground notification while rendering, and the frame
 * file names written by generateFrames must match the input pattern built in
 * launchVideoConverting.
 */
package ru.prinoto.stickman.share;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.DevTools;
import com.lansatro.commons.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.audio.AudioManager;
import ru.prinoto.stickman.share.gif.AnimatedGifEncoder;
import ru.prinoto.stickman.share.gif.GifPlayerActivity2;
import ru.prinoto.stickman.units.BackgroundBitmapsHeap;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.vp.ProcessingControlService;
import ru.prinoto.stickman.vp.ProcessingService;
import ru.prinoto.stickman.vp.ProcessingService1;
import ru.prinoto.stickman.vp.ProcessingService2;
import ru.prinoto.stickman.widgets.StickmanView;

public class FramesGeneratorService extends CustomIntentService {

    private final static String TAG = "FramesGeneratorService";

    private VIDEO_QUALITY mDefaultQuality = VIDEO_QUALITY.AVERAGE;

    public enum VIDEO_QUALITY {
        HD,
        AVERAGE,
        SHITTY
    }

    public static final String EXTRA_FORMAT = "format";

    public static final String EXTRA_PATH = "path";

    public static final String EXTRA_NAME = "name";

    public static final String EXTRA_SHARE_DATA = "share_data";

    public static final String FORMAT_VIDEO = "format_video";

    public static final String FORMAT_GIF = "format_gif";
    
    public static final String SDCARD = "sdcard";

    public static final String YOUTUBE = "youtube";

    public static final String VKONTAKTE = "vkontakte";

    public static final String FACEBOOK = "facebook";

    public static final String START_ACTION = "ru.prinoto.stickman.vp.START_ACTION";

    /**
     * ONGOING_NOTIF_ID is used for the foreground notification here and is also passed as notif_id
     * to the processing service, so both sides address the same notification slot.
     */
    public static final int ONGOING_NOTIF_ID = 100500;
    public static final int NOTIF_ERROR = 100501;
    public static final int NOTIF_COMPLETED = 100502;

    public FramesGeneratorService() {
        super("frame_generator");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; all work arrives as started intents.
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String sourcePath = intent.getStringExtra(EXTRA_PATH);
        String saveName = intent.getStringExtra(EXTRA_NAME);
        String format = intent.getStringExtra(EXTRA_FORMAT);
        Bundle shareData = intent.getBundleExtra(EXTRA_SHARE_DATA);

        BackgroundBitmapsHeap.getInstance().evictAll();

        // A format matching neither constant does nothing beyond the cache eviction above.
        if (FORMAT_VIDEO.equals(format)) {
            launchVideoConverting(new String[] {sourcePath}, saveName, shareData);
        } else if (FORMAT_GIF.equals(format)) {
            Scene scene = null;
            // If the scene cannot be loaded, the method returns before any foreground notification
            // is shown, so there is nothing to stop.
            try {
                scene = SceneManager.getInstance().getSceneFromPath(sourcePath);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            startForeground();
            // The limit is 5 seconds, which at the 60 fps used inside launchGifConverting caps the
            // source at 300 frames.
            String gifPath = launchGifConverting(scene, saveName, 5);
            // The ongoing notification is removed first, so the completion notification posted
            // next stands on its own.
            stopForeground(true);
            // A null or empty path means rendering was interrupted, no movie was generated or the
            // file write failed, so no notification is posted.
            if (!TextUtils.isEmpty(gifPath)) {
                showLocalFileNotification(getString(R.string.gif_is_ready), new File(gifPath));
            }
        }

    }

    /**
     * Static and built on the application context. The random request code keeps each
     * PendingIntent distinct, so an earlier one with different extras is not reused. The random
     * notification id lets several completion notices coexist.
     */
    private static void showLocalFileNotification(String text, File src) {
        Context ctx = StickmanApp.sInstance;
        NotificationManager mNotificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(ctx, GifPlayerActivity2.class);
        intent.putExtra("gif_path", src.getAbsolutePath());
        intent.putExtra("share_only", BuildType.isKDDI());
        PendingIntent pending = PendingIntent.getActivity(ctx, new Random().nextInt(), intent, 0);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.stickman_icon_gray_small)
                .setContentTitle(ctx.getString(R.string.appname))
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/2131165184"))
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(),
                        R.drawable.stickman_icon_gray));

        Notification not = mBuilder.build();
        mNotificationManager.notify(new Random().nextInt(), not);
    }


    /**
     * Several source paths are rendered into one continuous frame sequence. The shared counter
     * keeps file numbers running and the playtimes are summed. Audio is taken only from the last
     * scene loaded, and the finally block drops the foreground notification on every exit,
     * including the early returns.
     */
    private void launchVideoConverting(String[] sourcePaths, String saveName, Bundle shareData) {
        // Stopping earlier remote processing runs first keeps a previous encode from running
        // alongside this one.
        killActiveProcesses();
        startForeground();
        try {
            int fps = 60;
            // Stale frames from a longer earlier export would otherwise still match the frame%03d
            // pattern and be appended to the new video.
            cleanTempImages();
            // A .nomedia file keeps the media scanner from indexing the temporary JPEGs.
            File nomedia = new File(StickmanApp.INTERNAL_TEMP_GENERATE, ".nomedia");
            nomedia.createNewFile();
            Scene scene = null;
            int counter = 0;
            float totalTimeTemp = 0;
            for (String sourcePath : sourcePaths) {
                scene = SceneManager.getInstance().getSceneFromPath(sourcePath);

                if (scene == null) {
                    return;
                }

                Scene movie = generateFrames(scene, counter);
                if (movie == null) {
                    return;
                }

                // For example, scenes of 120 and 90 frames produce frame000 to frame119 and then
                // frame120 to frame209.
                counter += movie.getFramesNumber();
                totalTimeTemp += Scene.playtimeInMs(movie);
                Log.d(TAG, String.format(Locale.getDefault(), "Generated %d (%d ms)",
                        movie.getFramesNumber(), Scene.playtimeInMs(movie)));
            }

            // If another job has already been queued, the work done so far is dropped instead of
            // encoded.
            if (hasMessages()) {
                Log.d(TAG, "Another job has been posted, abandoning this one");
                return;
            }

            // The audio input goes at the front of the command line; if it stays empty, the video
            // has no sound track.
            String audio = "";
            if (scene.mAudioData.mMode != AudioManager.MODE.NO && scene.mAudioData.isValid()) {
                if (scene.mAudioData.mMode == AudioManager.MODE.VOICE) {
                    String filePath = AudioManager.getInstance().saveVoice(scene.mAudioData, new File(
                            StickmanApp.INTERNAL_TEMP_GENERATE));
                    if (!TextUtils.isEmpty(filePath))
                        audio = "-i " + filePath + " ";
                } else if (scene.mAudioData.mMode == AudioManager.MODE.MUSIC) {
                    File dst = new File(StickmanApp.INTERNAL_TEMP_GENERATE, "temp_music");
                    File src = new File(AudioManager.getMusicFullPath(scene.mAudioData));
                    try {
                        FileUtils.copyFile(src, dst, true);
                        audio = "-i " + dst.getAbsolutePath() + " ";
                    } catch (Exception e) {
                    }
                }
            }

            // The duration is total playtime plus one second, formatted with Locale.US so the
            // decimal separator is always a dot. For example, 3500 ms becomes "4.50".
            String timeStrTemp = String.format(Locale.US, "%.2f", ((totalTimeTemp/1000f)+1));
            Log.e(TAG, "audioPart: " + audio);

            // Frames are read as an image2 sequence at the same 60 fps, and -y allows an existing
            // output file to be overwritten.
            String s1 = audio + "-f image2 -r " + fps + " -i " + StickmanApp.INTERNAL_TEMP_GENERATE + "/frame%03d.jpeg -y ";
            String s2 = StickmanApp.getVideoForName(saveName);
            // The -t value cuts the output at the computed duration, so a longer audio input does
            // not extend the video.
            String s3 = "-qscale 1 -t " + timeStrTemp + " " + s2;
            String result = s1 + s3;
            // The whole command is passed as a single array element instead of being split into
            // arguments.
            String[] commands = {result};
            launchConvertingIntent(saveName, commands, shareData);
        } catch (Exception e) {
            e.printStackTrace();
            DevTools.sendStacktrace(this, e);
        } finally {
            stopForeground(true);
        }
    }

    /**
     * The fixed ONGOING_NOTIF_ID means repeated calls replace the same notification rather than
     * adding new ones.
     */
    private void startForeground() {
        NotificationCompat.Builder mBuilder
                = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.stickman_icon_gray_small)
                .setContentTitle(getString(R.string.appname))
                .setContentText(getString(R.string.export_processing))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.stickman_icon_gray));

        Notification not = mBuilder.build();
        startForeground(ONGOING_NOTIF_ID, not);
    }

    /**
     * The share bundle and target file path go into a PendingIntent for ShareService, which is
     * handed to ProcessingControlService as the "pending" extra with the command, names and
     * progress texts.
     */
    private void launchConvertingIntent(String saveName, String[] commands, Bundle shareData) {
        String fullPath = StickmanApp.getVideoForName(saveName);
        Intent shareIntent = new Intent(this, ShareService.class);
        shareIntent.putExtra(EXTRA_SHARE_DATA, shareData);
        shareIntent.putExtra("com.lansatro.rigid.share.yt.filepath", fullPath);

        PendingIntent pending = PendingIntent.getService(this, new Random().nextInt(), shareIntent, 0);

        Intent i = new Intent(this, ProcessingControlService.class);
        i.setAction(START_ACTION);
        i.putExtra("version", 2);
        i.putExtra("name", saveName);
        i.putExtra("num", 0);
        i.putExtra("commands", commands);
        i.putExtra("package", this.getPackageName());
        i.putExtra("pending", pending);
        i.putExtra("fullpath", fullPath);
        i.putExtra("appname", this.getString(R.string.appname));
        i.putExtra("progress_message", getString(R.string.export_processing));
        i.putExtra("finish_message", getString(R.string.video_ready));
        i.putExtra("notif_id", ONGOING_NOTIF_ID);
        i.putExtra("no_queue", true);

        Log.d(TAG, "Calling for the processing service...");
        startService(i);
    }

    /**
     * listFiles returns null when the folder is missing or unreadable, which is why the null check
     * is needed. Every entry is deleted, including .nomedia and copied audio, but File.delete does
     * not remove a non-empty subfolder.
     */
    public static void cleanTempImages() {
        File[] temp_lnks = new File(StickmanApp.INTERNAL_TEMP_GENERATE).listFiles();
        if (temp_lnks != null) {
            for (File f : temp_lnks) {
                f.delete();
            }
        }
    }

    /**
     * The counter here is a local copy. The caller advances its own counter by getFramesNumber of
     * the returned movie. A null return means either no movie could be generated or the thread was
     * interrupted.
     */
    private Scene generateFrames(Scene scene, int counter) throws IOException {
        StickmanView sview = new StickmanView(this, true);
        sview.mDrawBound = false;
        sview.mDefaultMultiplier = 1f;
        Scene movie = scene.generateMovie(null);
        if (movie != null) {
            sview.setScene(movie);

            while (movie.showNext()) {
                // Thread.interrupted also clears the flag. Frames already written stay on disk
                // until the next cleanTempImages.
                if (Thread.interrupted()) {
                    return null;
                }
                movie.currentFrame().updateBoundingBoxes();
                Bitmap bm = sview.makeBitmapFromCurrentFrame(1f);
                // zero-padded to three digits to match the frame%03d input pattern
                final String sc;
                // For example, 7 gives "007", 42 gives "042" and 1234 stays "1234".
                if (counter < 10) sc = "00" + counter;
                else if (counter < 100) sc = "0" + counter;
                else sc = "" + counter;
                File f = new File(StickmanApp.INTERNAL_TEMP_GENERATE, "frame" + sc + ".jpeg");
                Log.d(TAG, f.getName());
                f.createNewFile();
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    // JPEG quality is 90, and the finally block closes the stream even if
                    // compression throws.
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                } finally {
                    fos.close();
                }
                // Each frame allocates a new bitmap, so recycling it right after writing frees its
                // pixel memory before the next one.
                bm.recycle();
                counter++;
            }
            Log.d(TAG, counter + " - frames");

            return movie;
        } else {
            return null;
        }
    }

    /**
     * The whole GIF is built in a ByteArrayOutputStream and written to disk only after
     * encoder.finish.
     */
    private String launchGifConverting(Scene scene, String name, int limSec) {
        StickmanView sview = new StickmanView(this, true);
        sview.mDrawBound = false;
        sview.mDefaultMultiplier = 1f;
        Scene movie = scene.generateMovie(null);
        if (movie != null) {
            sview.setScene(movie);
            int frameRate = 60;
            int counter = 0;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            AnimatedGifEncoder encoder = new AnimatedGifEncoder();
            encoder.setQuality(80);
            // Stepping by 2 through a 60 fps source at a 30 fps GIF keeps the original playback
            // speed. A 300-frame limit yields frames 0, 2 and so on up to 298, which is 150 GIF
            // frames, or 5 seconds.
            encoder.setFrameRate(30);
            encoder.setSize(scene.mSize.w, scene.mSize.h);
            encoder.start(bos);
            float ratio = 1f;
            // Math.min handles shorter movies. A 90-frame movie takes frames 0 to 88, which is 45
            // GIF frames.
            int limFrames = Math.min(frameRate * limSec, movie.getFramesNumber());
            Log.d("Gif", "limit: " + limFrames + ", fr: " + frameRate);

            while (counter < limFrames) {
                movie.setFrame(counter);

                if (Thread.interrupted()) {
                    return null;
                }
                movie.currentFrame().updateBoundingBoxes();
                encoder.addFrame(sview.makeBitmapFromCurrentFrame(ratio));
                counter += 2;
            }

            encoder.finish();

            // The output location comes from StickmanApp.getGifForName, and that path is returned
            // to onHandleIntent for the notification.
            String path = StickmanApp.getGifForName(name);
            try {
                FileOutputStream outStream = new FileOutputStream(path);
                outStream.write(bos.toByteArray());
                outStream.close();
                return path;
            } catch (Exception e) {
                e.printStackTrace();
                DevTools.sendStacktrace(this, e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Matches processes whose name starts with the package name plus ":remote". The last character
     * of the name, 1, 2 or 3, selects ProcessingService, ProcessingService1 or ProcessingService2,
     * and a STOP_ACTION intent is sent to it.
     */
    private void killActiveProcesses() {
        String our = getPackageName() + ":remote";
        ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = actManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
            if (processInfo.processName.startsWith(our)) {
                Intent intent = new Intent("ru.prinoto.stickman.vp.STOP_ACTION");
                char indexChar = processInfo.processName.charAt(processInfo.processName.length() - 1);
                switch (indexChar) {
                    case '1': {
                        intent.setClass(this, ProcessingService.class);
                        break;
                    }
                    case '2': {
                        intent.setClass(this, ProcessingService1.class);
                        break;
                    }
                    case '3': {
                        intent.setClass(this, ProcessingService2.class);
                        break;
                    }
                }
                startService(intent);
                Log.d(TAG, "killing " + processInfo.processName);
            }
        }
    }

    /**
     * Resolves an implicit service intent to the first matching service from PackageManager and
     * returns a copy with that component set, or null when nothing matches. Newer Android releases
     * reject implicit intents passed to startService.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.isEmpty()) {
            return null;
        } else {
            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;

            ComponentName component = new ComponentName(packageName, className);

            Intent explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
            return explicitIntent;
        }
    }
}
