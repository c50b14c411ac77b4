/*
 * Runs the vector background editor on top of the shared singletons CommandsManager, State,
 * ToolsManager and UndoRedoManager. onCreate resets them, loads any bg.svg from the zip at State's
 * background path, and prepares the selector and a multi-curve Bezier tool. Changes reach the
 * screen in two ways: EventBus events (ModelUpdated, UndoEvent and others) refresh the surface and
 * widgets, and local broadcasts from the colour fragments recolour the background or the selected
 * curve. doSave returns the built background as the result. onDestroy detaches every listener and
 * puts the singletons back in their default state for the next editor.
 */
package ru.prinoto.stickman.editor2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.ZipUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.UndoRedoManager;
import ru.prinoto.stickman.editor2.events.EditorStateUpdated;
import ru.prinoto.stickman.editor2.events.ModelUpdated;
import ru.prinoto.stickman.editor2.events.PaletteEvent;
import ru.prinoto.stickman.editor2.events.UndoEvent;
import ru.prinoto.stickman.editor2.events.WriteUndoEvent;
import ru.prinoto.stickman.editor2.fingerpaint.SVGHelper;
import ru.prinoto.stickman.editor2.holocolorpicker.PaletteFragment;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.editor2.tools.BaseTool;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.vector.Bg2;
import ru.prinoto.stickman.editor2.vector.CommandStack;
import ru.prinoto.stickman.editor2.vector.CommandsManager;
import ru.prinoto.stickman.editor2.vector.ManagerTools;
import ru.prinoto.stickman.editor2.vector.State;
import ru.prinoto.stickman.editor2.widget2.MainTools;
import ru.prinoto.stickman.editor2.widget2.SideColorTools;
import ru.prinoto.stickman.editor2.widget2.SideShapeTools;

/**
 * Vector background editor.
 * Input: the extras of State.init (draw_bg, edit_bg_path, edit_bg_name, temp_dir).
 * Output params for a background:
 *  - path
 *  - name
 */
public class VectorEditor extends BaseActivity {

    private DrawingSurface mSurface;
    private MainTools mMainTools;
    private SideShapeTools mSideShapeTools;
    private View mPaletteContainer;
    private PaletteFragment mPaletteFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrProps.initialize(this);
        CommandsManager.sInstance.init();
        // Unlike the crop screen, the editor's commands are clipped when drawn.
        CommandsManager.sInstance.mNoClip = false;
        State.sInstance.init(getIntent());

        setContentView(R.layout.vector_editor);

        mSurface = (DrawingSurface) findViewById(R.id.surface);
        mSurface.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mMainTools = (MainTools) findViewById(R.id.main_tools);
        mMainTools.mEditor = this;
        mSideShapeTools = (SideShapeTools) findViewById(R.id.side_shape_tools);
        mPaletteContainer = findViewById(R.id.color_frag);

        mPaletteFragment = new PaletteFragment();
        // The palette is added as a child fragment; its colour changes come back through
        // mReceiver.
        getFragmentManager().beginTransaction().add(R.id.color_frag, mPaletteFragment).commit();

        // A broken background zip ends the screen before EventBus and the receiver are registered;
        // onDestroy allows for this by checking isRegistered.
        try {
            State.sInstance.setBackground(loadBackground());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.save_error), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The loaded background becomes the bottom of the history, so undo cannot go back past it.
        UndoRedoManager.sInstance.clear();

        // the tools are shared: start from a clean selector and a free Bezier tool
        ToolsManager.setTool(ToolsManager.TOOL.SELECTOR).clear();
        BezierTool bezier = (BezierTool) ToolsManager.getTool(ToolsManager.TOOL.BEZIER);
        bezier.clear();
        bezier.mAllowCatchingCurves = true;
        bezier.mAllowMoving = true;
        bezier.mAllowClosing = true;
        bezier.mSingleCurveMode = false;
        // Both tools report selections to the same listener, which refreshes the colour widgets
        // for the newly selected curve.
        ToolsManager.getTool(ToolsManager.TOOL.SELECTOR).mListener = mSelectionListener;
        bezier.mListener = mSelectionListener;

