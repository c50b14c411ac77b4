/*
 * Robolectric tests of NewLandingActivity3, with static helpers that HelpTest also uses. launch
 * readies the content and marks the app as run before, so the home screen shows without the
 * tutorial. nextStarted polls for the next activity the app starts and removes it from the queue.
 * grid, names and tile find a RecyclerView in a container and a tile in it by its label. pressMenu
 * long-presses a tile and picks a menu entry by its text. The first-launch file decides whether
 * the tutorial opens first.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.animation.animator.videocreator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.prinoto.stickman.help.TutorialActivity;
import ru.prinoto.stickman.units.Scene;

/** The home screen: the first run, the strip of backgrounds and new cartoon, the saved cartoons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    /** The app started before, its content unpacked: the home screen comes up without the tutorial. */
    public static NewLandingActivity3 launch() throws Exception {
        // Content is awaited first; otherwise the home screen comes up still waiting on it, as
        // theHomeScreenWaitsForTheContent shows.
        Host.awaitContent();
        // Marks the app as started before; the result is ignored, so an existing file is left as
        // is.
        new File(StickmanApp.FIRST_LAUNCH_FILE).createNewFile();
        return Robolectric.buildActivity(NewLandingActivity3.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /** Waits for the next activity that the app starts. */
    static Intent nextStarted() throws Exception {
        // A holder, because the lambda cannot assign a local variable.
        AtomicReference<Intent> next = new AtomicReference<>();
        // Each poll takes the next intent off the queue, so two calls return different intents.
        // After 10 s without one, this returns null.
        Host.idleUntil(10000, () -> {
            next.set(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return next.get() != null;
        });
        return next.get();
    }

    static RecyclerView grid(NewLandingActivity3 home, int container) {
        ViewGroup root = home.findViewById(container);
        // Walks down through the first child at each level until a RecyclerView is reached.
        while (!(root instanceof RecyclerView)) {
            root = (ViewGroup) root.getChildAt(0);
        }
        return (RecyclerView) root;
    }

    private static List<String> names(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        // Only child views that are attached are read, in child order, from their saved_label.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.saved_label)).getText().toString());
        }
        return names;
    }

    static View tile(RecyclerView grid, String name) {
        // An absent name gives index -1, and getChildAt then returns null.
        return grid.getChildAt(names(grid).indexOf(name));
    }

    /** Long-presses a saved cartoon and picks an entry of its menu. */
    private static void pressMenu(View tile, String entry) {
        // The long press opens an AlertDialog with a list. Each item's toString is compared with
        // the entry text.
        tile.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (entry.equals(items.getAdapter().getItem(i).toString())) {
                Shadows.shadowOf(items).performItemClick(i);
                return;
            }
        }
        // Fails the test when no item matches.
        throw new AssertionError(entry + " is not in the menu");
    }

    @Test
    public void theFirstRunGoesThroughTheTutorialThenOpensTheIntroScene() throws Exception {
        Host.awaitContent();
        // Content is ready but the first-launch file is gone, so the home screen treats this as
        // the first run.
        new File(StickmanApp.FIRST_LAUNCH_FILE).delete();
        Robolectric.buildActivity(NewLandingActivity3.class, new Intent(Intent.ACTION_MAIN)).setup();

        Intent tutorial = nextStarted();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // The home screen writes the file before the tutorial, so the next start skips it.
        assertTrue(new File(StickmanApp.FIRST_LAUNCH_FILE).exists());

        // Skip returns to the home screen with EXTRA_FIRST_LAUNCH set.
        Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get().findViewById(R.id.tut_skip).performClick();
        Intent back = nextStarted();
        assertEquals(NewLandingActivity3.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra(NewLandingActivity3.EXTRA_FIRST_LAUNCH, false));

        // That home screen opens the editor with the intro scene loaded, matched by its frame
        // count.
        Robolectric.buildActivity(NewLandingActivity3.class, back).setup();
        Intent editor = nextStarted();
        assertEquals(MainActivity2.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra(MainActivity2.EXTRA_FIRST_LAUNCH, false));
        Scene intro = SceneManager.getInstance().getSceneFromPath(StickmanApp.getSaveArchiveName("~intro"));
        assertEquals(intro.getFramesNumber(), SceneManager.getInstance().getCurrentScene().getFramesNumber());

        // the next start goes straight to the home screen
        Robolectric.buildActivity(NewLandingActivity3.class, new Intent(Intent.ACTION_MAIN)).setup();
        // After 300 ms no activity has been started.
        Host.idleUntil(300, null);
        assertEquals(null, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theHomeScreenWaitsForTheContent() throws Exception {
        // The file is present but the content is not awaited, so the progress view is up and the
        // content is hidden.
        new File(StickmanApp.FIRST_LAUNCH_FILE).createNewFile();
        NewLandingActivity3 home = Robolectric.buildActivity(NewLandingActivity3.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.landing_progress).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.landing_content).getVisibility());

        Host.awaitContent();
        Host.idleUntil(300, null);

        assertEquals(View.GONE, home.findViewById(R.id.landing_progress).getVisibility());
        assertEquals(List.of("best_dance"), names(grid(home, R.id.landing_best_cont)));
    }

    @Test
    public void newCartoonOpensTheEditorOnAnEmptySceneWithTheChosenBackground() throws Exception {
        NewLandingActivity3 home = launch();

        // The tile at adapter position 2 of the strip is expected to give the "common:field"
        // extra.
        grid(home, R.id.landing_hex_cont).findViewHolderForAdapterPosition(2).itemView.performClick();
        home.findViewById(R.id.landing_new_cartoon).performClick();

        Intent editor = nextStarted();
        assertEquals(MainActivity2.class.getName(), editor.getComponent().getClassName());
        assertEquals("common:field", editor.getStringExtra(MainActivity2.EXTRA_LOAD_BG));
        // The default true means this passes only if the extra is set to false.
        assertFalse(editor.getBooleanExtra(MainActivity2.EXTRA_FIRST_LAUNCH, true));
        Scene scene = SceneManager.getInstance().getCurrentScene();
        assertEquals(1, scene.getFramesNumber());
        assertTrue(scene.currentFrame().getUnits().isEmpty());

        Robolectric.buildActivity(MainActivity2.class, editor).setup();
        // Waits up to 5 s for the editor to set the background; the message shows the actual value
        // if the check fails.
        Host.idleUntil(5000, () -> scene.currentFrame().getBg().contains("field"));
        assertTrue(scene.currentFrame().getBg(), scene.currentFrame().getBg().startsWith("usermade:common_field"));
    }

    @Test
    public void theGridsListTheSavedCartoonsAndTheDemosWithTheirThumbnails() throws Exception {
        SceneManager.doSave(SceneManagerTest.posedScene(), "mine", RuntimeEnvironment.getApplication());
        // Saved with a null context; it is expected outside the grid, in the autosaved container.
        SceneManager.doSave(SceneManagerTest.posedScene(), "aaa_autosaved", null);
        NewLandingActivity3 home = launch();

        RecyclerView saved = grid(home, R.id.landing_saved_cont);
        // Sorted, so the check does not depend on tile order; the demo tile lists beside the saved
        // one.
        assertEquals(List.of("demo_walk", "mine"), names(saved).stream().sorted().collect(java.util.stream.Collectors.toList()));
        assertEquals(List.of("best_dance"), names(grid(home, R.id.landing_best_cont)));
        // the thumbnail is shown at its own proportions
        ImageView thumb = tile(saved, "mine").findViewById(R.id.save_thumb);
        android.graphics.Bitmap bm = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        // Width over height of the bitmap and of the view must agree within 0.01.
        assertEquals((float) bm.getWidth() / bm.getHeight(), (float) thumb.getWidth() / thumb.getHeight(), 0.01f);
        // the autosaved cartoon has its own tile, out of the grid
        assertEquals(View.VISIBLE, ((ViewGroup) home.findViewById(R.id.landing_saved_cont).findViewById(R.id.autosaved_container)).getChildAt(0).getVisibility());
    }

    @Test
    public void aSavedCartoonOpensInTheEditorAndADemoPlays() throws Exception {
        SceneManager.doSave(SceneManagerTest.posedScene(), "mine", RuntimeEnvironment.getApplication());
        NewLandingActivity3 home = launch();
        // Cleared, so the 2-frame check shows the tap loaded the saved cartoon.
        SceneManager.getInstance().loadEmptyScene();

        tile(grid(home, R.id.landing_saved_cont), "mine").performClick();
        assertEquals(MainActivity2.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(2, SceneManager.getInstance().getCurrentScene().getFramesNumber());

        tile(grid(home, R.id.landing_best_cont), "best_dance").performClick();
        assertEquals(FullPreviewOld.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void deleteRemovesTheSavedCartoon() throws Exception {
        SceneManager.doSave(SceneManagerTest.posedScene(), "mine", RuntimeEnvironment.getApplication());
        NewLandingActivity3 home = launch();
        RecyclerView saved = grid(home, R.id.landing_saved_cont);

        pressMenu(tile(saved, "mine"), home.getString(R.string.delete));
        // Lets the deletion reach the grid before the file and the list are checked.
        Host.idleUntil(300, null);

        assertFalse(new File(StickmanApp.SAVED_DIR, "mine.ats").exists());
        assertEquals(List.of("demo_walk"), names(saved));
    }

    @Test
    public void shareSendsACopyOfTheSavedCartoon() throws Exception {
        String path = SceneManager.doSave(SceneManagerTest.posedScene(), "mine", RuntimeEnvironment.getApplication());
        NewLandingActivity3 home = launch();

        pressMenu(tile(grid(home, R.id.landing_saved_cont), "mine"), home.getString(R.string.share));

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND intent, whose stream is a file named mine.ats with the same
        // bytes as the saved one.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File sent = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("mine.ats", sent.getName());
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(sent.toPath()));
    }
}
