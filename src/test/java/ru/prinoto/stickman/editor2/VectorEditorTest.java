/*
 * Robolectric tests of VectorEditor's shape tools, driven through its buttons and drawing surface
 * with User's helpers. open keeps the editor and its surface in fields that the helpers and tests
 * share, so every test calls it before pressing anything. press touches the window's decor view at
 * a button's centre, so the touch is dispatched as a real finger's would be, and rectangle draws
 * with the rectangle tool. Results are read from State.sInstance's command stack, the selected
 * command's bounding box, result Intents and rendered pixels.
 */
package ru.prinoto.stickman.editor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.animation.animator.videocreator.R;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.prinoto.stickman.Host;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.background.BgAnimatorActivity2;
import ru.prinoto.stickman.background.BgChooserFragment;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.FreeHandCommand;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.vector.State;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.utils.IntentConnections;

/** The vector background editor (experimental features on, as they are by default) and its shape tools. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VectorEditorTest {

    /**
     * Replaced by every call to open; the tests read it after each reopening.
     */
    private VectorEditor mEditor;
    /**
     * The drawing surface of the current editor, where all shape drags are sent.
     */
    private View mSurface;

    @Before
    public void startApp() throws Exception {
        Host.awaitContent();
    }

    @After
    public void leave() {
        User.leave();
    }

    private void open(Intent intent) {
        mEditor = User.open(VectorEditor.class, intent);
        mSurface = mEditor.findViewById(R.id.surface);
    }

    /** A finger put down and lifted on the window where the button stands, under its word. */
    private void press(int id) {
        View button = mEditor.findViewById(id), window = mEditor.getWindow().getDecorView();
        int[] at = new int[2];
        // Window coordinates match the decor view that receives the touch, so the finger lands on
        // the button's centre.
        button.getLocationInWindow(at);
        User.drag(window, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f);
    }

    /** A rectangle drawn from its centre (100, 150) out to a corner: 50..150 x 100..200 */
    private void rectangle() {
        press(R.id.tool_rectangle);
        // The middle point only moves the corner on its way; the last point, 50 px out on each
        // axis, sets the size.
        User.drag(mSurface, 100, 150, 120, 170, 150, 200);
    }

    private static RectF bounds(BezierCommand command) {
        // Copied into a new RectF so the bounds keep their value when the shape's box changes
        // later.
        return new RectF(command.getBB().update(false));
    }

    @Test
    public void aBackgroundDrawnInTheVectorEditorIsListedAndDrawnBehindTheScene() throws Exception {
        SceneManager.getInstance().loadEmptyScene();
        BgAnimatorActivity2 backgrounds = User.open(BgAnimatorActivity2.class, new Intent());
        BgChooserFragment chooser = (BgChooserFragment) backgrounds.getSupportFragmentManager().findFragmentByTag("bg");
        chooser.getDialog().findViewById(R.id.bg_draw).performClick();
        Intent draw = shadowOf(backgrounds).getNextStartedActivityForResult().intent;
        // The editor is opened from the chooser's own Intent, so its result can be handed back for
        // that request.
        open(draw);

        rectangle();
        press(R.id.tool_freehand);
        // A freehand line from (40, 300) to (240, 400) in equal steps; the last assertion samples
        // (160, 360), one of its points.
        User.drag(mSurface, 40, 300, 80, 320, 120, 340, 160, 360, 200, 380, 240, 400);
        press(R.id.tool_sel);
        // A tap at the rectangle's centre selects it for the fill colour.
        User.drag(mSurface, 100, 150); // the rectangle
        press(R.id.fill_color);
        int colour = User.turnWheel((ColorPicker) mEditor.findViewById(R.id.palette_picker), 120);
        User.touchBar(mEditor.findViewById(R.id.palette_svbar), 0.5f);
        // Read again after the saturation bar, since the bar's touch changes the picker's colour.
        colour = ((ColorPicker) mEditor.findViewById(R.id.palette_picker)).getColor();
        press(R.id.ready);
        // the chooser prepares each background that it hands on (the new one, then the one tapped) on its own thread
        int[] prepared = {0};
        // Registered before the result is delivered, so neither preparation broadcast of ACTION_BG
        // is missed.
        LocalBroadcastManager.getInstance(backgrounds).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                prepared[0]++;
            }
        }, new IntentFilter(BgAnimatorActivity2.ACTION_BG));
        // Hands the editor's result to the backgrounds activity, as the system would on return.
        shadowOf(backgrounds).receiveResult(draw, shadowOf(mEditor).getResultCode(), shadowOf(mEditor).getResultIntent());

        ViewGroup cont = (ViewGroup) chooser.getView().findViewById(R.id.rv_cont);
        RecyclerView grid = (RecyclerView) cont.getChildAt(cont.getChildCount() - 1);
        // its list is made anew before the new one is prepared
        Host.idleUntil(5000, () -> prepared[0] == 1 && !grid.hasPendingAdapterUpdates() && grid.getChildCount() > 0);
        grid.getChildAt(0).performClick(); // the user's own come first
        Host.idleUntil(5000, () -> prepared[0] == 2);
        RecyclerView sidebar = (RecyclerView) ((ViewGroup) backgrounds.findViewById(R.id.recycle_list_cont)).getChildAt(0);
        Frame frame = SceneManager.getInstance().getCurrentScene().currentFrame();
        Host.idleUntil(5000, () -> sidebar.getAdapter().getItemCount() > 3); // the white, "add", "hint" and the new one
        // Clicks the sidebar's items in order and stops as soon as the frame's background is a
        // user-made one.
        for (int i = 0; i < sidebar.getChildCount() && !frame.getBg().startsWith("usermade:"); i++) {
            sidebar.getChildAt(i).performClick();
        }

        // The frame's background must start with "usermade:" and the name the editor returned.
        assertTrue(frame.getBg(), frame.getBg().startsWith("usermade:" + shadowOf(mEditor).getResultIntent().getStringExtra("name")));
        View bg = backgrounds.findViewById(R.id.bg_animator);
        Bitmap screen = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
        bg.draw(new Canvas(screen));
        assertEquals(colour, screen.getPixel(125, 150)); // inside the rectangle
        assertEquals(0xff000000, screen.getPixel(160, 360)); // on the line
    }

    @Test
    public void aBackgroundOpensAgainWithItsShapesAndColour() throws Exception {
        open(IntentConnections.drawVectorBackground());
        rectangle();
        press(R.id.tool_oval);
        User.drag(mSurface, 300, 150, 320, 170, 350, 200);
        // The oval's point count is kept, since it is not a fixed number like the rectangle's
        // four.
        int ovalPoints = ((BezierCommand) State.sInstance.getStack().get(1)).mCurve.mPoints.size();
        press(R.id.tool_bg);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        int colour = User.turnWheel((ColorPicker) picker.findViewById(R.id.picker), 240);
        // The opacity bar at its full end gives the background colour full opacity.
        User.touchBar(picker.findViewById(R.id.picker_opacitybar), 1f);
        colour = ((ColorPicker) picker.findViewById(R.id.picker)).getColor();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        press(R.id.ready);
        Intent saved = shadowOf(mEditor).getResultIntent();
        // Destroys the editor before it is opened again from the saved archive.
        User.leave();

        // opened and saved again twice, the shapes keep their points
        for (int i = 0; i < 2; i++) {
            open(IntentConnections.editVectorBackground(saved.getStringExtra("name"), saved.getStringExtra("path")));
            // After each reopening the rectangle must still have four points and the oval its
            // original count, not points added or lost by saving.
            assertEquals(4, ((BezierCommand) State.sInstance.getStack().get(0)).mCurve.mPoints.size());
            assertEquals(ovalPoints, ((BezierCommand) State.sInstance.getStack().get(1)).mCurve.mPoints.size());
            press(R.id.ready);
            User.leave();
        }
        open(IntentConnections.editVectorBackground(saved.getStringExtra("name"), saved.getStringExtra("path")));

        // The background's fill colour must come back as chosen, with both shapes and the
        // rectangle's bounds unchanged.
        assertEquals(colour, State.sInstance.mBackground.mFillColor);
        assertEquals(2, State.sInstance.getStack().size());
        assertEquals(new RectF(50, 100, 150, 200), bounds((BezierCommand) State.sInstance.getStack().get(0)));
    }

    @Test
    public void theSelectorsHandlesMoveScaleAndRotateAShapeAndADoubleTapEditsItsPoints() throws Exception {
        open(IntentConnections.drawVectorBackground());
        rectangle();
        press(R.id.tool_sel);
        // Grabbing the rectangle at its centre and dragging 20 px right moves 50..150 to 70..170,
        // as asserted below.
        User.drag(mSurface, 100, 150, 110, 150, 120, 150);
        BezierCommand shape = ToolsManager.selectedBC();
        assertEquals(new RectF(70, 100, 170, 200), bounds(shape));

        // The scale handle is copied before the drag, since the handle moves with the box.
        PointF scale = new PointF(shape.getBB().mScalePoint.x, shape.getBB().mScalePoint.y);
        User.drag(mSurface, scale.x, scale.y, scale.x + 10, scale.y - 10, scale.x + 20, scale.y - 20);
        RectF scaled = bounds(shape);
        // Dragging the handle 20 px out must grow both sides past 110 from their 100.
        assertTrue(scaled.toShortString(), scaled.width() > 110 && scaled.height() > 110);
        PointF rotate = new PointF(shape.getBB().mRotatingPoint.x, shape.getBB().mRotatingPoint.y);
        PointF centre = new PointF(scaled.centerX(), scaled.centerY());
        // The middle and end points use about cos and sin of 22.5 and 45 degrees, so the finger
        // follows an arc round the centre.
        float r = rotate.x - centre.x; // an eighth of a turn round the centre
        User.drag(mSurface, rotate.x, rotate.y, centre.x + r * 0.92f, rotate.y + r * 0.38f, centre.x + r * 0.71f, rotate.y + r * 0.71f);
        RectF rotated = bounds(shape);
        // A square turned 45 degrees is about 1.41 times as wide, so more than 1.2 shows the turn
        // happened; its centre must stay within 1 px.
        assertTrue(rotated.toShortString(), rotated.width() > scaled.width() * 1.2f); // a square turned about 45 degrees
        assertEquals(centre.x, rotated.centerX(), 1f);

        // A double tap on the selected shape must switch to the Bezier tool for editing its
        // points.
        User.doubleTap(mSurface, centre.x, centre.y);
        assertTrue(ToolsManager.is(ToolsManager.TOOL.BEZIER));
        PointF corner = new PointF(shape.mCurve.mPoints.get(0).x, shape.mCurve.mPoints.get(0).y);
        User.drag(mSurface, corner.x, corner.y, corner.x - 10, corner.y, corner.x - 30, corner.y);
        // Dragging the first point 30 px left must move that point by the same amount, within 0.1.
        assertEquals(corner.x - 30, shape.mCurve.mPoints.get(0).x, 0.1f);
    }

    @Test
    public void freehandLinesStayFreehandAfterAnUndo() throws Exception {
        open(IntentConnections.drawVectorBackground());
        press(R.id.tool_freehand);
        User.drag(mSurface, 40, 300, 80, 320, 120, 340, 160, 360, 200, 380, 240, 400);
        // The second line is the one the undo removes.
        User.drag(mSurface, 40, 100, 80, 120, 120, 140, 160, 160, 200, 180, 240, 200);

        press(R.id.tool_undo);
        // The line that remains must still be a FreeHandCommand, not turned into another command
        // type.
        assertEquals(FreeHandCommand.class, State.sInstance.getStack().get(0).getClass());
    }

    @Test
    public void aDeletedShapeLeavesNothingSelectedAndUndoBringsItBack() throws Exception {
        open(IntentConnections.drawVectorBackground());
        rectangle();
        press(R.id.tool_oval);
        // The oval is drawn from its centre (200, 350) to a corner 40 px out, so it spans 160..240
        // x 310..390.
        User.drag(mSurface, 200, 350, 220, 370, 240, 390);
        press(R.id.tool_sel);
        // A tap on the oval's centre selects it.
        User.drag(mSurface, 200, 350);
        // Opens the side panel that holds the delete and level buttons.
        press(R.id.side_shape_tools_open);

        press(R.id.delete);
        assertEquals(1, State.sInstance.getStack().size());
        assertNull(ToolsManager.selectedBC());
        press(R.id.level_up);
        // Pressing level up with nothing selected must leave the stack as it was.
        assertEquals(1, State.sInstance.getStack().size());

        press(R.id.tool_undo);
        assertEquals(2, State.sInstance.getStack().size());
        // Undo restores the oval at its original bounds, after the rectangle.
        assertEquals(new RectF(160, 310, 240, 390), bounds((BezierCommand) State.sInstance.getStack().get(1)));
    }
}
