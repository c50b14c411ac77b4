/*
 * Exports the posed scene from the editor's share dialog as a GIF or a video and checks the files,
 * notifications and viewers that follow. export opens the dialog and returns the service intent
 * that a format choice produced. Because Robolectric starts no service by itself, each test builds
 * FramesGeneratorService and the later services from the recorded intents and runs them in order,
 * then waits with awaitResult for the notification that opens the result. The GIF test redraws the
 * movie's frames with StickmanView and compares them with the file pixel by pixel through differ.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.VideoView;

import com.animation.animator.videocreator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import ru.prinoto.stickman.share.FramesGeneratorService;
import ru.prinoto.stickman.share.gif.GifPlayerActivity;
import ru.prinoto.stickman.share.gif.GifPlayerActivity2;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.vp.ProcessingControlService;
import ru.prinoto.stickman.vp.ProcessingService;
import ru.prinoto.stickman.widgets.StickmanView;

/** Exporting a cartoon as a GIF or a video, from the editor's share dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    private StickmanApp mApp;

    @Before
    public void startApp() throws Exception {
        mApp = Host.awaitContent();
    }

    /** Opens the share dialog of the editor and picks the item-th format; returns the service's Intent. */
    private Intent export(int item) throws Exception {
        // A fresh editor, which shows the scene SceneManager currently holds.
        MainActivity2 editor = Robolectric.buildActivity(MainActivity2.class).setup().get();
        editor.findViewById(R.id.main_sidebar_share).performClick();
        // Lets the share dialog appear before it is read.
        Host.idleUntil(0, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is the video and item 1 the GIF, as the format checks in the callers show.
        dialog.getListView().performItemClick(null, item, item);
        Intent intent = Shadows.shadowOf(mApp).getNextStartedService();
        // The choice only records the service start; the caller runs the service.
        assertEquals(FramesGeneratorService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for the notification that opens the result (the one of the service at work opens nothing). */
    private Notification awaitResult() throws Exception {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array, because the lambda cannot assign a local variable.
        Notification[] found = new Notification[1];
        Host.idleUntil(60000, () -> {
            for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
                // The progress notification has no content intent, so only the result one matches;
                // the last match found wins.
                if (n.contentIntent != null) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        });
        assertNotNull(found[0]);
        return found[0];
    }

    /** Exports the current scene as a GIF from the share dialog; returns the Intent its notification opens. */
    private Intent exportGif() throws Exception {
        Intent intent = export(1);
        assertEquals(FramesGeneratorService.FORMAT_GIF, intent.getStringExtra("format"));
        // Runs the generator in place: create, then one start command with start id 1.
        Robolectric.buildService(FramesGeneratorService.class, intent).create().startCommand(0, 1);

        // The shadow gives the intent stored in the notification's PendingIntent.
        Intent open = Shadows.shadowOf(awaitResult().contentIntent).getSavedIntent();
        assertEquals(GifPlayerActivity2.class.getName(), open.getComponent().getClassName());
        // The GIF path is derived from the name the dialog put in the service intent.
        assertEquals(StickmanApp.getGifForName(intent.getStringExtra("name")), open.getStringExtra("gif_path"));
        return open;
    }

    @Test
    public void theSceneIsExportedAsAnAnimatedGif() throws Exception {
        Scene scene = SceneManagerTest.posedScene();
        File gif = new File(exportGif().getStringExtra("gif_path"));

        // every second frame of the movie, at the scene's size
        Scene movie = scene.generateMovie(null);
        StickmanView view = new StickmanView(mApp, true);
        // Without bounding boxes and at scale 1 the redrawn frames match what the GIF contains,
        // pixel for pixel.
        view.mDrawBound = false;
        view.mDefaultMultiplier = 1f;
        view.setScene(movie);
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            // The GIF keeps every second movie frame, the first included: 11 movie frames give (11
            // + 1) / 2 = 6 images.
            assertEquals((movie.getFramesNumber() + 1) / 2, reader.getNumImages(true));
            // Only every sixth image is compared, to keep the pixel loops short.
            for (int i = 0; i < reader.getNumImages(true); i += 6) {
                BufferedImage image = reader.read(i);
                // Image i was taken from movie frame 2 * i.
                movie.setFrame(2 * i);
                // Boxes are recomputed for the newly selected frame before it is drawn.
                movie.currentFrame().updateBoundingBoxes();
                Bitmap frame = view.makeBitmapFromCurrentFrame(1f);
                assertEquals(scene.mSize.w, image.getWidth());
                assertEquals(scene.mSize.h, image.getHeight());
                int wrong = 0;
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        wrong += differ(image.getRGB(x, y), frame.getPixel(x, y)) ? 1 : 0;
                    }
                }
                // Fewer than 1% of the pixels may differ; on a 100 by 100 image at most 99.
                assertTrue(wrong < image.getWidth() * image.getHeight() / 100);
            }
        }
    }

    @Test
    public void anExportedGifIsShownAndShared() throws Exception {
        SceneManagerTest.posedScene();
        Intent open = exportGif();
        String path = open.getStringExtra("gif_path");

        // GifPlayerActivity2's GifDrawable is native code for Android only; the older viewer runs here
        GifPlayerActivity viewer = Robolectric.buildActivity(GifPlayerActivity.class,
                new Intent(open).setClass(mApp, GifPlayerActivity.class)).setup().get();
        // The viewer shows the GIF as an AnimationDrawable, one frame per image.
        AnimationDrawable animation = (AnimationDrawable) ((ImageView) viewer.findViewById(R.id.gif_viewer)).getDrawable();
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(path))) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            assertEquals(reader.getNumImages(true), animation.getNumberOfFrames());
        }
        // Frames keep the scene's width.
        assertEquals(SceneManager.getInstance().getCurrentScene().mSize.w, animation.getFrame(0).getIntrinsicWidth());
        viewer.findViewById(R.id.gif_share).performClick();
        Intent send = Shadows.shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        // The share intent sends the GIF file itself as the stream.
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // the build for KDDI shares at once
        GifPlayerActivity2 shareOnly = Robolectric.buildActivity(GifPlayerActivity2.class,
                new Intent(open).putExtra("share_only", true)).setup().get();
        // With share_only the activity finishes at once and only starts the share.
        assertTrue(shareOnly.isFinishing());
        // Intents are compared through toUri, since Intent has no value equality.
        assertEquals(send.toUri(0), Shadows.shadowOf(shareOnly).getNextStartedActivity().toUri(0));
    }

    @Test
    public void aQueuedVideoJobStartsAsSoonAsTheOneBeforeItFinishes() throws Exception {
        org.robolectric.android.controller.ServiceController<ProcessingControlService> control =
                Robolectric.buildService(ProcessingControlService.class).create();
        // Two jobs with the same notification id and a trivial "-version" command are queued one
        // after the other.
        for (String name : new String[]{"first", "second"}) {
            control.withIntent(new Intent(mApp, ProcessingControlService.class).setAction(ProcessingControlService.START_ACTION)
                    .putExtra("name", name).putExtra("commands", new String[]{"-version"}).putExtra("notif_id", 7)).startCommand(0, 1);
        }
        // Only the first job starts a ProcessingService.
        Intent job = Shadows.shadowOf(mApp).getNextStartedService();
        assertEquals("first", job.getStringExtra("name"));
        assertNull(Shadows.shadowOf(mApp).getNextStartedService()); // the second waits in the queue

        // successfulFinish is private, so it is called through reflection, as the finished job
        // calls it.
        Method finish = ProcessingService.class.getDeclaredMethod("successfulFinish", Intent.class);
        finish.setAccessible(true);
        // The finish is reported on a service built from the first job's intent.
        finish.invoke(Robolectric.buildService(ProcessingService.class, job).create().get(), job);
        Host.idleUntil(0, null);

        // Finishing the first job starts the queued second one.
        Intent next = Shadows.shadowOf(mApp).getNextStartedService();
        assertNotNull(next);
        assertEquals("second", next.getStringExtra("name"));
    }

    @Test
    public void theSceneIsExportedAsAVideoThatTheNotificationPlays() throws Exception {
        SceneManagerTest.posedScene();
        Intent intent = export(0);
        assertEquals(FramesGeneratorService.FORMAT_VIDEO, intent.getStringExtra("format"));
        Robolectric.buildService(FramesGeneratorService.class, intent).create().startCommand(0, 1);
        // The generator finishes in the background and then starts ProcessingControlService; up to
        // 60 seconds are allowed.
        Host.idleUntil(60000, () -> Shadows.shadowOf(mApp).peekNextStartedService() != null);
        Robolectric.buildService(ProcessingControlService.class, Shadows.shadowOf(mApp).getNextStartedService())
                .create().startCommand(0, 1);

        // ProcessingService runs in a process of its own that it ends with System.exit: here its steps are run
        // up to that call, as process(intent) takes them
        Intent job = Shadows.shadowOf(mApp).getNextStartedService();
        assertEquals(ProcessingService.class.getName(), job.getComponent().getClassName());
        ProcessingService processing = Robolectric.buildService(ProcessingService.class, job).create().get();
        // The single command the control service passed on.
        String command = job.getStringArrayExtra("commands")[0];
        Method step = ProcessingService.class.getDeclaredMethod("processMedia", String.class);
        step.setAccessible(true);
        // Encodes the media as the service's process step would.
        step.invoke(processing, command);
        Method finish = ProcessingService.class.getDeclaredMethod("successfulFinish", Intent.class);
        finish.setAccessible(true);
        finish.invoke(processing, job);

        Host.runStartedServices(); // ShareService, sent by the pending intent
        Notification done = awaitResult();
        // The result notification opens VideoPlayer with the file path in "play".
        Intent play = Shadows.shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        File mp4 = new File(play.getStringExtra("play"));
        assertEquals(new File(StickmanApp.getVideoForName(intent.getStringExtra("name"))), mp4);
        byte[] head = new byte[8];
        try (java.io.FileInputStream in = new java.io.FileInputStream(mp4)) {
            assertEquals(8, in.read(head));
        }
        // An MP4 file starts with a box size followed by the type "ftyp", so bytes 4 to 7 must
        // read that.
        assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));

        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
        VideoView video = player.findViewById(R.id.video_view);
        assertEquals(Uri.fromFile(mp4).toString(), Shadows.shadowOf(video).getVideoURIString());
        // The player starts playing the file at once.
        assertTrue(video.isPlaying());
        player.findViewById(R.id.video_share).performClick();
        Intent chooser = Shadows.shadowOf(player).getNextStartedActivity();
        // The share button starts a chooser that wraps the real send intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(Uri.fromFile(mp4), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Compares blue, green and red by shifts 0, 8 and 16 and ignores alpha; a channel more than 40
     * apart makes the pixels differ, e.g. 0xFF3366CC against 0xFF3366F8 differ in blue by 204
     * against 248, that is 44.
     */
    private static boolean differ(int a, int b) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)) > 40) {
                return true;
            }
        }
        return false;
    }
}
