/*
 * Robolectric tests that drive the character editor end to end: the landing screen with its slots
 * and templates, the skeleton editor, saving into the custom items directory, use of saved items
 * on a scene, purchase screens for locked slots, restored backups, template unpacking, bitmap
 * edits started from the main screen, and the preview and help screens. Each test gets the app
 * from Host.awaitContent, builds the first activity, then builds each following screen from the
 * intent the previous one started. The helpers lay out slot lists, pick context-menu entries by
 * text, turn model coordinates into touch events and answer FingerPaint's request with a saved
 * bitmap. Clicks whose effects are posted are followed by ShadowLooper.idleMainLooper so the
 * posted work runs before the assertions.
 */
package ru.prinoto.stickman.editor2.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import checkout.app.PurchaseActivity3;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.ZipUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.prinoto.stickman.Host;
import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.billing2.IabHelper;
import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.fingerpaint.SaveTools;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.IntentConnections;

/** The character editor: landing with slots and templates, the skeleton editor, saving into the catalogue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CharEditorTest {

    /**
     * Set before every test; used to reach raw resources and default shared preferences.
     */
    private StickmanApp mApp;
    /**
     * Directory of the user's custom items; tests assert on the .ati files that appear in it or
     * vanish from it.
     */
    private final File mCustom = new File(AppStatic.CUSTOM_ITEMS_DIR);

    @Before
    public void startApp() throws Exception {
        // Runs before each test, so every test starts with the app content ready.
        mApp = Host.awaitContent();
    }

    private EditorLandingActivity landing(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked as soon as this returns.
        return Robolectric.buildActivity(EditorLandingActivity.class, intent).setup().get();
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the shadow's queue, so calling this twice
        // for one start finds nothing the second time.
        return Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** The template character that ships with the app, saved among the user's items. */
    private void savedItem() throws Exception {
        // Extracts only ab_simple.ati from the bundled templates archive into the custom items
        // directory, where the tests address it as "@:ab_simple".
        try (InputStream in = mApp.getResources().openRawResource(R.raw.templates)) {
            ZipUtils.unpack(in, "ab_simple.ati", mCustom.getPath());
        }
        // Without this refresh the manifest would not list the file just unpacked, and
        // findItemByFullName would return null.
        Manifest.getInstance().updateCustomPack();
    }

    private static List<View> rows(View root) {
        RecyclerView rv = find(root, RecyclerView.class);
        // A RecyclerView creates child views only during layout, so it is measured and laid out at
        // a fixed 600x1500 first; only rows that fit in that area are returned.
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 1500);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            rows.add(rv.getChildAt(i));
        }
        return rows;
    }

    private static String label(View row) {
        // A row that is itself a TextView is read directly; any other row must contain a
        // saved_label view, or the cast fails with an exception.
        return ((TextView) (row instanceof TextView ? row : row.findViewById(R.id.saved_label))).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> cls) {
        // Depth-first, pre-order search that includes the root itself; it returns the first match,
        // or null when no view in the tree has the class.
        if (cls.isInstance(v)) {
            return (T) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T r = find(((ViewGroup) v).getChildAt(i), cls);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /** Picks an entry of the context menu that is shown. */
    private static void menu(String entry) {
        // Reads the latest shown dialog, so the context menu must be the last dialog opened; the
        // cast fails if that dialog is not an AlertDialog.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(entry)) {
                // Entries are matched by their toString text. The click passes no view and id 0,
                // and the looper is idled so the menu's action runs before the caller asserts.
                list.performItemClick(null, i, 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    /** Drags a finger on the editor from one point of the model to another. */
    private static void drag(EditView ev, float fx, float fy, float tx, float ty) {
        // inverseTransform is applied to the screen points (0,0), (1,0) and (0,1), giving their
        // model positions.
        float[] o = {0, 0}, a = {1, 0}, b = {0, 1};
        ev.inverseTransform(o);
        ev.inverseTransform(a);
        ev.inverseTransform(b);
        Matrix toScreen = new Matrix();
        // Three point pairs fix an affine matrix that sends those model positions back to the
        // screen points, so it maps model to screen. Example: if inverseTransform maps (x,y) to
        // (x/2+10, y/2+10), model point (30,14) maps to screen (40,8).
        toScreen.setPolyToPoly(new float[]{o[0], o[1], a[0], a[1], b[0], b[1]}, 0, new float[]{0, 0, 1, 0, 0, 1}, 0, 3);
        float[] p = {fx, fy, tx, ty};
        toScreen.mapPoints(p);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // f is 0, 0.5, 1, 1. The gesture goes down at the start, moves halfway, moves to the
            // end and lifts there, with event times 0, 50, 100 and 150 ms.
            float f = Math.min(i, 2) / 2f;
            ev.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], p[0] + (p[2] - p[0]) * f, p[1] + (p[3] - p[1]) * f, 0));
        }
    }

    /** FingerPaint, opened for a bone picture, saves a drawn picture (a filled rectangle) back to the editor. */
    private static void paintBone(Activity editor) {
        // Reads the bundle the editor passed to FingerPaint; the length and id it holds tell
        // SaveTools which bone picture to overwrite.
        Bundle in = shadowOf(editor).getNextStartedActivity().getBundleExtra(FingerPaint.EXTRA_PICTURE_ARCHIVE);
        BonePicture pic = new BonePicture();
        // A 40x20 solid red bitmap, so any pixel inside it, such as (5,5), reads back as
        // Color.RED.
        Bitmap bm = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        pic.first().mBitmap = bm;
        SaveTools.saveBonePicture(pic, in.getInt(FingerPaint.EXTRA_BONEPIC_LENGTH), in.getInt(FingerPaint.EXTRA_BONEPIC_ID));
        // Runs the posted work by which the editor picks up the saved picture.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aNewCharacterIsDrawnSavedIntoASlotAndInsertedIntoAScene() throws Exception {
        // the editor sidebar opens the landing: the bundled templates are unpacked and shown, the slots are empty
        EditorLandingActivity land = landing(IntentConnections.itemsEditor(null));
        // Opening the landing unpacks the bundled templates into TEMPLATES_DIR.
        assertTrue(new File(AppStatic.TEMPLATES_DIR, "ab_simple.ati").exists());
        // The first child of rv_container is the templates list; its adapter holds the one bundled
        // template.
        assertEquals(1, ((RecyclerView) ((ViewGroup) land.findViewById(R.id.rv_container)).getChildAt(0)).getAdapter().getItemCount());
        // Row 0 of the slot list is the "+" entry, so row 1 is the first slot; "-- 1 --" is its
        // label while it is empty.
        assertEquals("-- 1 --", label(rows(land.findViewById(R.id.open_item_frag)).get(1)));

        land.findViewById(R.id.land_editor_new_cont).performClick();
        SkeletonActivity sk = next(land, SkeletonActivity.class);
        // The help dialog appears on this first launch of the editor and must be dismissed before
        // the editor is used.
        assertNotNull(ShadowDialog.getLatestDialog()); // the first-launch help
        ShadowDialog.getLatestDialog().dismiss();
        EditView ev = sk.findViewById(R.id.editor_view);
        // A new character starts with a single point, the base point.
        assertEquals(1, ev.unit().mPoints.size());

        // draw a bone, attach it and drag it onto the base point
        sk.findViewById(R.id.bones_new).performClick();
        paintBone(sk);
        ViewGroup gallery = sk.findViewById(R.id.bones_container);
        assertEquals(1, gallery.getChildCount());
        gallery.getChildAt(0).performClick();
        // The attach entry turns the painted bone into a free edge that is not yet joined to the
        // skeleton.
        menu(sk.getString(R.string.attach_edge));
        EditEdge free = ev.unit().mFreeEdges.get(0);
        EditPoint base = ev.unit().getBasePoint();
        // Dropping the free edge's start 5 model units from the base point joins it: the free list
        // empties and its far end becomes the second point.
        drag(ev, free.mStart.x, free.mStart.y, base.x + 5, base.y);
        assertTrue(ev.unit().mFreeEdges.isEmpty());
        assertEquals(2, ev.unit().mPoints.size());

        // save into the first slot under a name
        sk.findViewById(R.id.editor_save).performClick();
        ShadowLooper.idleMainLooper();
        // The save dialog lists the slots in the same layout; row 1 is the first slot.
        rows(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(1).performClick();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.prompt_edit)).setText("Red Man");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The file name uses an underscore where the typed name "Red Man" has a space.
        assertTrue(new File(mCustom, "Red_Man.ati").exists());

        // Items in the user's custom pack are addressed with the "@:" prefix followed by the file
        // name without .ati.
        Manifest.Item item = Manifest.getInstance().findItemByFullName("@:Red_Man");
        assertNotNull(item);
        SceneManager.getInstance().loadEmptyScene();
        Scene scene = SceneManager.getInstance().getCurrentScene();
        // Places the saved character at (150,300) on every frame of the empty scene; it keeps both
        // points of the skeleton.
        Unit unit = scene.instantiateItemOnFrames(item, new UPoint(150, 300), scene.getFrames());
        assertEquals("@:Red_Man", unit.getName());
        assertEquals(2, unit.getPoints().size());
        // A freshly opened landing labels the first slot with the display name, not the file name.
        assertEquals("Red Man", label(rows(landing(IntentConnections.itemsEditor(null)).findViewById(R.id.open_item_frag)).get(1)));
    }

    @Test
    public void aTemplateIsPosedReorderedMarkedAndUndone() throws Exception {
        EditorLandingActivity land = landing(IntentConnections.itemsEditor(null));
        ((RecyclerView) ((ViewGroup) land.findViewById(R.id.rv_container)).getChildAt(0)).getChildAt(0)
                .findViewById(R.id.template_icon).performClick();
        SkeletonActivity sk = next(land, SkeletonActivity.class);
        ShadowDialog.getLatestDialog().dismiss();
        EditView ev = sk.findViewById(R.id.editor_view);
        EditUnit unit = ev.unit();
        // The template has 11 points; ids 2 and 10 are the head and the foot used below.
        assertEquals(11, unit.mPoints.size());
        EditPoint head = unit.findPointById(2), foot = unit.findPointById(10);
        assertEquals("head", head.mSemanticName);

        float fx = foot.x, fy = foot.y;
        // Moves the foot by (30,20) in model units; the checks allow an error of 1 for rounding in
        // the screen mapping.
        drag(ev, fx, fy, fx + 30, fy + 20);
        assertEquals(fx + 30, foot.x, 1);
        assertEquals(fy + 20, foot.y, 1);
        // Dragging a point also selects it, and the toolbar buttons below act on the selected
        // point.
        assertEquals(foot, ev.getSelectedPoint());

        EditEdge shin = unit.getUpperEdgeOf(foot);
        int order = unit.mEdges.indexOf(shin);
        // Moving down moves the upper edge of the selected point one place earlier in mEdges.
        sk.findViewById(R.id.editor_move_down).performClick();
        assertEquals(order - 1, unit.mEdges.indexOf(shin));

        sk.findViewById(R.id.editor_node_props).performClick();
        Dialog props = ShadowDialog.getLatestDialog();
        ((CheckBox) props.findViewById(R.id.fixed_type)).setChecked(true);
        ((CheckBox) props.findViewById(R.id.head_type)).setChecked(true);
        props.findViewById(R.id.attach_type_master).performClick();
        props.findViewById(R.id.edit_point_ok).performClick();
        assertTrue(foot.mFixed);
        assertEquals(EditPoint.ATTACHABLE_MASTER, foot.mAttachable);
        assertEquals("head", foot.mSemanticName);
        assertNull(head.mSemanticName);

        // Deletes the selected foot.
        sk.findViewById(R.id.editor_delete_node).performClick();
        assertEquals(10, unit.mPoints.size());
        // Undoing the deletion brings the point back under the same id 10 and with its head mark.
        sk.findViewById(R.id.editor_undo).performClick();
        assertEquals(11, unit.mPoints.size());
        assertEquals("head", unit.findPointById(10).mSemanticName); // undo keeps the head mark
        sk.findViewById(R.id.editor_undo).performClick();
        sk.findViewById(R.id.editor_undo).performClick();
        // Three undos in all bring the foot back to its x from before the drag, and the undo
        // button is then disabled because the history is empty.
        assertEquals(fx, unit.findPointById(10).x, 1);
        assertFalse(sk.findViewById(R.id.editor_undo).isEnabled());

        // reset, then take it back through the snackbar
        sk.findViewById(R.id.editor_reset).performClick();
        assertEquals(1, unit.mPoints.size());
        // The snackbar that offers to take the reset back only appears once the posted work has
        // run.
        ShadowLooper.idleMainLooper();
        sk.findViewById(R.id.snackButton).performClick();
        assertEquals(11, ev.unit().mPoints.size());
    }

    @Test
    public void slotsAreCopiedSharedDeletedAndLockedSlotsOpenThePurchaseScreen() throws Exception {
        // Saves the template as ab_simple in the custom pack, then puts it on a scene so the item
        // is in use when it is deleted below.
        savedItem();
        SceneManager.getInstance().loadEmptyScene();
        Scene scene = SceneManager.getInstance().getCurrentScene();
        scene.instantiateItemOnFrames(Manifest.getInstance().findItemByFullName("@:ab_simple"), new UPoint(150, 300), scene.getFrames());

        EditorLandingActivity land = landing(IntentConnections.itemsEditor(null));
        View slots = land.findViewById(R.id.open_item_frag);
        // Row 1 is the first slot and now holds the saved item, labelled "Simple".
        assertEquals("Simple", label(rows(slots).get(1)));

        rows(slots).get(1).findViewById(R.id.item_more).performClick();
        menu(land.getString(R.string.copy));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The copy prompt is an AlertDialog whose EditText is found by searching its view tree.
        find(ask.getWindow().getDecorView(), EditText.class).setText("Simple two");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The copy goes into the next slot, row 2, and becomes a second item of the "@" pack.
        assertEquals("Simple two", label(rows(slots).get(2)));
        assertEquals(2, Manifest.getInstance().getPack("@").mItems.size());

        rows(slots).get(1).findViewById(R.id.item_more).performClick();
        menu(land.getString(R.string.share));
        // Share starts a chooser; the send intent inside it carries a stream URI whose file must
        // exist.
        Intent share = shadowOf(land).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(new File(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());

        // the scene still uses the deleted item: it is kept read-only and stays in the catalogue
        rows(slots).get(1).findViewById(R.id.item_more).performClick();
        menu(land.getString(R.string.delete));
        // The deleted item leaves the custom directory but moves to the read-only directory,
        // because the scene still uses it.
        assertFalse(new File(mCustom, "ab_simple.ati").exists());
        assertTrue(new File(AppStatic.CUSTOM_ITEMS_DIR_RO, "ab_simple.ati").exists());
        assertNotNull(Manifest.getInstance().findItemByFullName("@:ab_simple"));

        // Row 0 is the "+" entry; without a purchase it opens the purchase screen instead of
        // adding a slot.
        rows(slots).get(0).performClick(); // add a slot: not paid
        assertEquals("checkout.app.PurchaseActivity3", shadowOf(land).getNextStartedActivity().getComponent().getClassName());

        rows(slots).get(2).performClick();
        next(land, SkeletonActivity.class);
        // Opening a slot loads its character into the UnitDrawingScene singleton, so the loaded
        // copy is checked there.
        assertEquals("Simple two", UnitDrawingScene.getInstance().unit().mMeta.name);
    }

    @Test
    public void aPurchaseMadeFromTheEditorsOffersComesBackToIt() throws Exception {
        EditorLandingActivity land = landing(IntentConnections.itemsEditor(null));
        // The offer is started for a result, so the landing can react when the purchase screen
        // returns.
        land.findViewById(R.id.offer_purchase).performClick();
        ShadowActivity.IntentForResult purchase = shadowOf(land).getNextStartedActivityForResult();
        assertEquals("checkout.app.PurchaseActivity3", purchase.intent.getComponent().getClassName());
        assertTrue(purchase.requestCode >= 0); // a plain start has -1

        View slots = land.findViewById(R.id.open_item_frag);
        int before = rows(slots).size();
        rows(slots).get(0).performClick(); // the locked "+"
        ShadowActivity.IntentForResult offer = shadowOf(land).getNextStartedActivityForResult();
        assertTrue(offer.requestCode >= 0);
        // Makes the billing helper report the "all" purchase; the finally block clears it so later
        // tests start without it.
        IabHelper.sellForTest("all");
        try {
            PurchaseActivity3 screen = Robolectric.buildActivity(PurchaseActivity3.class, offer.intent).setup().get();
            ShadowLooper.idleMainLooper();
            screen.findViewById(R.id.purchase_buy).performClick();
            // Hands the purchase screen's result back to the landing, as the system would when
            // that screen closes.
            shadowOf(land).receiveResult(offer.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        } finally {
            IabHelper.sellForTest(null);
        }
        // After the purchase the same "+" row adds a slot instead of opening the purchase screen.
        rows(slots).get(0).performClick(); // "+" now adds a slot
        assertEquals(before + 1, rows(slots).size());
    }

    @Test
    public void copyingWithEveryFreeSlotTakenOpensThePurchaseScreen() throws Exception {
        savedItem();
        // Stores a slot list with a single entry holding ab_simple.ati, so the one free slot is
        // taken.
        android.preference.PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("slots_config", "[\"0:ab_simple.ati\"]").commit();
        EditorLandingActivity land = landing(IntentConnections.itemsEditor(null));
        rows(land.findViewById(R.id.open_item_frag)).get(1).findViewById(R.id.item_more).performClick();
        menu(land.getString(R.string.copy));
        // With no free slot, copying opens the purchase screen and writes no file: the custom
        // directory still holds only the original.
        assertEquals("checkout.app.PurchaseActivity3", shadowOf(land).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, mCustom.list().length);
    }

    @Test
    public void restoredItemsFillTheFreeSlots() throws Exception {
        savedItem();
        android.preference.PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("slots_config", "[\"0:-\",\"1:-\"]").commit();
        // The restore action lists the file names brought back from a backup; the landing places
        // them into free slots.
        Intent restored = IntentConnections.itemsEditor(null).setAction(EditorLandingActivity.ACTION_RESTORED_BACKUP)
                .putStringArrayListExtra(EditorLandingActivity.EXTRA_RESTORED_BACKUP, new ArrayList<>(Arrays.asList("ab_simple.ati")));
        List<View> rows = rows(landing(restored).findViewById(R.id.open_item_frag));
        // The "+" row plus the two slots; the restored item fills the first slot.
        assertEquals(3, rows.size());
        assertEquals("Simple", label(rows.get(1)));
    }

    @Test
    public void theTemplatesAreUnpackedAgainOnlyWhenTheBundledOnesAreNewer() throws Exception {
        // The first landing unpacks the templates and records their version in TEMPLATES_DIR.
        landing(IntentConnections.itemsEditor(null));
        File template = new File(AppStatic.TEMPLATES_DIR, "ab_simple.ati");
        template.delete();
        // With the recorded version unchanged, the deleted template is not unpacked again.
        landing(IntentConnections.itemsEditor(null));
        assertFalse(template.exists());
        // Writing version 0 makes the bundled templates newer, so the next landing unpacks them
        // again.
        java.nio.file.Files.write(new File(AppStatic.TEMPLATES_DIR, "version.txt").toPath(), "0".getBytes());
        landing(IntentConnections.itemsEditor(null));
        assertTrue(template.exists());
    }

    @Test
    public void theBitmapsOfACustomItemOnTheSceneAreEditedAndReloaded() throws Exception {
        savedItem();
        SceneManager.getInstance().loadEmptyScene();
        Scene scene = SceneManager.getInstance().getCurrentScene();
        Unit unit = scene.instantiateItemOnFrames(Manifest.getInstance().findItemByFullName("@:ab_simple"), new UPoint(150, 300), scene.getFrames());
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // Opens the custom item behind this scene unit in the editor, started for a result with
        // request code 42.
        main.editCustomItem(unit);
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(42, edit.requestCode);

        SkeletonActivity sk = Robolectric.buildActivity(SkeletonActivity.class, edit.intent).setup().get();
        // In this mode no help dialog is shown and no new bones can be added; only existing bone
        // pictures can be edited.
        assertNull(ShadowDialog.getLatestDialog()); // no first-launch help in this mode
        assertEquals(View.GONE, sk.findViewById(R.id.bones_new).getVisibility());
        ((ViewGroup) sk.findViewById(R.id.bones_container)).getChildAt(0).performClick();
        // The edit entry of the first bone opens FingerPaint, which paintBone answers with the red
        // bitmap.
        menu(sk.getString(R.string.edit));
        paintBone(sk);
        sk.findViewById(R.id.editor_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(sk).getResultCode());
        Intent result = shadowOf(sk).getResultIntent();
        // The result names the edited item so the main screen knows which item to reload.
        assertEquals("ab_simple", result.getStringExtra(SkeletonActivity.EXTRA_EDITED_ITEM));

        // After the main screen has the result, the item is read back from its file to check that
        // the red bitmap was saved as picture id 1.
        shadowOf(main).receiveResult(edit.intent, Activity.RESULT_OK, result);
        CustomUnitIO.loadItemFromPath(new File(mCustom, "ab_simple.ati").getPath(), UnitDrawingScene.getInstance());
        Bitmap body = UnitDrawingScene.getInstance().getPictureById(1, false).first().mBitmap;
        assertEquals(Color.RED, body.getPixel(5, 5));
    }

    @Test
    public void theCharacterIsPreviewedAndTheHelpAndTutorialsOpen() throws Exception {
        savedItem();
        // ACTION_LOAD opens the editor on the .ati file given by EXTRA_LOAD_PATH.
        Intent load = new Intent(mApp, SkeletonActivity.class).setAction(SkeletonActivity.ACTION_LOAD)
                .putExtra(SkeletonActivity.EXTRA_LOAD_PATH, new File(mCustom, "ab_simple.ati").getPath());
        SkeletonActivity sk = Robolectric.buildActivity(SkeletonActivity.class, load).setup().get();
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.editor_help_text), ((TextView) help.findViewById(android.R.id.message)).getText().toString());
        help.dismiss();
        // A second launch shows no new dialog, so the latest dialog is still the dismissed help.
        Robolectric.buildActivity(SkeletonActivity.class, load).setup();
        assertEquals(help, ShadowDialog.getLatestDialog()); // only on the first launch

        sk.findViewById(R.id.editor_help).performClick();
        // The first tutorial button opens HtmlTutorial, and the tutorial's HTML is unpacked into
        // EXTERNAL_UTIL.
        ShadowDialog.getLatestDialog().findViewById(R.id.do_watch_tut_1).performClick();
        next(sk, ru.prinoto.stickman.help.HtmlTutorial.class);
        assertTrue(new File(StickmanApp.EXTERNAL_UTIL, "editor_tutorial_en/editor_tutorial_en.html").exists());

        sk.findViewById(R.id.editor_preview).performClick();
        // The preview receives the character through a "path" extra.
        ru.prinoto.stickman.ItemPreview preview = next(sk, ru.prinoto.stickman.ItemPreview.class);
        assertNotNull(preview.getIntent().getStringExtra("path"));
        // The previewed character is the first unit of the current frame of the preview's
        // StickmanView; it is named "@:~preview" and keeps the template's 11 points.
        Unit shown = find(preview.getWindow().getDecorView(), ru.prinoto.stickman.widgets.StickmanView.class).getScene().currentFrame().getUnits().get(0);
        assertEquals("@:~preview", shown.getName());
        assertEquals(11, shown.getPoints().size());
    }
}
