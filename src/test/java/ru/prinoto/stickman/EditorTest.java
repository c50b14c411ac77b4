/*
 * Robolectric tests that drive the scene editor on a landscape screen through its views and touch
 * events, then read the results back from the Scene objects held by the SceneManager singleton.
 * Each test first builds or loads the current scene with newScene or savedScene and only then
 * opens the editor. The helpers settle the main looper after each action, map scene coordinates to
 * screen pixels through the view's mMatrix before dispatching touches, and search the view tree by
 * visible text.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.animation.animator.videocreator.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import checkout.app.PurchaseActivity3;
import ru.prinoto.stickman.billing2.IabHelper;
import ru.prinoto.stickman.camera.CameraAnimatorActivity;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitAnimation;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.widgets.StickmanView;

/** The scene editor (MainActivity2 and its panels), used as a person uses it, on a landscape screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class EditorTest {

    private StickmanApp mApp;
    /**
     * Set by openEditor, or by a test that builds the editor itself; null means there is nothing
     * for leave() to destroy.
     */
    private ActivityController<MainActivity2> mController;
    private MainActivity2 mEditor;

    @Before
    public void startApp() throws Exception {
        mApp = Host.awaitContent();
    }

    /** Leaves the editor, as the system does, so that its receivers are gone before the next test. */
    @After
    public void leave() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    private static void settle(long ms) {
        // Runs the main looper's tasks that fall due within the next ms of its clock, so delayed
        // posts in that window run too.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** A new scene with these catalogue items on two frames. */
    private static Scene newScene(String... items) {
        // Replaces the current scene with an empty one, which the editor then shows when it is
        // opened.
        SceneManager.getInstance().loadEmptyScene();
        Scene scene = SceneManager.getInstance().getCurrentScene();
        for (int i = 0; i < items.length; i++) {
            Manifest.Item item = Manifest.getInstance().findItemByFullName(items[i]);
            // Item i is placed at x 150 + 100i, y 150: (150, 150), (250, 150) and (350, 150) for
            // three items.
            scene.instantiateItemOnFrames(item, new UPoint(150 + 100 * i, 150), scene.getFrames());
        }
        // Added after the items, so the second frame holds copies of them, which the tests read at
        // index 1.
        scene.addFrame();
        return scene;
    }

    /** Loads a saved cartoon as the saved-cartoons list does before it opens the editor. */
    private static Scene savedScene(String name) throws Exception {
        SceneManager.getInstance().loadFromPath(new File(StickmanApp.SAVED_DIR, name).getPath());
        SceneManager.getInstance().getCurrentScene().ffToEnd();
        return SceneManager.getInstance().getCurrentScene();
    }

    private StickmanView openEditor() {
        // setup runs create, start and resume; settling 50 then runs the work those steps posted.
        mController = Robolectric.buildActivity(MainActivity2.class, new Intent(mApp, MainActivity2.class)).setup();
        mEditor = mController.get();
        settle(50);
        return mEditor.mStickmanView;
    }

    private void press(int id) {
        mEditor.findViewById(id).performClick();
        settle(50);
    }

    /** Presses the view that shows this text (or the row that holds it). */
    private static void press(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        // Climbs from the text view to the nearest ancestor with a click listener, so text inside
        // a list row presses the row.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        settle(50);
    }

    private static View find(View v, String text) {
        // Invisible and gone subtrees are skipped, so only text a person could see is found; the
        // search is depth first and returns the first exact match.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Scrolls the catalogue to the row that shows this text and presses it. */
    private void pick(String text) {
        // The catalogue's RecyclerView is the first child of its container. Only rows that are
        // laid out are in the view tree, so the loop scrolls one position at a time, settling 20
        // after each, until the text appears or every position has been tried.
        RecyclerView list = (RecyclerView) ((ViewGroup) mEditor.findViewById(R.id.item_chooser_cont_items)).getChildAt(0);
        for (int i = 0; find(list, text) == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            settle(20);
        }
        press(list, text);
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A one-pointer event whose down time and event time are the same moment, with no meta
        // keys.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Draws the window frame by frame, as the screen does, so that its animations run. */
    private void frames(int n) {
        View window = mEditor.getWindow().getDecorView();
        // The window is drawn into an off-screen bitmap; each 16 step of looper time followed by a
        // draw lets running animations advance.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < n; i++) {
            settle(16);
            window.draw(new Canvas(screen));
        }
    }

    /** A finger put down and lifted on the window, where the view stands on the screen. */
    private void tapInWindow(int id) {
        View view = mEditor.findViewById(id);
        View window = mEditor.getWindow().getDecorView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's centre in window coordinates. The touch goes through the window, so it is
        // routed like a real finger, and the assertion fails if scrolling has not brought the
        // centre onto the screen.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        assertTrue("off the screen at " + y, y < window.getHeight());
        touch(window, MotionEvent.ACTION_DOWN, x, y);
        touch(window, MotionEvent.ACTION_UP, x, y);
        settle(50);
    }

    /** A finger put down on the view, moved and lifted. */
    private static void swipe(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        // Five equal steps: from (0, 0) to (50, 0) the moves land at x 10, 20, 30, 40 and 50.
        for (int i = 1; i <= 5; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1);
        settle(50);
    }

    /** The same, from one scene point to another. */
    private static void drag(StickmanView view, float x0, float y0, float x1, float y1) {
        float[] p = {x0, y0, x1, y1};
        // Maps both scene points to view pixels in place through the editor's matrix.
        view.mMatrix.mapPoints(p);
        swipe(view, p[0], p[1], p[2], p[3]);
    }

    private void select(Unit unit) {
        UPoint p = unit.getBasePoint();
        // A drag of zero length on the unit's base point works as a tap that selects the unit.
        drag(mEditor.mStickmanView, p.x, p.y, p.x, p.y);
    }

    private static MotionEvent twoFingers(int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Pointer 0 keeps the default id 0; pointer 1 gets id 1.
        props[1].id = 1;
        coords[0].x = x0;
        coords[1].x = x1;
        coords[0].y = coords[1].y = y;
        long t = SystemClock.uptimeMillis();
        // Two pointers, no meta or button state, precision 1 on both axes, and zero for device,
        // edge flags, source and flags.
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float length(UPoint a, UPoint b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static AlertDialog dialogOf(Object fragment) {
        // Dialog fragments come from either the support library or the platform; the cast picks
        // the matching getDialog.
        return (AlertDialog) (fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog()
                : ((android.app.DialogFragment) fragment).getDialog());
    }

    private Intent started() {
        // Lets the editor post and start the next screen before the started intent is read.
        settle(200);
        return Shadows.shadowOf(mEditor).getNextStartedActivity();
    }

    @Test
    public void posingDragsPointsAndHandlersSnapsAPropAndUndoRevertsIt() {
        Scene scene = newScene("common:stickman", "stickman:ball");
        scene.ffToStart();
        StickmanView view = openEditor();
        Frame frame = scene.currentFrame();
        Unit man = frame.getUnits().get(0);
        UPoint hand = man.findPointById(6);
        // Point 6 is dragged; its distance to point 5 is the length that must not change.
        float x = hand.x, y = hand.y, forearm = length(hand, man.findPointById(5));
        drag(view, x, y, x + 10, y - 30);
        assertTrue(length(hand, new UPoint(x, y)) > 10);
        // The hand moved more than 10, but the segment to point 5 kept its length within 0.5, and
        // the same point on frame 1 is untouched.
        assertEquals(forearm, length(hand, man.findPointById(5)), 0.5f);
        assertEquals(x, scene.getFrameByIndex(1).getUnits().get(0).findPointById(6).x, 0f);
        // Undo puts the hand back exactly; the units are read from the frame again before
        // checking.
        press(R.id.main_btn_undo);
        man = frame.getUnits().get(0);
        Unit ball = frame.getUnits().get(1);
        assertEquals(x, man.findPointById(6).x, 0f);
        assertEquals(y, man.findPointById(6).y, 0f);

        // the ball, carried by its move handler, snaps onto the hand
        UPoint ballBase = ball.getBasePoint();
        select(ball);
        UPoint knob = ball.getMoveHandler().getBasePoint();
        // Moving the knob by (x + 5 - ballBase.x, y + 5 - ballBase.y) drops the ball's base 5 to
        // the right of and 5 below the hand; the snap then puts it exactly on the hand and makes
        // the figure its master.
        drag(view, knob.x, knob.y, knob.x + x + 5 - ballBase.x, knob.y + y + 5 - ballBase.y);
        assertSame(man, ball.getMaster());
        assertEquals(x, ball.getBasePoint().x, 0f);
        assertEquals(y, ball.getBasePoint().y, 0f);

        // the figure's move handler, pressed where it is drawn, carries the figure and its ball
        select(man);
        knob = man.getMoveHandler().getBasePoint();
        UPoint base = new UPoint(man.getBasePoint());
        // The figure's base moves by the drag's (20, 10), and the ball attached at point 6 follows
        // it.
        drag(view, knob.x, knob.y, knob.x + 20, knob.y + 10);
        assertEquals(base.x + 20, man.getBasePoint().x, 0.5f);
        assertEquals(base.y + 10, man.getBasePoint().y, 0.5f);
        assertEquals(man.findPointById(6).x, ball.getBasePoint().x, 0.5f);

        knob = man.getRotateHandler().getBasePoint();
        UPoint head = new UPoint(man.findPointById(2));
        float neck = length(man.findPointById(1), man.findPointById(2));
        // The rotate handler turns the figure: the head moves more than 10, while the neck, from
        // point 1 to point 2, keeps its length.
        drag(view, knob.x, knob.y, knob.x + 60, knob.y - 40);
        assertTrue(length(head, man.findPointById(2)) > 10);
        assertEquals(neck, length(man.findPointById(1), man.findPointById(2)), 0.5f);
        knob = man.getScaleHandler().getBasePoint();
        // The press starts 25 to the right of and 25 above the scale knob and moves 40 further out
        // in both directions; the figure ends at a scale above 1.2.
        drag(view, knob.x + 25, knob.y - 25, knob.x + 65, knob.y - 65);
        assertTrue(man.getScale() > 1.2f);

        // one finger on the empty scene pans it, two going apart zoom in
        float[] before = new float[9], after = new float[9];
        view.mMatrix.getValues(before);
        drag(view, 440, 300, 460, 310);
        view.mMatrix.getValues(after);
        // Index 2 of the Matrix values is the x translation, which the pan drag must move by 20.
        assertEquals(20, after[2] - before[2], 1f);
        touch(view, MotionEvent.ACTION_DOWN, 200, 150);
        // Second finger down: ACTION_POINTER_DOWN with pointer index 1 in the bits from 8 up.
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 200, 240, 150));
        for (int i = 1; i <= 10; i++) {
            // At step 10 the fingers stand at 120 and 320, which is 200 apart against 40 at the
            // start, so the pinch zooms in.
            view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 200 - 8 * i, 240 + 8 * i, 150));
        }
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << 8), 120, 320, 150));
        touch(view, MotionEvent.ACTION_UP, 120, 150);
        assertTrue(view.mScaleKoeff > 1f);
    }

    @Test
    public void framesGoBackAndForthAddAndAreCopiedPastedAndDeleted() throws Exception {
        Scene scene = savedScene("demo_walk.ats");
        openEditor();
        View window = mEditor.getWindow().getDecorView();
        // A screenshot of the whole window, checked round the figure's torso point after it is
        // moved into screen coordinates; two nearby pixels must differ.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        UPoint torso = new UPoint(scene.currentFrame().getUnits().get(0).findPointById(1));
        mEditor.mStickmanView.transform(torso);
        assertNotEquals(shot.getPixel((int) torso.x + 30, (int) torso.y), shot.getPixel((int) torso.x, (int) torso.y + 10));

        assertEquals(0, scene.getCurrentIndex());
        press(R.id.btn_fwd);
        assertEquals(1, scene.getCurrentIndex());
        press(R.id.btn_back);
        assertEquals(0, scene.getCurrentIndex());
        View bar = mEditor.findViewById(R.id.frame_seekbar);
        // A tap at this height, in the middle of the frame seekbar's width, moves to the fourth
        // frame, index 3.
        float mark4 = ScrProps.scale(5 + 12 * 3) + 4;
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, mark4);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, mark4);
        settle(50);
        assertEquals(3, scene.getCurrentIndex());

        // forward from the last frame adds a copy of it
        press(R.id.btn_fwd);
        // Index 3 was the last of four frames, so forward added a fifth that copies it.
        assertEquals(5, scene.getFramesNumber());
        assertEquals(4, scene.getCurrentIndex());
        assertEquals(scene.getFrameByIndex(3).getUnits().get(0).findPointById(4).x,
                scene.currentFrame().getUnits().get(0).findPointById(4).x, 0f);

        press(R.id.main_btn_frame);
        press(R.id.btn_back);
        // Copies frame 3, reached by going back from the added index 4.
        press(R.id.frame_ops_copy);
        float copiedHand = scene.currentFrame().getUnits().get(0).findPointById(4).x;
        press(R.id.btn_back);
        press(R.id.btn_back);
        // Two steps back reach index 1; paste inserts the copy after it, making six frames with
        // the copy at index 2.
        press(R.id.frame_ops_paste);
        assertEquals(6, scene.getFramesNumber());
        assertEquals(2, scene.getCurrentIndex());
        assertEquals(copiedHand, scene.currentFrame().getUnits().get(0).findPointById(4).x, 0f);
        // Add inserts a new frame after the current one, at index 3, giving seven.
        press(R.id.frame_ops_add);
        assertEquals(7, scene.getFramesNumber());
        Frame added = scene.currentFrame();
        assertSame(added, scene.getFrameByIndex(3));
        press(R.id.frame_ops_del);
        assertFalse(scene.getFrames().contains(added));
        // Undo restores the very same Frame object to index 3.
        press(R.id.main_btn_undo);
        assertSame(added, scene.getFrameByIndex(3));
    }

    /** An .ati of the app's template character, under the given full name. */
    private File item(String fullName) throws Exception {
        // ':' becomes '_' in the file name; the .ati is built from the ab_simple.ati entry of the
        // raw templates archive.
        File ati = new File(mApp.getCacheDir(), fullName.replace(':', '_') + ".ati");
        try (ZipInputStream in = new ZipInputStream(mApp.getResources().openRawResource(R.raw.templates));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(ati))) {
            // Skips the outer entries until the nested ab_simple.ati archive is reached.
            while (!"ab_simple.ati".equals(in.getNextEntry().getName())) {
            }
            // A second ZipInputStream over the same stream reads the nested archive's entries.
            ZipInputStream template = new ZipInputStream(in);
            for (ZipEntry e; (e = template.getNextEntry()) != null; ) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                IOUtils.copy(template, bytes);
                out.putNextEntry(new ZipEntry(e.getName()));
                // XML entries have every "@:ab_simple" replaced with the requested full name;
                // other entries are copied unchanged.
                out.write(e.getName().endsWith(".xml")
                        ? bytes.toString("UTF-8").replace("@:ab_simple", fullName).getBytes("UTF-8") : bytes.toByteArray());
            }
        }
        return ati;
    }

    /** The file opened with the app. */
    private void share(File file) {
        // Only create() is run; the tests rely on that alone to hand the file to the app.
        Robolectric.buildActivity(EntryActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).create();
    }

    @Test
    public void itemsComeFromTheCatalogueItsFoldersSearchAndUserPackAndALockedOneAsksToBuy() throws Exception {
        share(item("@:ab_simple"));
        File pack = new File(mApp.getCacheDir(), "heroes.atp");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(pack))) {
            out.putNextEntry(new ZipEntry("meta.txt"));
            // The pack archive holds meta.txt with its system name and version, manifest.xml
            // naming its item, and the item itself under items/.
            out.write("{\"mSysName\":\"com.friend.heroes\",\"version\":1}".getBytes());
            out.putNextEntry(new ZipEntry("manifest.xml"));
            out.write("<manifest><item sname=\"hero\" fullname=\"com.friend.heroes:hero\" /></manifest>".getBytes());
            out.putNextEntry(new ZipEntry("items/hero.ati"));
            out.write(java.nio.file.Files.readAllBytes(item("com.friend.heroes:hero").toPath()));
        }
        share(pack);
        // The pack is imported off the main thread, so the test waits until the manifest knows it.
        Host.idleUntil(5000, () -> Manifest.getInstance().getPack("com.friend.heroes") != null);
        Scene scene = newScene();
        openEditor();

        press(R.id.main_btn_insert);
        pick("Stickman");
        pick("Props");
        pick("Ball");
        ((View) find(mEditor.getWindow().getDecorView(), "Ball").getParent().getParent()).performLongClick();
        // The long press on the Ball row opened a menu whose first entry adds the ball to My
        // items.
        ListView menu = dialog().getListView();
        assertEquals("Add to my items", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        pick("Back");
        pick("Ninja");
        // Ninja is locked: picking it starts the purchase screen instead of inserting the figure.
        assertEquals("checkout.app.PurchaseActivity3", started().getComponent().getClassName());
        pick("My items");
        pick("Simple");
        pick("Back");
        pick("Search");
        ((EditText) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0)).setText("bub");
        // The search text is given 600 of looper time before the dialog is dismissed and a result
        // is picked.
        settle(600);
        dialog().dismiss();
        pick("Speech bubble");
        // Back closes the search results before the pack's folder is opened.
        mEditor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(50);
        pick("com.friend.heroes");
        pick("hero");
        pick("Back");
        pick("My items");
        pick("Ball");

        StringBuilder names = new StringBuilder();
        for (Unit u : scene.currentFrame().getUnits()) {
            names.append(u.getName()).append(' ');
        }
        // Five units in insertion order; the second ball, picked from My items, is named with #1.
        assertEquals("stickman:ball @:ab_simple stickman:bubble com.friend.heroes:hero stickman:ball#1 ", names.toString());
        // Items inserted in the editor go only on the current frame, so frame 1 stays empty.
        assertTrue(scene.getFrameByIndex(1).getUnits().isEmpty());
    }

    @Test
    public void aLockedItemOpensThePurchaseScreenWhereBuyingIsRefusedUnlessTheStoreSells() throws Exception {
        Scene scene = newScene();
        openEditor();
        press(R.id.main_btn_insert);
        pick("Stickman");
        pick("Ninja");
        PurchaseActivity3 screen = Robolectric.buildActivity(PurchaseActivity3.class, started()).setup().get();
        settle(50);
        screen.findViewById(R.id.purchase_buy).performClick();
        // Without a store that sells the item, buying fails, the status shows the result, and the
        // screen stays open with nothing unlocked or inserted.
        assertEquals("IabResult: Unable to buy item (response: 4)", ((TextView) screen.findViewById(R.id.purchase_status)).getText().toString());
        assertFalse(screen.isFinishing());
        assertFalse(DbUtils.isUnlocked(mApp, "all"));
        assertTrue(scene.currentFrame().getUnits().isEmpty());

        // sellForTest makes the billing helper sell "all"; the finally block resets it, so later
        // tests see no store that sells again.
        IabHelper.sellForTest("all");
        try {
            pick("Ninja");
            screen = Robolectric.buildActivity(PurchaseActivity3.class, started()).setup().get();
            settle(50);
            screen.findViewById(R.id.purchase_buy).performClick();
            assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
            assertTrue(screen.isFinishing());
            assertTrue(DbUtils.isUnlocked(mApp, "all"));
            pick("Ninja");
            // With "all" unlocked, Ninja is inserted instead of opening the purchase screen.
            assertEquals("stickman:ninja", scene.currentFrame().getUnits().get(0).getName());

            // bought before: the screen restores it into the purchase database
            DbUtils.deleteAll(mApp);
            // With the purchase database emptied, opening the purchase screen again restores the
            // earlier purchase and disables buy.
            screen = Robolectric.buildActivity(PurchaseActivity3.class).setup().get();
            settle(50);
            assertTrue(DbUtils.isUnlocked(mApp, "all"));
            assertFalse(screen.findViewById(R.id.purchase_buy).isEnabled());
        } finally {
            IabHelper.sellForTest(null);
        }
    }

    @Test
    public void unitPropertiesChangeTheSelectedUnitOnTheActiveFrames() {
        Scene scene = newScene("common:stickman", "stickman:ball", "stickman:bubble");
        scene.ffToStart();
        openEditor();
        Frame frame = scene.currentFrame();
        Unit ball = frame.getUnits().get(1);
        select(ball);
        press(R.id.main_btn_props);
        assertEquals("Ball(0)", ((TextView) mEditor.findViewById(R.id.unit_props_caption)).getText().toString());
        assertEquals(View.GONE, mEditor.findViewById(R.id.prop_face).getVisibility());
        press(R.id.prop_set_states);
        ListView states = mEditor.findViewById(R.id.prop_states_list);
        states.performItemClick(states.getChildAt(1), 1, 1);
        // Choosing state 1 changes the ball only on the current frame; the copy on frame 1 keeps
        // state 0.
        assertEquals(1, ball.mAssetsState);
        assertEquals(0, scene.getFrameByIndex(1).getUnits().get(1).mAssetsState);
        press(R.id.unit_props_states_ok);
        press(R.id.prop_flip);
        assertTrue(ball.isFlipped());
        press(R.id.prop_rearrange_down);
        // Rearranging down moves the ball from index 1 to the bottom, index 0.
        assertSame(ball, frame.getUnits().get(0));
        press(R.id.prop_set_opacity);
        ((SeekBar) mEditor.findViewById(R.id.prop_opacity_bar)).setProgress(40);
        // Progress 40 gives an alpha of 0.4.
        assertEquals(0.4f, ball.getAlpha(), 0.01f);
        press(R.id.unit_props_opacity_ok);
        press(R.id.prop_lock);
        // Lock makes the scene report the ball's name through getUnlockedUnitName; lock is pressed
        // again before moving on.
        assertEquals("stickman:ball", scene.getUnlockedUnitName());
        press(R.id.prop_lock);
        press(R.id.prop_advanced);
        ((NumberPicker) dialog().findViewById(R.id.numberPicker1)).setValue(2);
        dialog().findViewById(R.id.ok).performClick();
        assertEquals("stickman:ball#3", ball.getName());
        press(R.id.prop_delete);
        assertFalse(frame.getUnits().contains(ball));
        // Deleting removes the ball from the current frame only; frame 1 still has three units.
        assertEquals(3, scene.getFrameByIndex(1).getUnits().size());

        // The frame was [man, ball, bubble]; rearranging gave [ball, man, bubble], and deleting
        // the ball left [man, bubble], so index 1 is the bubble.
        SpeechBubble bubble = (SpeechBubble) frame.getUnits().get(1);
        select(bubble);
        press(R.id.main_btn_props);
        press(R.id.prop_set_text);
        AlertDialog text = dialog();
        ((EditText) text.findViewById(R.id.bubble_text)).setText("Hello there");
        // The text reaches the bubble as it is typed, before the dialog is closed.
        assertEquals("Hello there", bubble.getText());
        text.findViewById(R.id.bubble_color).performClick();
        settle(50);
        // The colour picker's fragment is found under
        // UnitPropertiesFragment2.ACTION_PICKED_TEXT_COLOR in the platform fragment manager.
        AlertDialog colour = dialogOf(mEditor.getFragmentManager().findFragmentByTag(UnitPropertiesFragment2.ACTION_PICKED_TEXT_COLOR));
        ((ColorPicker) colour.findViewById(R.id.picker)).setColor(0xffff0000);
        colour.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(50);
        assertEquals(0xffff0000, bubble.getColor());
        text.findViewById(R.id.bubble_font).performClick();
        settle(50);
        // Row 2 of the font list is "serif", the family then set on the bubble.
        dialogOf(mEditor.getFragmentManager().findFragmentByTag("font")).getListView().performItemClick(null, 2, 2);
        settle(50);
        assertEquals("serif", bubble.getTypeface());
    }

    @Test
    public void aStateAnimationIsSetOverAFrameRange() {
        Scene scene = newScene("common:stickman", "stickman:ball");
        // A third frame, so that a range of frames 2 to 3 fits.
        scene.addFrame();
        scene.ffToStart();
        openEditor();
        select(scene.currentFrame().getUnits().get(1));
        press(R.id.main_btn_props);
        press(R.id.prop_set_states);
        ListView states = mEditor.findViewById(R.id.prop_states_list);
        assertEquals("Animate", ((TextView) states.getChildAt(2)).getText().toString());
        // Row 2, "Animate", opens the animation fragment tagged "animate".
        states.performItemClick(states.getChildAt(2), 2, 2);
        settle(50);
        View animate = ((DialogFragment) mEditor.getSupportFragmentManager().findFragmentByTag("animate")).getView();
        animate.findViewById(R.id.automatic_animation).performClick();
        animate.findViewById(R.id.automatic_animation_loop).performClick();
        animate.findViewById(R.id.automatic_animation_range).performClick();
        settle(50);
        AlertDialog range = dialogOf(mEditor.getSupportFragmentManager().findFragmentByTag("range"));
        ((NumberPicker) range.findViewById(R.id.range_ops_from)).setValue(2);
        ((NumberPicker) range.findViewById(R.id.range_ops_to)).setValue(3);
        // The pickers' 2 and 3 are 1-based; the stored animation runs from frame index 1 to 2.
        range.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(50);
        animate.findViewById(R.id.ok).performClick();

        UnitAnimation animation = scene.mUnitAnimations.get("stickman:ball");
        assertEquals(1, animation.startFrame);
        assertEquals(2, animation.endFrame);
        assertTrue(animation.loop);
    }

    private View unitsPanelRow(int row) {
        ViewGroup list = (ViewGroup) ((ViewGroup) mEditor.findViewById(R.id.recycle_list_cont)).getChildAt(0);
        // A negative row counts from the end, so -1 is the last row; the first child of each row
        // takes the click.
        return ((ViewGroup) list.getChildAt(row < 0 ? list.getChildCount() + row : row)).getChildAt(0);
    }

    @Test
    public void theScenePanelSelectsLocksPastesAndInserts() {
        Scene scene = newScene("common:stickman", "stickman:ball");
        scene.ffToStart();
        openEditor();
        Unit ball = scene.currentFrame().getUnits().get(1);
        select(ball);
        press(R.id.main_btn_props);
        press(R.id.prop_copy);
        // Copying switches to the scene panel.
        assertTrue(mEditor.findViewById(R.id.scene_fragment).isShown());
        // Row 2 of the panel is the ball: clicking it selects the ball and opens its properties.
        unitsPanelRow(2).performClick();
        settle(50);
        assertSame(ball, mEditor.mStickmanView.getActiveUnit());
        assertTrue(mEditor.findViewById(R.id.props_fragment).isShown());
        // A tap on the empty scene brings the scene panel back.
        drag(mEditor.mStickmanView, 440, 300, 440, 300);
        assertTrue(mEditor.findViewById(R.id.scene_fragment).isShown());

        press(mEditor.findViewById(R.id.scene_fragment), "Paste");
        // Paste adds the copy at index 2, named with #1.
        assertEquals("stickman:ball#1", scene.currentFrame().getUnits().get(2).getName());
        // The last row opens the items panel.
        unitsPanelRow(-1).performClick();
        settle(50);
        assertTrue(mEditor.findViewById(R.id.items_fragment).isShown());
        press(R.id.main_btn_props);
        // A long press on row 2 makes the ball the scene's getUnlockedUnitName.
        unitsPanelRow(2).performLongClick();
        assertEquals("stickman:ball", scene.getUnlockedUnitName());
    }

    @Test
    public void aFaceCutFromAPhotoGoesOnTheHeadAndIsReset() throws Exception {
        Scene scene = newScene("common:stickman");
        scene.ffToStart();
        openEditor();
        Unit man = scene.currentFrame().getUnits().get(0);
        select(man);
        press(R.id.main_btn_props);
        press(R.id.prop_face);
        android.app.Dialog faces = ((DialogFragment) mEditor.getSupportFragmentManager().findFragmentByTag("faces")).getDialog();
        faces.findViewById(R.id.face_method_albums).performClick();
        // The albums button starts the cut-out screen, asking for a face with an edge length of
        // 30.
        Intent crop = started();
        assertEquals(ru.prinoto.stickman.editor2.VectorCropActivity.class.getName(), crop.getComponent().getClassName());
        assertTrue(crop.getBooleanExtra("extra_make_face", false));
        assertEquals(30, crop.getBundleExtra("edge_bundle").getInt("edge_length"));

        // what the photo cut-out sends back
        Bitmap face = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        File png = new File(mApp.getCacheDir(), "edge_data.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            face.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bundle edge = new Bundle();
        edge.putString("path", png.getPath());
        // The broadcast the cut-out screen sends back, with the PNG's path in edge_bundle.
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent("action_make_face").putExtra("edge_bundle", edge));
        settle(50);
        // One face is added to the scene and set on the figure of the current frame only; frame 1
        // keeps -1.
        assertEquals(1, scene.faces().mSet.size());
        assertEquals(scene.faces().mSet.iterator().next().mId, man.mFaceId);
        assertEquals(-1, scene.getFrameByIndex(1).getUnits().get(0).mFaceId);

        // Reset clears the face and closes the faces dialog.
        faces.findViewById(R.id.reset_face).performClick();
        settle(50);
        assertEquals(-1, man.mFaceId);
        assertNull(mEditor.getSupportFragmentManager().findFragmentByTag("faces"));
    }

    /**
     * Opens the sidebar, presses save, types the name into the dialog's custom view and confirms.
     */
    private void saveAs(String name) {
        press(R.id.main_btn_nav);
        press(R.id.main_sidebar_save);
        ((EditText) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0)).setText(name);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(50);
    }

    /** From the home screen of a phone held upright: the editor turns to landscape, as its manifest entry declares. */
    @Test
    @Config(qualifiers = "w470dp-h800dp")
    public void aNewCartoonFromTheHomeScreenIsSavedAndItsTileShowsTheFigure() throws Exception {
        new File(StickmanApp.FIRST_LAUNCH_FILE).createNewFile();
        ActivityController<NewLandingActivity3> home = Robolectric.buildActivity(NewLandingActivity3.class, new Intent(Intent.ACTION_MAIN)).setup();
        home.get().findViewById(R.id.landing_new_cartoon).performClick();
        Intent editor = HomeTest.nextStarted();
        // Home is paused and stopped, as when the editor covers it, and resumed later to show the
        // new tile.
        home.pause().stop();
        Host.turnDisplayFor(MainActivity2.class);
        mController = Robolectric.buildActivity(MainActivity2.class, editor).setup();
        mEditor = mController.get();
        press(R.id.main_btn_insert);
        pick("Stickman");
        // The first pick opens the Stickman folder and the second inserts the figure.
        pick("Stickman");
        saveAs("Robot walk");
        // the same name, with its space, again: asked first
        saveAs("Robot walk");
        // The name is taken by now, so the second save shows a question dialog.
        assertTrue(dialog().isShowing());
        mController.pause().stop().destroy();
        mController = null;

        Host.turnDisplayFor(NewLandingActivity3.class);
        home.restart().resume();
        // The tile is named with the space turned into an underscore.
        ImageView thumb = HomeTest.tile(HomeTest.grid(home.get(), R.id.landing_saved_cont), "Robot_walk").findViewById(R.id.save_thumb);
        Bitmap bm = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        // the figure's hip, where the whole scene scaled to the tile's width puts it
        Scene scene = SceneManager.getInstance().getCurrentScene();
        UPoint hip = scene.currentFrame().getUnits().get(0).getBasePoint();
        // For example, an 800 by 480 scene on a 200 by 100 tile gives scale 0.25 and a scaled
        // height of 120, so 10 is cut from the top, and a hip at (400, 240) lands at (100, 50).
        float scale = (float) bm.getWidth() / scene.mSize.w;
        int x = (int) (hip.x * scale), y = (int) (hip.y * scale - (scene.mSize.h * scale - bm.getHeight()) / 2);
        boolean dark = false;
        // A 9 by 9 block round that point must hold an opaque pixel with luminance below 0.2.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dy = -4; dy <= 4; dy++) {
                int pixel = bm.getPixel(x + dx, y + dy);
                dark |= android.graphics.Color.alpha(pixel) == 255 && android.graphics.Color.luminance(pixel) < 0.2f;
            }
        }
        assertTrue(dark);
    }

    @Test
    public void theSceneIsSavedUnderANameAutosavedBeforePlayAndItsSizeAndSpeedSet() throws Exception {
        Scene scene = savedScene("demo_walk.ats");
        openEditor();
        saveAs("dance one");
        File saved = new File(StickmanApp.SAVED_DIR, "dance_one.ats");
        // The space becomes an underscore in the file name; the saved file has the four frames of
        // demo_walk.ats.
        assertEquals(4, SceneManager.getInstance().getSceneFromPath(saved.getPath()).getFramesNumber());
        assertEquals("dance one", android.preference.PreferenceManager.getDefaultSharedPreferences(mApp).getString("lastSaved", null));

        press(R.id.main_sidebar_props);
        ((Spinner) dialog().findViewById(R.id.scene_props_size)).setSelection(1);
        ((Spinner) dialog().findViewById(R.id.scene_props_speed)).setSelection(0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(50);
        // Size option 1 gives size id 7, and speed option 0 gives INTERFRAMES_NUMBER[0].
        assertEquals(7, scene.mSize.id);
        assertEquals(StickmanApp.getSettings().INTERFRAMES_NUMBER[0], scene.mInterframesNum);

        press(R.id.main_btn_play);
        Intent play = started();
        assertEquals(FullPreviewOld.class.getName(), play.getComponent().getClassName());
        assertFalse(play.getBooleanExtra("autoexit", true));
        // Play first autosaves the scene, new size and speed included.
        Scene autosaved = SceneManager.getInstance().getSceneFromPath(new File(StickmanApp.SAVED_DIR, "aaa_autosaved.ats").getPath());
        assertEquals(7, autosaved.mSize.id);
        assertEquals(scene.mInterframesNum, autosaved.mInterframesNum);
    }

    @Test
    public void theSidebarAndTheEditButtonHandOffToTheirScreens() throws Exception {
        share(item("@:ab_simple"));
        newScene("@:ab_simple").ffToStart();
        openEditor();
        Shadows.shadowOf(mApp).clearNextStartedActivities();
        press(R.id.main_btn_nav);
        // Class names under ru.prinoto.stickman, in the order of the buttons below.
        String[] screens = {"audio.SoundMakerActivity", "background.BgAnimatorActivity2", "camera.CameraAnimatorActivity",
                "FullPreviewOld", "editor2.skeleton.EditorLandingActivity"};
        int[] buttons = {R.id.main_sidebar_audio, R.id.main_sidebar_bg, R.id.main_sidebar_camera,
                R.id.main_sidebar_varspeeds, R.id.main_sidebar_constr};
        for (int i = 0; i < buttons.length; i++) {
            press(buttons[i]);
            Intent next = started();
            assertEquals("ru.prinoto.stickman." + screens[i], next.getComponent().getClassName());
            // Only the variable-speed button sets the varspeeds extra.
            assertEquals(buttons[i] == R.id.main_sidebar_varspeeds, next.getBooleanExtra("varspeeds", false));
        }
        // the last two lie below the landscape screen's edge: the sidebar is scrolled up, then they are tapped
        press(R.id.main_btn_nav);
        // Thirty drawn frames let the sidebar's animation finish before the sidebar is scrolled.
        frames(30);
        View window = mEditor.getWindow().getDecorView();
        swipe(window, 100, window.getHeight() - 10, 100, 10);
        tapInWindow(R.id.main_sidebar_settings);
        assertEquals("ru.prinoto.stickman.Settings", started().getComponent().getClassName());
        tapInWindow(R.id.main_sidebar_tutorials);
        assertTrue(dialog().isShowing());
        press(R.id.main_sidebar_share);
        assertNotNull(mEditor.getSupportFragmentManager().findFragmentByTag("share"));

        select(SceneManager.getInstance().getCurrentScene().currentFrame().getUnits().get(0));
        press(R.id.main_btn_props);
        press(R.id.prop_edit_custom);
        ShadowActivity.IntentForResult edit = Shadows.shadowOf(mEditor).getNextStartedActivityForResult();
        // The edit button starts an activity for result with request code 42 and the item's full
        // path as load_path.
        assertEquals(42, edit.requestCode);
        assertEquals(Manifest.getInstance().findItemByFullName("@:ab_simple").getFullPath(), edit.intent.getStringExtra("load_path"));
    }

    @Test
    public void cameraMovesAreSetFrameByFrame() throws Exception {
        Scene scene = savedScene("demo_walk.ats");
        openEditor();
        press(R.id.main_btn_nav);
        press(R.id.main_sidebar_camera);
        CameraAnimatorActivity camera = Robolectric.buildActivity(CameraAnimatorActivity.class, started()).setup().get();
        // A swipe of (30, 20) on the mover sets frame 0's camera move, whose serialized form ends
        // with those offsets; frame 1 stays zero.
        swipe(camera.findViewById(R.id.camera_mover), 200, 150, 230, 170);
        assertEquals("1.0 0.0 30.0 20.0", scene.getFrameByIndex(0).mCameraMove.serialize());
        assertTrue(scene.getFrameByIndex(1).mCameraMove.isZero());
        camera.findViewById(R.id.btn_fwd).performClick();
        assertEquals(1, scene.getCurrentIndex());
        camera.findViewById(R.id.btn_back).performClick();
        // Back on frame 0, reset clears its move.
        camera.findViewById(R.id.camera_reset).performClick();
        assertTrue(scene.getFrameByIndex(0).mCameraMove.isZero());
    }

    @Test
    @Config(qualifiers = "land-xxhdpi")
    public void aSharedCharacterIsPreviewedInTheMiddleOfAFreshScene() throws Exception {
        share(item("@:ab_simple"));
        // Sharing the item starts the preview, taken from the application's started activities.
        ItemPreview preview = Robolectric.buildActivity(ItemPreview.class, Shadows.shadowOf(mApp).getNextStartedActivity()).setup().get();
        StickmanView view = (StickmanView) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        Unit unit = view.getScene().currentFrame().getUnits().get(0);
        assertEquals("@:ab_simple", unit.getName());
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        UPoint[] box = unit.getBoundingBox();
        UPoint center = new UPoint((box[0].x + box[1].x) / 2, (box[0].y + box[1].y) / 2);
        view.transform(center);
        // The unit's bounding-box centre, in view pixels, lies within a tenth of the view's size
        // of the view's centre.
        assertEquals(view.getWidth() / 2f, center.x, view.getWidth() / 10f);
        assertEquals(view.getHeight() / 2f, center.y, view.getHeight() / 10f);
        assertNotEquals(shot.getPixel(0, 0), shot.getPixel((int) center.x, (int) center.y));
    }

    @Test
    public void undoKeepsToItsFrameAndTheOnlyFrameIsNotDeleted() {
        Scene scene = newScene("common:stickman");
        // Leaves one frame; with only one frame, delete is disabled.
        scene.removeCurrentFrame();
        StickmanView view = openEditor();
        press(R.id.main_btn_frame);
        assertFalse(mEditor.findViewById(R.id.frame_ops_del).isEnabled());
        press(R.id.frame_ops_add);
        UPoint hand = scene.currentFrame().getUnits().get(0).findPointById(6);
        drag(view, hand.x, hand.y, hand.x + 10, hand.y - 30);
        assertTrue(mEditor.findViewById(R.id.main_btn_undo).isEnabled());
        press(R.id.btn_back);
        // Going back to another frame disables undo.
        assertFalse(mEditor.findViewById(R.id.main_btn_undo).isEnabled());
        press(R.id.main_btn_undo);
        press(R.id.btn_fwd);
        // Frame 0's hand y still differs by more than 1 from the dragged hand on frame 1, so the
        // undo pressed on frame 0 changed nothing.
        assertNotEquals(scene.getFrameByIndex(0).getUnits().get(0).findPointById(6).y, hand.y, 1f);
    }

    @Test
    public void savingUnderATakenNameAsksFirstAndTheFramesLimitWarns() throws Exception {
        Scene scene = savedScene("demo_walk.ats");
        openEditor();
        saveAs("best_dance");
        String path = StickmanApp.getSaveArchiveName("best_dance");
        // Before the answer, the old file still has its value: 233 at point 4 of the first unit.
        assertEquals(233, SceneManager.getInstance().getSceneFromPath(path).getFrameByIndex(0).getUnits().get(0).findPointById(4).y, 0f);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(50);
        // After confirming, the file holds the loaded scene's 270.
        assertEquals(270, SceneManager.getInstance().getSceneFromPath(path).getFrameByIndex(0).getUnits().get(0).findPointById(4).y, 0f);

        // With the limit at 4 and four frames already there, the last forward press shows a
        // warning instead of adding a frame.
        StickmanApp.getSettings().mMaxFrames = 4;
        for (int i = 0; i < 4; i++) {
            press(R.id.btn_fwd);
        }
        assertEquals(4, scene.getFramesNumber());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(50);
        // The warning's positive button opens the settings screen.
        assertEquals(Settings.class.getName(), started().getComponent().getClassName());
    }
}
