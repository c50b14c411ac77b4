package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.animation.animator.videocreator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.camera.CameraAnimatorActivity;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.StickmanView;

/** The scene editor (MainActivity2 and its panels), used as a person uses it, on a landscape screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class EditorTest {

    private StickmanApp mApp;
    private MainActivity2 mEditor;
    private org.robolectric.android.controller.ActivityController<MainActivity2> mController;

    @Before
    public void startApp() throws Exception {
        mApp = Host.awaitContent();
    }

    /** Leaves the editor, as the system does, so its receivers are gone before the next test. */
    @org.junit.After
    public void leave() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    private static void settle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** A new scene (as "new cartoon" makes it) with these catalogue items on two frames; the first one shown. */
    private static Scene newScene(String... items) {
        SceneManager.getInstance().loadEmptyScene();
        Scene scene = SceneManager.getInstance().getCurrentScene();
        for (int i = 0; i < items.length; i++) {
            Manifest.Item item = Manifest.getInstance().findItemByFullName(items[i]);
            scene.instantiateItemOnFrames(item, new UPoint(150 + 100 * i, 150), scene.getFrames());
        }
        scene.addFrame();
        return scene;
    }

    /** Opens the saved cartoon as the saved-cartoons list does. */
    private static Scene savedScene(String name) throws Exception {
        SceneManager.getInstance().loadFromPath(new File(StickmanApp.SAVED_DIR, name).getPath());
        SceneManager.getInstance().getCurrentScene().ffToEnd();
        return SceneManager.getInstance().getCurrentScene();
    }

    private MainActivity2 openEditor() {
        mController = Robolectric.buildActivity(MainActivity2.class, new Intent(mApp, MainActivity2.class)).setup();
        mEditor = mController.get();
        settle(50);
        return mEditor;
    }

    private void press(int id) {
        mEditor.findViewById(id).performClick();
        settle(50);
    }

    /** Presses the row or button that shows this text. */
    private static void press(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        settle(50);
    }

    private static View find(View v, String text) {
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
        ViewGroup cont = mEditor.findViewById(R.id.item_chooser_cont_items);
        RecyclerView list = (RecyclerView) cont.getChildAt(0);
        for (int i = 0; find(list, text) == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            settle(20);
        }
        press(list, text);
    }

    /** A finger put down at a scene point, moved to another and lifted. */
    private static void drag(StickmanView view, float x0, float y0, float x1, float y1) {
        float[] p = {x0, y0, x1, y1};
        view.mMatrix.mapPoints(p);
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    p[0] + (p[2] - p[0]) * i / 5, p[1] + (p[3] - p[1]) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, p[2], p[3], 0));
        settle(50);
    }

    private static MotionEvent twoFingers(long t, int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y;
        }
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float length(UPoint a, UPoint b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    @Test
    public void posingDragsPointsAndHandlersSnapsAPropAndUndoRevertsIt() {
        Scene scene = newScene("common:stickman", "stickman:ball");
        scene.ffToStart();
        StickmanView view = openEditor().mStickmanView;
        Frame frame = scene.currentFrame();
        Unit man = frame.getUnits().get(0);
        Unit ball = frame.getUnits().get(1);

        UPoint hand = man.findPointById(6);
        float x = hand.x, y = hand.y, forearm = length(hand, man.findPointById(5));
        drag(view, x, y, x + 10, y - 30);
        assertTrue(length(hand, new UPoint(x, y)) > 10);
        assertEquals(forearm, length(hand, man.findPointById(5)), 0.5f);
        assertEquals(x, scene.getFrameByIndex(1).getUnits().get(0).findPointById(6).x, 0f);
        press(R.id.main_btn_undo);
        man = frame.getUnits().get(0);
        ball = frame.getUnits().get(1);
        assertEquals(x, man.findPointById(6).x, 0f);
        assertEquals(y, man.findPointById(6).y, 0f);

        // the ball, carried by its move handler, snaps onto the hand
        UPoint ballBase = ball.getBasePoint();
        select(ball);
        UPoint knob = ball.getMoveHandler().getBasePoint();
        drag(view, knob.x, knob.y, knob.x + x + 5 - ballBase.x, knob.y + y + 5 - ballBase.y);
        assertSame(man, ball.getMaster());
        assertEquals(x, ball.getBasePoint().x, 0f);
        assertEquals(y, ball.getBasePoint().y, 0f);

        // the move handler, pressed on its lower half, comes under the finger and carries the figure and what it holds
        select(man);
        knob = man.getMoveHandler().getBasePoint();
        UPoint base = new UPoint(man.getBasePoint());
        drag(view, knob.x, knob.y + 25, knob.x + 20, knob.y + 35);
        assertEquals(base.x + 20, man.getBasePoint().x, 0.5f);
        assertEquals(base.y + 35, man.getBasePoint().y, 0.5f);
        assertEquals(man.findPointById(6).x, ball.getBasePoint().x, 0.5f);

        knob = man.getRotateHandler().getBasePoint();
        UPoint head = new UPoint(man.findPointById(2));
        float neck = length(man.findPointById(1), man.findPointById(2));
        drag(view, knob.x, knob.y, knob.x + 60, knob.y - 40);
        assertTrue(length(head, man.findPointById(2)) > 10);
        assertEquals(neck, length(man.findPointById(1), man.findPointById(2)), 0.5f);

        knob = man.getScaleHandler().getBasePoint();
        drag(view, knob.x + 25, knob.y - 25, knob.x + 65, knob.y - 65);
        assertTrue(man.getScale() > 1.2f);

        // a finger on the empty scene pans it; two fingers going apart zoom in
        float[] before = new float[9];
        view.mMatrix.getValues(before);
        drag(view, 440, 300, 460, 310);
        float[] after = new float[9];
        view.mMatrix.getValues(after);
        assertEquals(20, after[2] - before[2], 1f);
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 150, 0));
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 200, 240, 150));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(twoFingers(t + 20 * i, MotionEvent.ACTION_MOVE, 200 - 8 * i, 240 + 8 * i, 150));
        }
        view.dispatchTouchEvent(twoFingers(t + 300, MotionEvent.ACTION_POINTER_UP | (1 << 8), 120, 320, 150));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 320, MotionEvent.ACTION_UP, 120, 150, 0));
        assertTrue(view.mScaleKoeff > 1f);
    }

    @Test
    public void framesGoBackAndForthAddAndAreCopiedPastedAndDeleted() throws Exception {
        Scene scene = savedScene("demo_walk.ats");
        openEditor();
        assertEquals(0, scene.getCurrentIndex());
        press(R.id.btn_fwd);
        assertEquals(1, scene.getCurrentIndex());
        press(R.id.btn_back);
        assertEquals(0, scene.getCurrentIndex());

        // a tap on the fourth mark of the (vertical) frames bar
        View bar = mEditor.findViewById(R.id.frame_seekbar);
        long t = android.os.SystemClock.uptimeMillis();
        float y = com.lansatro.commons.utils.ScrProps.scale(5 + 12 * 3) + 4;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        settle(50);
        assertEquals(3, scene.getCurrentIndex());

        // forward from the last frame adds a copy of it
        press(R.id.btn_fwd);
        assertEquals(5, scene.getFramesNumber());
        assertEquals(4, scene.getCurrentIndex());
        assertEquals(scene.getFrameByIndex(3).getUnits().get(0).findPointById(4).x,
                scene.currentFrame().getUnits().get(0).findPointById(4).x, 0f);

        press(R.id.main_btn_frame);
        press(R.id.btn_back);
        press(R.id.frame_ops_copy);
        float copiedHand = scene.currentFrame().getUnits().get(0).findPointById(4).x;
        press(R.id.btn_back);
        press(R.id.btn_back);
        press(R.id.frame_ops_paste);
        assertEquals(6, scene.getFramesNumber());
        assertEquals(2, scene.getCurrentIndex());
        assertEquals(copiedHand, scene.currentFrame().getUnits().get(0).findPointById(4).x, 0f);
        press(R.id.frame_ops_add);
        assertEquals(7, scene.getFramesNumber());
        assertEquals(3, scene.getCurrentIndex());
        Frame added = scene.currentFrame();
        press(R.id.frame_ops_del);
        assertEquals(6, scene.getFramesNumber());
        assertFalse(scene.getFrames().contains(added));
        press(R.id.main_btn_undo);
        assertEquals(7, scene.getFramesNumber());
        assertSame(added, scene.getFrameByIndex(3));
    }

    /** An .ati made from the app's template character, with its names changed to the given full name. */
    private File item(String fullName) throws Exception {
        File ati = new File(mApp.getCacheDir(), fullName.replace(':', '_') + ".ati");
        try (ZipInputStream in = new ZipInputStream(mApp.getResources().openRawResource(R.raw.templates));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(ati))) {
            while (!"ab_simple.ati".equals(in.getNextEntry().getName())) {
            }
            ZipInputStream item = new ZipInputStream(in);
            for (ZipEntry e; (e = item.getNextEntry()) != null; ) {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                com.lansatro.commons.utils.IOUtils.copy(item, bytes);
                byte[] data = bytes.toByteArray();
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(e.getName().endsWith(".xml")
                        ? new String(data, "UTF-8").replace("@:ab_simple", fullName).getBytes("UTF-8") : data);
            }
        }
        return ati;
    }

    private void share(File file) {
        Robolectric.buildActivity(EntryActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).create();
    }

    @Test
    public void itemsComeFromTheCatalogueItsFoldersSearchAndUserPackAndALockedOneAsksToBuy() throws Exception {
        share(item("@:ab_simple"));
        File pack = new File(mApp.getCacheDir(), "heroes.atp");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(pack))) {
            out.putNextEntry(new ZipEntry("meta.txt"));
            out.write("{\"mSysName\":\"com.friend.heroes\",\"version\":1}".getBytes());
            out.putNextEntry(new ZipEntry("manifest.xml"));
            out.write("<manifest><item sname=\"hero\" fullname=\"com.friend.heroes:hero\" /></manifest>".getBytes());
            out.putNextEntry(new ZipEntry("items/hero.ati"));
            out.write(java.nio.file.Files.readAllBytes(item("com.friend.heroes:hero").toPath()));
        }
        share(pack);
        Host.idleUntil(5000, () -> Manifest.getInstance().getPack("com.friend.heroes") != null);
        Scene scene = newScene();
        openEditor();
        View root = mEditor.getWindow().getDecorView();

        press(R.id.main_btn_insert);
        pick("Stickman");
        pick("Props");
        pick("Ball");
        View ball = find(root, "Ball");
        ((View) ball.getParent().getParent()).performLongClick();
        settle(50);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Add to my items", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);

        pick("Back");
        pick("Ninja");
        Intent buy = Shadows.shadowOf(mEditor).getNextStartedActivity();
        assertEquals("checkout.app.PurchaseActivity3", buy.getComponent().getClassName());

        pick("My items");
        pick("Simple");
        pick("Back");
        pick("Search");
        EditText query = (EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        query.setText("bub");
        settle(600);
        ShadowDialog.getLatestDialog().dismiss();
        pick("Speech bubble");

        mEditor.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        settle(50);
        pick("com.friend.heroes");
        pick("hero");
        pick("Back");
        pick("My items");
        pick("Ball");

        String[] names = new String[scene.currentFrame().getUnits().size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = scene.currentFrame().getUnits().get(i).getName();
        }
        assertEquals("[stickman:ball, @:ab_simple, stickman:bubble, com.friend.heroes:hero, stickman:ball#1]",
                java.util.Arrays.toString(names));
        assertTrue(scene.getFrameByIndex(1).getUnits().isEmpty());
    }

    private void select(Unit unit) {
        drag(mEditor.mStickmanView, unit.getBasePoint().x, unit.getBasePoint().y, unit.getBasePoint().x, unit.getBasePoint().y);
    }

    private static AlertDialog dialogOf(android.app.Fragment fragment) {
        return (AlertDialog) ((android.app.DialogFragment) fragment).getDialog();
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
        assertEquals(1, ball.mAssetsState);
        assertEquals(0, scene.getFrameByIndex(1).getUnits().get(1).mAssetsState);
        press(R.id.unit_props_states_ok);
        press(R.id.prop_flip);
        assertTrue(ball.isFlipped());
        press(R.id.prop_rearrange_down);
        assertSame(ball, frame.getUnits().get(0));
        press(R.id.prop_set_opacity);
        android.widget.SeekBar opacity = mEditor.findViewById(R.id.prop_opacity_bar);
        opacity.setProgress(40);
        assertEquals(0.4f, ball.getAlpha(), 0.01f);
        press(R.id.unit_props_opacity_ok);
        press(R.id.prop_lock);
        assertEquals("stickman:ball", scene.getUnlockedUnitName());
        press(R.id.prop_lock);
        press(R.id.prop_advanced);
        AlertDialog number = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) number.findViewById(R.id.numberPicker1)).setValue(2);
        number.findViewById(R.id.ok).performClick();
        assertEquals("stickman:ball#3", ball.getName());
        press(R.id.prop_delete);
        assertFalse(frame.getUnits().contains(ball));
        assertEquals(3, scene.getFrameByIndex(1).getUnits().size());

        SpeechBubble bubble = (SpeechBubble) frame.getUnits().get(1);
        select(bubble);
        press(R.id.main_btn_props);
        press(R.id.prop_set_text);
        AlertDialog text = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) text.findViewById(R.id.bubble_text)).setText("Hello there");
        assertEquals("Hello there", bubble.getText());
        text.findViewById(R.id.bubble_color).performClick();
        settle(50);
        AlertDialog colour = dialogOf(mEditor.getFragmentManager().findFragmentByTag(UnitPropertiesFragment2.ACTION_PICKED_TEXT_COLOR));
        ((com.larswerkman.holocolorpicker.ColorPicker) colour.findViewById(R.id.picker)).setColor(0xffff0000);
        colour.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(50);
        assertEquals(0xffff0000, bubble.getColor());
        text.findViewById(R.id.bubble_font).performClick();
        settle(50);
        AlertDialog fonts = dialogOf(mEditor.getFragmentManager().findFragmentByTag("font"));
        fonts.getListView().performItemClick(null, 2, 2);
        settle(50);
        assertEquals("serif", bubble.getTypeface());
    }

    @Test
    public void aStateAnimationIsSetOverAFrameRange() {
        Scene scene = newScene("common:stickman", "stickman:ball");
        scene.addFrame();
        scene.ffToStart();
        openEditor();
        select(scene.currentFrame().getUnits().get(1));
        press(R.id.main_btn_props);
        press(R.id.prop_set_states);
        ListView states = mEditor.findViewById(R.id.prop_states_list);
        assertEquals("Animate", ((TextView) states.getChildAt(2)).getText().toString());
        states.performItemClick(states.getChildAt(2), 2, 2);
        settle(50);

        View dialog = ((DialogFragment) mEditor.getSupportFragmentManager().findFragmentByTag("animate")).getView();
        dialog.findViewById(R.id.automatic_animation).performClick();
        dialog.findViewById(R.id.automatic_animation_loop).performClick();
        dialog.findViewById(R.id.automatic_animation_range).performClick();
        settle(50);
        AlertDialog range = (AlertDialog) ((DialogFragment) mEditor.getSupportFragmentManager().findFragmentByTag("range")).getDialog();
        ((NumberPicker) range.findViewById(R.id.range_ops_from)).setValue(2);
        ((NumberPicker) range.findViewById(R.id.range_ops_to)).setValue(3);
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(50);
        dialog.findViewById(R.id.ok).performClick();
        settle(50);

        ru.prinoto.stickman.units.UnitAnimation animation = scene.mUnitAnimations.get("stickman:ball");
        assertEquals(1, animation.startFrame);
        assertEquals(2, animation.endFrame);
        assertTrue(animation.loop);
        assertFalse(animation.inRange(0));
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
        assertTrue(mEditor.findViewById(R.id.scene_fragment).isShown());
        ViewGroup list = (ViewGroup) ((ViewGroup) mEditor.findViewById(R.id.recycle_list_cont)).getChildAt(0);
        View ballThumb = ((ViewGroup) list.getChildAt(2)).getChildAt(0);

        ballThumb.performClick();
        settle(50);
        assertSame(ball, mEditor.mStickmanView.getActiveUnit());
        assertTrue(mEditor.findViewById(R.id.props_fragment).isShown());
        drag(mEditor.mStickmanView, 440, 300, 440, 300);
        assertTrue(mEditor.findViewById(R.id.scene_fragment).isShown());

        press(mEditor.findViewById(R.id.scene_fragment), "Paste");
        assertEquals("stickman:ball#1", scene.currentFrame().getUnits().get(2).getName());
        list = (ViewGroup) ((ViewGroup) mEditor.findViewById(R.id.recycle_list_cont)).getChildAt(0);
        ((ViewGroup) list.getChildAt(list.getChildCount() - 1)).getChildAt(0).performClick();
        settle(50);
        assertTrue(mEditor.findViewById(R.id.items_fragment).isShown());
        press(R.id.main_btn_props);
        list = (ViewGroup) ((ViewGroup) mEditor.findViewById(R.id.recycle_list_cont)).getChildAt(0);
        ((ViewGroup) list.getChildAt(2)).getChildAt(0).performLongClick();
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
        Intent crop = Shadows.shadowOf(mEditor).getNextStartedActivity();
        assertEquals(ru.prinoto.stickman.editor2.VectorCropActivity.class.getName(), crop.getComponent().getClassName());
        assertTrue(crop.getBooleanExtra("extra_make_face", false));
        assertEquals(30, crop.getBundleExtra("edge_bundle").getInt("edge_length"));

        // what the photo cut-out sends back
        android.graphics.Bitmap face = android.graphics.Bitmap.createBitmap(30, 30, android.graphics.Bitmap.Config.ARGB_8888);
        face.eraseColor(0xffffcc00);
        File png = new File(mApp.getCacheDir(), "edge_data.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            face.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        android.os.Bundle edge = new android.os.Bundle();
        edge.putString("path", png.getPath());
        edge.putInt("xpad", 2);
        edge.putInt("ypad", 3);
        android.support.v4.content.LocalBroadcastManager.getInstance(mApp)
                .sendBroadcast(new Intent("action_make_face").putExtra("edge_bundle", edge));
        settle(50);
        assertEquals(1, scene.faces().mSet.size());
        assertEquals(scene.faces().mSet.iterator().next().mId, man.mFaceId);
        assertEquals(-1, scene.getFrameByIndex(1).getUnits().get(0).mFaceId);

        faces.findViewById(R.id.reset_face).performClick();
        settle(50);
        assertEquals(-1, man.mFaceId);
        assertEquals(null, mEditor.getSupportFragmentManager().findFragmentByTag("faces"));
    }

    @Test
    public void theSceneIsSavedUnderANameAutosavedBeforePlayAndItsSizeAndSpeedSet() throws Exception {
        Scene scene = savedScene("demo_walk.ats");
        openEditor();
        press(R.id.main_btn_nav);
        press(R.id.main_sidebar_save);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0);
        name.setText("dance one");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(50);
        File saved = new File(StickmanApp.SAVED_DIR, "dance_one.ats");
        assertTrue(saved.isFile());
        assertEquals("dance one", android.preference.PreferenceManager.getDefaultSharedPreferences(mApp).getString("lastSaved", null));
        assertEquals(4, SceneManager.getInstance().getSceneFromPath(saved.getPath()).getFramesNumber());

        press(R.id.main_sidebar_props);
        AlertDialog props = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) props.findViewById(R.id.scene_props_size)).setSelection(1);
        ((Spinner) props.findViewById(R.id.scene_props_speed)).setSelection(0);
        props.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(50);
        assertEquals(7, scene.mSize.id);
        assertEquals(StickmanApp.getSettings().INTERFRAMES_NUMBER[0], scene.mInterframesNum);

        press(R.id.main_btn_play);
        Intent play = Shadows.shadowOf(mEditor).getNextStartedActivity();
        assertEquals(FullPreviewOld.class.getName(), play.getComponent().getClassName());
        assertFalse(play.getBooleanExtra("autoexit", true));
        Scene autosaved = SceneManager.getInstance().getSceneFromPath(new File(StickmanApp.SAVED_DIR, "aaa_autosaved.ats").getPath());
        assertEquals(7, autosaved.mSize.id);
        assertEquals(scene.mInterframesNum, autosaved.mInterframesNum);
    }

    private Intent started() {
        settle(200);
        return Shadows.shadowOf(mEditor).getNextStartedActivity();
    }

    @Test
    public void theSidebarAndTheEditButtonHandOffToTheirScreens() throws Exception {
        share(item("@:ab_simple"));
        newScene("@:ab_simple").ffToStart();
        openEditor();
        Shadows.shadowOf(mApp).clearNextStartedActivities();
        press(R.id.main_btn_nav);
        String[] screens = {"audio.SoundMakerActivity", "background.BgAnimatorActivity2", "camera.CameraAnimatorActivity",
                "FullPreviewOld", "Settings", "editor2.skeleton.EditorLandingActivity"};
        int[] buttons = {R.id.main_sidebar_audio, R.id.main_sidebar_bg, R.id.main_sidebar_camera,
                R.id.main_sidebar_varspeeds, R.id.main_sidebar_settings, R.id.main_sidebar_constr};
        for (int i = 0; i < buttons.length; i++) {
            press(buttons[i]);
            assertEquals("ru.prinoto.stickman." + screens[i], started().getComponent().getClassName());
        }
        press(R.id.main_sidebar_varspeeds);
        assertTrue(started().getBooleanExtra("varspeeds", false));
        press(R.id.main_sidebar_tutorials);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        press(R.id.main_sidebar_share);
        assertNotNull(mEditor.getSupportFragmentManager().findFragmentByTag("share"));

        select(SceneManager.getInstance().getCurrentScene().currentFrame().getUnits().get(0));
        press(R.id.main_btn_props);
        press(R.id.prop_edit_custom);
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = Shadows.shadowOf(mEditor).getNextStartedActivityForResult();
        assertEquals(42, edit.requestCode);
        assertEquals("load", edit.intent.getAction());
        assertEquals(Manifest.getInstance().findItemByFullName("@:ab_simple").getFullPath(), edit.intent.getStringExtra("load_path"));
    }

    @Test
    public void cameraMovesAreSetFrameByFrame() throws Exception {
        Scene scene = savedScene("demo_walk.ats");
        openEditor();
        press(R.id.main_btn_nav);
        press(R.id.main_sidebar_camera);
        CameraAnimatorActivity camera = Robolectric.buildActivity(CameraAnimatorActivity.class, started()).setup().get();
        settle(50);
        View mover = camera.findViewById(R.id.camera_mover);
        long t = android.os.SystemClock.uptimeMillis();
        mover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 150, 0));
        for (int i = 1; i <= 5; i++) {
            mover.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 200 + 6 * i, 150 + 4 * i, 0));
        }
        mover.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 230, 170, 0));
        assertEquals("1.0 0.0 30.0 20.0", scene.getFrameByIndex(0).mCameraMove.serialize());
        assertTrue(scene.getFrameByIndex(1).mCameraMove.isZero());

        camera.findViewById(R.id.btn_fwd).performClick();
        assertEquals(1, scene.getCurrentIndex());
        camera.findViewById(R.id.btn_back).performClick();
        camera.findViewById(R.id.camera_reset).performClick();
        assertTrue(scene.getFrameByIndex(0).mCameraMove.isZero());
    }

    @Test
    @Config(qualifiers = "land-xxhdpi")
    public void aSharedCharacterIsPreviewedInTheMiddleOfAFreshScene() throws Exception {
        share(item("@:ab_simple"));
        Intent preview = Shadows.shadowOf(mApp).getNextStartedActivity();
        ItemPreview activity = Robolectric.buildActivity(ItemPreview.class, preview).setup().get();
        StickmanView view = (StickmanView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Unit unit = view.getScene().currentFrame().getUnits().get(0);
        assertEquals("@:ab_simple", unit.getName());
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(shot));
        UPoint[] box = unit.getBoundingBox();
        UPoint center = new UPoint((box[0].x + box[1].x) / 2, (box[0].y + box[1].y) / 2);
        view.transform(center);
        assertEquals(view.getWidth() / 2f, center.x, view.getWidth() / 10f);
        assertEquals(view.getHeight() / 2f, center.y, view.getHeight() / 10f);
        assertNotEquals(shot.getPixel(0, 0), shot.getPixel((int) center.x, (int) center.y));
    }
}