        // the drawer caches the commands in bitmaps: draw them anew on every touch
        mSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CommandsManager.sInstance.redraw();
                return false;
            }
        });
        mSurface.mOnTouchListener = new DrawingSurface.OnTouch() {
            @Override
            public void onUp() {
                // Each finished touch causes a full redraw and a widget refresh through
                // onModelUpdated.
                EventBus.getDefault().post(new ModelUpdated(true));
            }
        };

        EventBus.getDefault().register(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(State.ACTION_BG_COLOR);
        filter.addAction(PaletteFragment.ACTION_COLOR_CHANGED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        updateWidgets();

        Analytics.screenView("vectoreditor");
    }

    /**
     * Returns an empty background when there is no path or the zip has no bg.svg. Otherwise the
     * SVG is read as UTF-8 into commands plus the background fill. Read or parse errors are thrown
     * to onCreate.
     */
    private Bg2 loadBackground() throws Exception {
        Bg2 bg = Bg2.empty();
        String path = State.sInstance.mBgPath;
        if (!TextUtils.isEmpty(path) && ZipUtils.hasFile(path, "bg.svg")) {
            ByteArrayOutputStream svg = ZipUtils.fetchFileAsByteArray(path, "bg.svg");
            Pair<CommandStack, SVGHelper.Properties> read = SVGHelper.readVectorCommandsFromString(svg.toString("UTF-8"));
            bg.mCommands = read.first;
            bg.mFillColor = read.second.bgFill;
        }
        return bg;
    }

    /**
     * Redraws first so the saved background matches what is on screen. On an IOException the
     * editor stays open with a toast, and no result is set.
     */
    public void doSave() {
        try {
            CommandsManager.sInstance.redraw();
            Intent data = ManagerTools.doCreateBg(CommandsManager.sInstance);
            setResult(RESULT_OK, data);
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.save_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateWidgets() {
        mMainTools.updateWidgets();
        mSideShapeTools.updateWidgets();
        // The shape tools work only while a Bezier command is selected, and the palette is shown
        // or hidden together with the side colour tools.
        mSideShapeTools.setEnabled(ToolsManager.selectedBC() != null);
        mPaletteContainer.setVisibility(mSideShapeTools.mSideColorTools.getVisibility());
    }

    private BaseTool.OnSelectionChanged mSelectionListener = new BaseTool.OnSelectionChanged() {
        @Override
        public void onSelected(BaseCommand command) {
            mSideShapeTools.mSideColorTools.updateWidgets();
        }
    };

    /**
     * fullInvalidate rebuilds the cached command bitmaps; false only repaints the surface, as
     * after a colour change to one curve.
     */
    @Subscribe
    public void onModelUpdated(ModelUpdated event) {
        if (event.fullInvalidate) {
            CommandsManager.sInstance.redraw();
        }
        mSurface.invalidate();
        updateWidgets();
    }

    @Subscribe
    public void onUndo(UndoEvent event) {
        mMainTools.updateWidgets();
    }

    @Subscribe
    public void onWriteUndo(WriteUndoEvent event) {
        // Saves the current command state as an undo step.
        CommandsManager.sInstance.commitToUndoManager();
    }

    @Subscribe
    public void onEditorStateUpdated(EditorStateUpdated event) {
        mMainTools.updateWidgets();
    }

    @Subscribe
    public void onPalette(PaletteEvent event) {
        mPaletteFragment.setCurrentColor(event.color);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A background colour from the picker replaces the fill, white when the extra is
            // missing, and needs a full redraw. A palette colour goes to the fill or the stroke of
            // the selected curve, depending on the side colour tools' mode, and is ignored when
            // nothing is selected.
            if (State.ACTION_BG_COLOR.equals(intent.getAction())) {
                State.sInstance.mBackground.mFillColor = intent.getIntExtra(PickerFragment.EXTRA_COLOR, Color.WHITE);
                EventBus.getDefault().post(new ModelUpdated(true));
            } else if (PaletteFragment.ACTION_COLOR_CHANGED.equals(intent.getAction())) {
                BezierCommand selected = ToolsManager.selectedBC();
                if (selected != null) {
                    int color = intent.getIntExtra(PaletteFragment.EXTRA_COLOR_CHANGED, Color.RED);
                    if (mSideShapeTools.mSideColorTools.getMode() == SideColorTools.MODE.FILL) {
                        selected.mCurve.setFillColor(color, true);
                    } else {
                        selected.mCurve.setStrokeColor(color, true);
                    }
                    EventBus.getDefault().post(new ModelUpdated(false));
                }
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // intentionally saves no state
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

        // the editor's singletons outlive it: leave them clean for the next editor
        ToolsManager.getTool(ToolsManager.TOOL.SELECTOR).mListener = null;
        ToolsManager.getTool(ToolsManager.TOOL.BEZIER).mListener = null;
        ToolsManager.getCurrentTool().clear();
        // The next editor starts with the selector, an empty undo history and no background.
        ToolsManager.setTool(ToolsManager.TOOL.SELECTOR);
        UndoRedoManager.sInstance.clear();
        State.sInstance.setBackground(null);
        super.onDestroy();
    }
}
