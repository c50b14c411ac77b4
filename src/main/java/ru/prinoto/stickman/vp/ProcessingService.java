/*
 * Runs a list of media commands one stage at a time, handing each next stage to another service
 * class. A START_ACTION command goes foreground and runs process on a new thread; process executes
 * commands[stage] through Ffmpeg, then either reports success or starts the next class via
 * startServiceByNum with stage + 1, and calls System.exit in both cases. On the last stage
 * successfulFinish broadcasts FINISH_ACTION with the start id so the control service can move on,
 * and may fire the caller's pending intent. STOP_ACTION ends the process at once.
 */
package ru.prinoto.stickman.vp;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lansatro.newvp.R;

import java.io.File;

public class ProcessingService extends Service {

    public static final String START_ACTION = "ru.prinoto.stickman.vp.START_ACTION";
    public static final String STOP_ACTION = "ru.prinoto.stickman.vp.STOP_ACTION";

    /**
     * Number of service classes that startServiceByNum rotates through.
     */
    public static final int FAKE_SERVICES_CNT = 3;

    private String mPipename = "11";

    private static final String TAG = "ProcessingService";

    private static final String STAGE_EXTRA = "stage";

    /**
     * Arguments are split on single spaces, so none may contain a space; two spaces in a row
     * produce an empty argument.
     */
    private void processMedia(String cmd) {
        Log.d(TAG, "Processing: ffmpeg " + cmd);
        String[] args = cmd.split(" ");
        callFfmpeg(args.length, args);
    }

    public ProcessingService() {}

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Only logged; nothing is processed.
        if (intent == null) {
            Log.w(TAG, "Service received null intent.");
        } else if (STOP_ACTION.equals(intent.getAction())) {
            Toast.makeText(this, "Processing video has been stopped", Toast.LENGTH_SHORT).show();
            System.exit(0);
        } else if (START_ACTION.equals(intent.getAction())) {
            final String appname = intent.getStringExtra("appname");
            int smallIcon, largeIcon;
            String pkg = intent.getStringExtra("package");
            // The icon set depends on the caller's package extra; any other package gets the
            // stickman icons.
            if ("com.lansatro.rigid".equals(pkg)) {
                smallIcon = R.drawable.rigid_icon_gray_small;
                largeIcon = R.drawable.rigid_icon_gray;
            } else {
                smallIcon = R.drawable.stickman_icon_gray_small;
                largeIcon = R.drawable.stickman_icon_gray;
            }
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(smallIcon)
                            .setContentTitle(appname)
                            .setContentText(
                                    intent.getStringExtra("progress_message"))
                            .setLargeIcon(
                                    BitmapFactory.decodeResource(getResources(),
                                            largeIcon));

            // Defaults to -1 when the extra is absent.
            int notifId = intent.getIntExtra("notif_id", -1);
            Notification not = mBuilder.build();
            startForeground(notifId
                    , not);

            // The command runs off the main thread, since processMedia blocks until it returns.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    process(intent);
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    public void process(Intent intent) {
        // The stage defaults to 0. With no commands or a stage past the end, the method returns
        // without a finish broadcast, so the control service only moves on at its timeout.
        int stage = intent.getIntExtra(STAGE_EXTRA, 0);
        final String[] allCommands = intent.getStringArrayExtra("commands");
        if (allCommands == null || stage > allCommands.length - 1) {
            return;
        }

        String cmd = allCommands[stage];
        processMedia(cmd);

        // Index of this class, used to choose the next one in the rotation.
        int num = serviceNum();

        // Example: with 3 commands, stage 2 is last and finishes; stages 0 and 1 hand off.
        if (stage == allCommands.length - 1) {
            successfulFinish(intent);
            System.exit(0);
        } else {
            // startServiceByNum takes num modulo 3, so after index 2 the next stage goes back to
            // ProcessingService.
            num++;
            stage++;
            startServiceByNum(this, intent, num, stage);
            // The next stage has already been requested, so this process ends and the stage runs
            // in the next service.
            System.exit(0);
        }
    }

    /**
     * Index of this service (0, 1 or 2), taken from the class name suffix.
     */
    private int serviceNum() {
        // getClass gives the runtime class, so a class named with a trailing 1 or 2 reports that
        // index; any other name gives 0.
        String clsName = ProcessingService.this.getClass().getSimpleName();
        return clsName.endsWith("2") ? 2 : (clsName.endsWith("1") ? 1 : 0);
    }

    private void successfulFinish(Intent intent) {
        // the control service starts the next job of its queue
        sendBroadcast(new Intent(ProcessingControlService.FINISH_ACTION).setPackage(getPackageName())
                .putExtra(ProcessingControlService.START_ID_EXTRA, intent.getIntExtra(ProcessingControlService.START_ID_EXTRA, -1)));

        // The remaining steps need a nonzero version and a non-empty package; the output file at
        // fullpath is marked readable before the caller is notified.
        if (intent.hasExtra("version")) {
            int version = intent.getIntExtra("version", 0);
            String appPkg = intent.getStringExtra("package");
            if (version != 0 && !TextUtils.isEmpty(appPkg)) {
                Log.d(TAG, "from package: " + appPkg);
                File f = new File(intent.getStringExtra("fullpath"));
                f.setReadable(true);
                PendingIntent pending = intent
                        .getParcelableExtra("pending");
                if (pending != null) {
                    try {
                        // Notifies the caller that the output is ready.
                        pending.send();
                    } catch (PendingIntent.CanceledException e) {
                        Log.e(TAG, "Pending intent was cancelled.");
                    }
                }

                stopForeground(true);
            } else {
                Log.e(TAG, "version is 0");
            }

        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void callFfmpeg(int argc, String[] argv) {
        Ffmpeg.callFfmpeg(argc, argv);
    }

    public static void startServiceByNum(Context ctx, Intent intent, int n, int stage) {
        Class<? extends Service> cls = null;
        // Example: n = 4 gives 4 % 3 = 1, so ProcessingService1 is started.
        switch (n % FAKE_SERVICES_CNT) {
            case 0:
                cls = ProcessingService.class;
                break;
            case 1:
                cls = ProcessingService1.class;
                break;
            case 2:
                cls = ProcessingService2.class;
        }
        // The same Intent is reused: its target class and STAGE_EXTRA are overwritten, while
        // commands and the other extras carry over to the next stage.
        intent.setClass(ctx, cls);
        intent.putExtra(STAGE_EXTRA, stage);
        ctx.startService(intent);
    }

}
