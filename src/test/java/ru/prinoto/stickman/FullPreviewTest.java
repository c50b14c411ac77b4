/*
 * Robolectric tests that open FullPreviewOld the ways the app does: by a file URI, by the
 * "full_path" extra, from the editor's play button, and with "varspeeds" for the speed editor.
 * Each cartoon is first written to disk with SceneManager.doSave. Host.idleUntil then runs the
 * main looper until awaitEnd sees either a finishing activity or the tap-to-replay overlay. The
 * speed test instead waits for the replay button through awaitSpeeds. It drags on the drawing
 * surface, applies the change, and reads the resulting pivot points back from the same Scene
 * object it posed.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.animation.animator.videocreator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.prinoto.stickman.editor2.widget2.VariableSpeedFragment;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.PreviewWidget;

/** Playing a cartoon in FullPreviewOld, and its variable-speed editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullPreviewTest {

    /**
     * The application returned by Host.awaitContent, used as the context for saves, intents and
     * string lookups.
     */
    private StickmanApp mApp;

    @Before
    public void startApp() throws Exception {
        // Runs the services the app started and waits for its content to be unpacked, so every
        // test begins with content ready.
        mApp = Host.awaitContent();
    }

    private static FullPreviewOld start(Intent intent) {
        // setup() takes the activity through create, start and resume, so its playback is already
        // under way when this returns.
        return Robolectric.buildActivity(FullPreviewOld.class, intent).setup().get();
    }

    private static void awaitEnd(FullPreviewOld preview) throws Exception {
        // Looked up once, before polling; the condition below then reads its visibility on every
        // pass.
        View tapNAd = preview.findViewById(R.id.tap_n_ad);
        // Since && binds tighter than ||, this reads as finishing OR (overlay visible AND replay
        // text contains tap_to_replay). The contains check also passes when credits add more text,
        // and a rejected cartoon ends the wait at once instead of after 10 s.
        Host.idleUntil(10000, () -> preview.isFinishing() || tapNAd.getVisibility() == View.VISIBLE
                && ((TextView) preview.findViewById(R.id.tap_replay)).getText().toString().contains(
                preview.getString(R.string.tap_to_replay)));
    }

    @Test
    public void anOpenedCartoonPlaysToTheEndAndReplaysOnTap() throws Exception {
        File ats = new File(SceneManager.doSave(SceneManagerTest.posedScene(), "shared", mApp));
        // Replaces the current scene, so the later check that it has 2 frames passes only if
        // opening the file changed it.
        SceneManager.getInstance().loadEmptyScene();

        // ACTION_VIEW with a file URI, as another app hands over a shared cartoon.
        FullPreviewOld preview = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(ats), mApp, FullPreviewOld.class));
        awaitEnd(preview);

        PreviewWidget widget = preview.findViewById(R.id.scene_preview);
        TextView tap = preview.findViewById(R.id.tap_replay);
        Scene movie = widget.getScene();
        // The scene being played has more than 2 frames, while the scene in SceneManager has 2, so
        // playback uses a scene of its own built from the file.
        assertTrue(movie.getFramesNumber() > 2);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.tap_n_ad).getVisibility());
        assertEquals(mApp.getString(R.string.tap_to_replay), tap.getText().toString());
        assertEquals(2, SceneManager.getInstance().getCurrentScene().getFramesNumber());

        // Tapping hides the overlay at once; the second awaitEnd then waits for playback to end
        // again.
        tap.performClick();
        assertEquals(View.GONE, preview.findViewById(R.id.tap_n_ad).getVisibility());
        awaitEnd(preview);
        // The last frame is current again, so the replay ran to the end rather than stopping
        // early.
        assertEquals(movie.getFramesNumber() - 1, movie.getCurrentIndex());
        assertFalse(preview.isFinishing());
    }

    @Test
    public void aCartoonOfOneFrameIsNotPlayed() throws Exception {
        SceneManager.getInstance().loadEmptyScene();
        String path = SceneManager.doSave(SceneManager.getInstance().getCurrentScene(), "still", mApp);

        // An empty scene saved as is has one frame, and the activity is expected to be finishing
        // by the end of setup.
        assertTrue(start(new Intent(mApp, FullPreviewOld.class).putExtra("full_path", path)).isFinishing());
    }

    @Test
    public void theEditorsPlayButtonPlaysTheSceneBeingEdited() throws Exception {
        SceneManagerTest.posedScene();
        MainActivity2 editor = Robolectric.buildActivity(MainActivity2.class).setup().get();
        editor.findViewById(R.id.main_btn_play).performClick();

        // Robolectric records the started intent without launching it, so the test builds the
        // activity from that intent itself.
        Intent play = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertEquals(FullPreviewOld.class.getName(), play.getComponent().getClassName());
        FullPreviewOld preview = start(play);
        awaitEnd(preview);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.tap_n_ad).getVisibility());
        // Back from the end overlay closes the preview.
        preview.onBackPressed();
        assertTrue(preview.isFinishing());
    }

    /** Left while its cartoon is prepared, the screen prepares it again when it comes back, and plays it. */
    @Test
    public void aCartoonLeftWhileBeingPreparedPlaysWhenItsScreenComesBack() throws Exception {
        String path = SceneManager.doSave(SceneManagerTest.posedScene(), "left", mApp);
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is put in held instead of run, so the preparation begun in setup cannot
        // finish while the activity pauses and comes back.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<FullPreviewOld> controller = Robolectric.buildActivity(FullPreviewOld.class,
                new Intent(mApp, FullPreviewOld.class).putExtra("full_path", path)).setup();
        controller.pause().stop().restart().start().resume();
        // The executor is restored only after resume(), so held holds both the first preparation
        // and any started on the return.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Runs the held work on the test thread, after the activity is resumed, in the order it
        // was submitted.
        for (Runnable each : new ArrayList<>(held)) {
            each.run();
        }

        awaitEnd(controller.get());
        assertEquals(mApp.getString(R.string.tap_to_replay),
                ((TextView) controller.get().findViewById(R.id.tap_replay)).getText().toString());
    }

    @Test
    public void aCartoonFromTheGalleryShowsItsAuthorAndSeeks() throws Exception {
        Scene scene = SceneManagerTest.posedScene();
        scene.mMetadata.mAuthor = "Ann";
        String path = SceneManager.doSave(scene, "by ann", mApp);

        // credits puts the author's name into the end text; no_ads is also set.
        FullPreviewOld preview = start(new Intent(mApp, FullPreviewOld.class)
                .putExtra("full_path", path).putExtra("credits", true).putExtra("no_ads", true));
        awaitEnd(preview);
        assertTrue(((TextView) preview.findViewById(R.id.tap_replay)).getText().toString().contains("Ann"));

        SeekBar timeline = preview.findViewById(R.id.preview_timeline);
        // setProgress alone reports the change as not from the user, so the listener is driven by
        // hand as a drag would drive it: start, change with fromUser true, stop.
        SeekBar.OnSeekBarChangeListener drag = Shadows.shadowOf(timeline).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(timeline);
        timeline.setProgress(50);
        drag.onProgressChanged(timeline, 50, true);
        drag.onStopTrackingTouch(timeline);
        Scene movie = ((PreviewWidget) preview.findViewById(R.id.scene_preview)).getScene();
        // Progress 50 is expected to land on frame count / 2 by integer division; for example, 7
        // frames gives index 3.
        assertEquals(movie.getFramesNumber() / 2, movie.getCurrentIndex());
    }

    @Test
    public void draggingASpeedPointAndApplyingChangesTheScenesSpeeds() throws Exception {
        Scene scene = SceneManagerTest.posedScene();
        ActivityController<FullPreviewOld> controller = Robolectric.buildActivity(FullPreviewOld.class,
                new Intent(mApp, FullPreviewOld.class).putExtra("varspeeds", true)).setup();
        FullPreviewOld preview = controller.get();
        awaitSpeeds(preview);
        int frames = ((PreviewWidget) preview.findViewById(R.id.scene_preview)).getScene().getFramesNumber();

        // The drawing surface comes from the fingerpaint library, so its id is taken from that
        // library's R.
        View surface = preview.findViewById(com.lansatro.fingerpaint.R.id.surface);
        float x = surface.getWidth() / 2f, y = surface.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // One gesture with event times 100 ms apart: down at the centre, moving to 1.25 and then
        // 1.5 times the centre's y, and up there, which is three quarters of the height.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y * 1.25f, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x, y * 1.5f, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y * 1.5f, 0));
        // With no condition, this just runs the looper for about 100 ms so the gesture is handled.
        Host.idleUntil(100, null);

        View apply = preview.findViewById(R.id.varspeed_apply);
        assertEquals(View.VISIBLE, apply.getVisibility());
        apply.performClick();
        VariableSpeedFragment.PivotPoint[] points = scene.mPivotPoints;
        // The first pivot point sits at frame 0 with a speed of about 4. The last keeps speed 1.
        assertEquals(0, points[0].index);
        assertEquals(4f, points[0].speedValue, 0.1f);
        assertEquals(1f, points[points.length - 1].speedValue, 0.01f);

        // the preview is made again, slower at the start
        Host.idleUntil(0, null);
        FullPreviewOld again = controller.get();
        // controller.get() now returns a different instance, showing that applying recreated the
        // activity.
        assertTrue(again != preview);
        awaitSpeeds(again);
        // The rebuilt preview has more frames than before the change.
        assertTrue(((PreviewWidget) again.findViewById(R.id.scene_preview)).getScene().getFramesNumber() > frames);
    }

    /**
     * Unlike awaitEnd, this never stops early on a finishing activity; it waits up to 10 s for the
     * replay button.
     */
    private static void awaitSpeeds(FullPreviewOld preview) throws Exception {
        View replay = preview.findViewById(R.id.varspeed_replay);
        Host.idleUntil(10000, () -> replay.getVisibility() == View.VISIBLE);
    }
}
