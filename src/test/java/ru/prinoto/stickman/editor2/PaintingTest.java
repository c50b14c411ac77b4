/*
 * Robolectric tests that drive FingerPaint, the skeleton editor, the photo crop and BonePainter
 * only through their views, with User's touch helpers. Each test waits for the app's content,
 * turns experimental features off, and ends with User.leave destroying every activity it opened.
 * The helpers chain a user session: canvasOf finds the drawing view, tool opens the tool string,
 * paintBackground sets a colour from the picker, and save presses the create button and returns
 * the archive path. Results are read where a user would see them: bitmap pixels, zip entries, the
 * scene and the chooser's grid.
 */
package ru.prinoto.stickman.editor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.animation.animator.videocreator.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.lansatro.commons.utils.ZipUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import ru.prinoto.stickman.Host;
import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.SelectFaceFragment;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.background.BackgroundUtils;
import ru.prinoto.stickman.background.BgAnimatorActivity2;
import ru.prinoto.stickman.background.BgChooserFragment;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.fingerpaint.FingerDrawView;
import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.skeleton.BonePicture;
import ru.prinoto.stickman.editor2.skeleton.EditView;
import ru.prinoto.stickman.editor2.skeleton.SkeletonActivity;
import ru.prinoto.stickman.editor2.skeleton.UnitDrawingScene;
import ru.prinoto.stickman.editor2.vector.State;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.IntentConnections;

/** Painting with FingerPaint: bone pictures, painted backgrounds; the photo cut-out; the old BonePainter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintingTest {

    @Before
    public void startApp() throws Exception {
        // Blocks until the app's content is ready; the BonePainter test also uses the Context it
        // returns to build its Intent.
        Host.awaitContent();
        StickmanApp.getSettings().mExperimentalFeatures = false; // the chooser draws with FingerPaint
    }

    @After
    public void leave() {
        // Pauses, stops and destroys every activity opened through User.open, so no editor or
        // subscriber carries over into the next test.
        User.leave();
    }

    private static FingerDrawView canvasOf(FingerPaint paint) {
        // The drawing view is taken to be the raster frame's first child; the cast throws if the
        // layout puts anything else there.
        return (FingerDrawView) ((ViewGroup) paint.findViewById(R.id.raster_frame)).getChildAt(0);
    }

    /** Presses a tool that hides in the tool string: a long press on the string's visible tool opens it. */
    private static void tool(FingerPaint paint, int id) {
        // Without this long press the requested tool stays hidden in the string and its click has
        // no visible view to land on.
        paint.findViewById(R.id.raster_fill).performLongClick();
        paint.findViewById(id).performClick();
    }

    /** The background colour button: the picker dialog, its wheel turned, OK. Returns the colour. */
    private static int paintBackground(FingerPaint paint, double degrees) {
        tool(paint, R.id.raster_bg);
        // Runs the posted work so the picker dialog exists before getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The wheel's colour after the drag is what this helper returns, so callers compare pixels
        // against exactly the colour the picker showed.
        int colour = User.turnWheel((ColorPicker) picker.findViewById(R.id.picker), degrees);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the colour chosen on OK reach the painter before the caller draws or saves.
        ShadowLooper.idleMainLooper();
        return colour;
    }

    private static File save(FingerPaint paint) {
        paint.findViewById(R.id.do_create_item).performClick();
        // Checking RESULT_OK first makes a failed save fail here, not as a NullPointerException
        // from new File on a missing "path" extra.
        assertEquals(Activity.RESULT_OK, shadowOf(paint).getResultCode());
        return new File(shadowOf(paint).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void aPicturePaintedInFingerPaintComesBackIntoTheCharacter() throws Exception {
        // The "new" action opens the skeleton editor for a new character, and bones_new starts
        // FingerPaint, which the test then opens from the next started Intent.
        SkeletonActivity skeleton = User.open(SkeletonActivity.class, new Intent("new"));
        skeleton.findViewById(R.id.bones_new).performClick();
        FingerPaint paint = User.open(FingerPaint.class, shadowOf(skeleton).getNextStartedActivity());
        FingerDrawView canvas = canvasOf(paint);
        Point edge = canvas.calcEdgeLineStart();
        // The view is rendered into its own bitmap so the guide line can be found by pixel colour.
        Bitmap screen = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(screen));
        int end = edge.x;
        // Walks right while the pixel keeps the node colour, so end stops on the last guide pixel:
        // a guide from x 50 to 149 leaves end at 149.
        while (screen.getPixel(end + 1, edge.y) == EditView.COLOR_NODE_COMMON) {
            end++; // the guide line of the bone, as shown
        }

        paint.findViewById(R.id.toggle_brush_sett).performClick();
        // The brush settings panel must be open first, or the palette picker being turned would
        // not be shown.
        int colour = User.turnWheel((ColorPicker) paint.findViewById(R.id.palette_picker), 120);
        ShadowLooper.idleMainLooper();
        // The first points stay close to the start and then follow the guide to its end, so the
        // first state's stroke lies along the bone.
        User.drag(canvas, edge.x, edge.y, edge.x + 5, edge.y, (edge.x + end) / 2, edge.y, end, edge.y); // along the guide
        paint.findViewById(R.id.toggle_states_sett).performClick();
        ListView states = (ListView) paint.findViewById(android.R.id.list);
        shadowOf(states).performItemClick(states.getAdapter().getCount() - 1); // "+": a second state
        ShadowLooper.idleMainLooper();
        // This stroke belongs to the new second state and runs 40 px above the guide, away from
        // the first stroke.
        User.drag(canvas, edge.x, edge.y - 40, edge.x + 5, edge.y - 40, edge.x + 50, edge.y - 40);
        paint.findViewById(R.id.do_create_item).performClick();
        // Lets the finished picture travel back to the skeleton editor before the scene and its
        // bone views are checked.
        ShadowLooper.idleMainLooper();

        assertTrue(paint.isFinishing());
        // Exactly one picture in the scene and one bone view, so the two states did not become two
        // pictures.
        assertEquals(1, UnitDrawingScene.getInstance().getPictures().size());
        assertEquals(1, ((ViewGroup) skeleton.findViewById(R.id.bones_container)).getChildCount());
        BonePicture picture = UnitDrawingScene.getInstance().getPictures().iterator().next();
        assertEquals(2, picture.mFrames.size());
        BonePicture.PictureFrame first = picture.mFrames.get(0);
        // as long as the bone (100) and a brush wide, in the palette's colour on the bone's line
        assertTrue(first.mBitmap.getWidth() + " wide", first.mBitmap.getWidth() >= 100 && first.mBitmap.getWidth() < 120);
        // The test expects the stroke's colour on the bitmap's middle column at row mYPad, and
        // transparency 20 px above it.
        assertEquals(colour, first.mBitmap.getPixel(first.mBitmap.getWidth() / 2, first.mYPad));
        assertEquals(Color.TRANSPARENT, first.mBitmap.getPixel(first.mBitmap.getWidth() / 2, first.mYPad - 20));
        BonePicture.PictureFrame second = picture.mFrames.get(1);
        assertEquals(colour, second.mBitmap.getPixel(second.mXPad + 20, second.mYPad - 20));
    }

    @Test
    public void aPaintedBackgroundIsListedByTheChooser() throws Exception {
        // An empty scene gives the chooser no earlier background to mix into the count.
        SceneManager.getInstance().loadEmptyScene();
        BgAnimatorActivity2 backgrounds = User.open(BgAnimatorActivity2.class, new Intent());
        BgChooserFragment chooser = (BgChooserFragment) backgrounds.getSupportFragmentManager().findFragmentByTag("bg");
        chooser.getDialog().findViewById(R.id.bg_draw).performClick();
        // The Intent is kept so that FingerPaint's result can be handed back to the chooser's
        // activity for that same request.
        Intent draw = shadowOf(backgrounds).getNextStartedActivityForResult().intent;
        FingerPaint paint = User.open(FingerPaint.class, draw);

        ViewGroup cont = (ViewGroup) chooser.getView().findViewById(R.id.rv_cont);
        // The grid of backgrounds is the last child of the rv_cont container.
        RecyclerView grid = (RecyclerView) cont.getChildAt(cont.getChildCount() - 1);
        Host.idleUntil(5000, () -> grid.getAdapter().getItemCount() > 0); // the backgrounds that ship with the app
        // Counted before saving, so the assertion at the end can require exactly one more item.
        int listed = grid.getAdapter().getItemCount();
        User.drag(canvasOf(paint), 100, 100, 150, 120, 200, 140);
        int colour = paintBackground(paint, 120);
        File zip = save(paint);
        // Robolectric does not carry a result back by itself: this hands FingerPaint's code and
        // Intent to the activity that started it.
        shadowOf(backgrounds).receiveResult(draw, shadowOf(paint).getResultCode(), shadowOf(paint).getResultIntent());

        // The saved archive must contain the vector drawing as bg.svg.
        assertTrue(ZipUtils.hasFile(zip.getPath(), "bg.svg"));
        Callable<Integer> firstThumb = () -> { // the user's own come first
            Drawable thumb = ((ImageView) grid.getChildAt(0)).getDrawable();
            Bitmap bm = thumb instanceof BitmapDrawable ? ((BitmapDrawable) thumb).getBitmap() : null;
            // Returns 0 while the first child has no bitmap yet, so the wait below keeps polling
            // instead of failing on a null.
            return bm == null ? 0 : bm.getPixel(bm.getWidth() * 3 / 4, bm.getHeight() * 3 / 4);
        };
        Host.idleUntil(5000, () -> firstThumb.call() == colour);
        assertEquals(listed + 1, grid.getAdapter().getItemCount());
        assertEquals(colour, (int) firstThumb.call());
    }

    @Test
    public void aPhotoOutlinedInVectorCropBecomesTheFaceOfAUnit() throws Exception {
        SceneManager.getInstance().loadEmptyScene();
        Scene scene = SceneManager.getInstance().getCurrentScene();
        // The stickman is placed at (150, 300) on every frame before the main activity opens, so
        // its view shows the unit at once.
        scene.instantiateItemOnFrames(Manifest.getInstance().findItemByFullName("common:stickman"),
                new UPoint(150, 300), scene.getFrames());
        MainActivity2 main = User.open(MainActivity2.class, new Intent());
        Unit unit = main.mStickmanView.getScene().currentFrame().getUnits().get(0);
        // A copy is converted to view coordinates, leaving the unit's own base point untouched for
        // the touch that follows.
        UPoint base = new UPoint(unit.getBasePoint().x, unit.getBasePoint().y);
        main.mStickmanView.transform(base);
        // A drag of a single point is a tap, made on the unit's base point before the properties
        // button is pressed.
        User.drag(main.mStickmanView, base.x, base.y);
        main.findViewById(R.id.main_btn_props).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.prop_face).performClick();
        ShadowLooper.idleMainLooper();
        SelectFaceFragment faces = (SelectFaceFragment) main.getSupportFragmentManager().findFragmentByTag("faces");
        faces.getDialog().findViewById(R.id.face_method_albums).performClick();

        // The albums method starts VectorCropActivity for a result; it is opened from that Intent.
        VectorCropActivity crop = User.open(VectorCropActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        Intent gallery = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A solid blue 200 x 300 photo lets the finished head be found later by counting pixels of
        // that exact colour.
        Bitmap photo = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        File picked = new File(crop.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the gallery request with the cached PNG's file Uri, as a picker app would.
        shadowOf(crop).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop.findViewById(R.id.crop_done).performClick(); // the photo stays: now the outline
        crop.findViewById(R.id.got_it).performClick();
        View surface = crop.findViewById(R.id.surface);
        // Four taps on the corners of a 100 x 100 square, then one 2 px from the first corner to
        // close the outline near its start.
        for (float[] p : new float[][]{{100, 150}, {200, 150}, {200, 250}, {100, 250}, {102, 152}}) {
            User.drag(surface, p[0], p[1]);
        }
        crop.findViewById(R.id.crop_done).performClick();
        // The setup activity comes from the crop's next started Intent; its create button must
        // finish it and give the unit a face.
        CroppedSetupActivity setup = User.open(CroppedSetupActivity.class, shadowOf(crop).getNextStartedActivity());
        setup.findViewById(R.id.do_create_item).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(setup.isFinishing());
        assertTrue(unit.mFaceId != -1);
        View view = main.mStickmanView;
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        int blue = 0;
        // Only pixels exactly equal to Color.BLUE count, so blended edge pixels are left out.
        for (int p : pixels) {
            blue += p == Color.BLUE ? 1 : 0;
        }
        assertTrue(blue + " blue pixels", blue > 50 * 50); // the photo's piece is the unit's head
    }

    @Test
    public void theOldBonePainterReturnsItsPicture() throws Exception {
        Intent start = new Intent(Host.awaitContent(), BonePainter.class);
        // The painter is started for edge 3 with a length of 100, the extras it reads to lay out
        // the bone.
        start.putExtra(BonePainter.EXTRA_EDGE_ID, 3);
        start.putExtra(BonePainter.EXTRA_EDGE_LENGTH, 100);
        BonePainter painter = User.open(BonePainter.class, start);
        View surface = painter.findViewById(R.id.surface);
        // The first of the edge's drawing points is the reference from which the rectangle and the
        // returned pads are measured.
        Point edge = painter.mDrawingSurface.edgeDrawingPoints()[0];

        painter.findViewById(R.id.tool_rectangle).performClick();
        // Drawn from a centre 50 right of and 50 above the edge point out to a corner 20 px
        // further, so the rectangle spans 30..70 x -70..-30 from that point.
        User.drag(surface, edge.x + 50, edge.y - 50, edge.x + 60, edge.y - 40, edge.x + 70, edge.y - 30);
        painter.findViewById(R.id.sf_apply).performClick();

        Intent result = shadowOf(painter).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(painter).getResultCode());
        Bitmap bm = android.graphics.BitmapFactory.decodeFile(result.getStringExtra("bm"));
        assertNotNull(bm);
        int strokes = (int) ru.prinoto.stickman.editor2.tools.BezierTool.DEFAULT_STROKE_WIDTH;
        // The pads are the rectangle's left and top less a stroke width: 50 - 20 - stroke on x and
        // -50 - 20 - stroke on y.
        assertEquals(50 - 20 - strokes, result.getIntExtra("xpad_left", 0));
        assertEquals(-50 - 20 - strokes, result.getIntExtra("ypad_top", 0));
        assertEquals(Color.WHITE, bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2));

        User.leave(); // opened again for the same edge, it shows the rectangle
        User.open(BonePainter.class, start);
        // The last command on the restored stack is the rectangle, with its four points.
        assertEquals(4, ((BezierCommand) State.sInstance.getStack().getLast()).mCurve.mPoints.size());
    }

    @Test
    public void aPhotoBackgroundEditedTwiceKeepsThePhotoInPlace() throws Exception {
        Bitmap photo = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // Wraps the blue photo into an archive named "photo" as JPEG, the form a picked photo is
        // stored in; the next line expects it at photo.zip in the custom backgrounds folder.
        BackgroundUtils.wrapBitmapIntoArchive(photo, null, "photo", false, Bitmap.CompressFormat.JPEG); // a picked photo
        String zip = new File(StickmanApp.CUSTOM_BG_DIR, "photo.zip").getPath();

        // The same archive is edited twice, with a stroke at y 100 and then at y 300, so the
        // second save must keep both the first stroke and the photo.
        for (int y : new int[]{100, 300}) {
            FingerPaint paint = User.open(FingerPaint.class, IntentConnections.editVectorBackground("photo", zip));
            User.drag(canvasOf(paint), 110, y, 150, y, 190, y);
            save(paint);
        }

        Bitmap edited = ZipUtils.getBitmap(new File(zip), "bg.png");
        int brush = 0xffff9a10; // the brush colour a new painter starts with
        assertEquals(brush, edited.getPixel(150, 100));
        assertEquals(brush, edited.getPixel(150, 300));
        for (int blue : new int[]{edited.getPixel(5, 5), edited.getPixel(150, 200)}) { // as near as the photo's jpeg
            // JPEG is lossy, so blue only has to be above 240 with red and green together under
            // 30.
            assertTrue(Integer.toHexString(blue), Color.blue(blue) > 240 && Color.red(blue) + Color.green(blue) < 30);
        }
    }

    @Test
    public void aRepaintedBackgroundTakesItsNewColour() throws Exception {
        FingerPaint paint = User.open(FingerPaint.class, IntentConnections.drawVectorBackground());
        paintBackground(paint, 120);
        File zip = save(paint);

        // Reopened from the saved archive under the name "again" and saved with a new colour at
        // 240 degrees.
        paint = User.open(FingerPaint.class, IntentConnections.editVectorBackground("again", zip.getPath()));
        int colour = paintBackground(paint, 240);
        save(paint);

        // The thumbnail in the same archive must show the second colour at its centre, not the
        // first.
        Bitmap thumb = ZipUtils.getBitmap(zip, "thumb.png");
        assertEquals(colour, thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));
    }

    @Test
    public void aBackgroundThatCannotBeSavedIsNotReportedToTheChooser() throws Exception {
        SceneManager.getInstance().loadEmptyScene();
        BgAnimatorActivity2 backgrounds = User.open(BgAnimatorActivity2.class, new Intent());
        BgChooserFragment chooser = (BgChooserFragment) backgrounds.getSupportFragmentManager().findFragmentByTag("bg");
        chooser.getDialog().findViewById(R.id.bg_draw).performClick();
        Intent draw = shadowOf(backgrounds).getNextStartedActivityForResult().intent;
        FingerPaint paint = User.open(FingerPaint.class, draw);
        User.drag(canvasOf(paint), 100, 100, 150, 120, 200, 140);
        // Deleting the custom backgrounds folder makes the save that follows fail.
        new File(StickmanApp.CUSTOM_BG_DIR).delete(); // the storage is gone

        paint.findViewById(R.id.do_create_item).performClick();
        // The result is still delivered, so the chooser's reaction to a failed save is checked
        // too.
        shadowOf(backgrounds).receiveResult(draw, shadowOf(paint).getResultCode(), shadowOf(paint).getResultIntent());

        assertEquals(Activity.RESULT_CANCELED, shadowOf(paint).getResultCode());
        assertEquals(paint.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());
        // A cancelled result must leave the backgrounds activity open.
        assertFalse(backgrounds.isFinishing());
    }
}
