/*
 * Side toolbar for the vector editor: tool buttons pick the current drawing tool, and further
 * buttons undo, save and open a background-colour picker. Tool state lives in the static
 * ToolsManager and undo history in CommandsManager and UndoRedoManager, so this view only reflects
 * and changes that shared state. Every click posts a ModelUpdated event on the default EventBus.
 * updateWidgets re-reads the shared state to set the undo button's enabled state, the lit tool and
 * the background button's visibility. mEditor must be set by the owner before the ready button is
 * tapped.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.lansatro.fingerpaint.R;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.VectorEditor;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.UndoRedoManager;
import ru.prinoto.stickman.editor2.events.ModelUpdated;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.vector.CommandsManager;
import ru.prinoto.stickman.editor2.vector.State;

public class MainTools extends FrameLayout implements View.OnClickListener {

    private ImageButton mSelector;
    private ImageButton mOval;
    private ImageButton mRectangle;
    private ImageButton mFreeHand;
    private ImageButton mBg;
    private ImageButton mUndo;
    private ImageButton mReady;
    /**
     * Holds every button so one loop can register this view as their click listener.
     */
    private List<View> mToolBtns = new LinkedList<>();

    public VectorEditor mEditor;
    public State handler;

    private BezierCommand selected() {
        return ToolsManager.selectedBC();
    }

    public MainTools(Context context) {
        super(context);
        initView();
    }

    public MainTools(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.side_main, this);
        mReady = (ImageButton) findViewById(R.id.ready);
        mSelector = (ImageButton) findViewById(R.id.tool_sel);
        mFreeHand = (ImageButton) findViewById(R.id.tool_freehand);
        mOval = (ImageButton) findViewById(R.id.tool_oval);
        mRectangle = (ImageButton) findViewById(R.id.tool_rectangle);
        mUndo = (ImageButton) findViewById(R.id.tool_undo);
        mBg = (ImageButton) findViewById(R.id.tool_bg);

        mToolBtns.add(mSelector);
        mToolBtns.add(mOval);
        mToolBtns.add(mRectangle);
        mToolBtns.add(mFreeHand);
        mToolBtns.add(mUndo);
        mToolBtns.add(mBg);
        mToolBtns.add(mReady);

        for (View v : mToolBtns) {
            v.setOnClickListener(this);
        }
    }

    public void updateWidgets() {
        mUndo.setEnabled(UndoRedoManager.sInstance.hasSnapshots());
        // All four tool buttons are unlit first, then at most one is lit for the current tool; any
        // other tool leaves none lit.
        for (ImageButton ib : new ImageButton[]{mSelector, mOval, mRectangle, mFreeHand}) {
            switchButton(ib, false);
        }
        if (ToolsManager.is(ToolsManager.TOOL.SELECTOR)) {
            switchButton(mSelector, true);
        } else if (ToolsManager.is(ToolsManager.TOOL.OVAL)) {
            switchButton(mOval, true);
        } else if (ToolsManager.is(ToolsManager.TOOL.RECTANGLE)) {
            switchButton(mRectangle, true);
        } else if (ToolsManager.is(ToolsManager.TOOL.FREEHAND)) {
            switchButton(mFreeHand, true);
        }

        mBg.setVisibility(State.sInstance.mBgMode ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View button) {
        // Highlights are cleared on every click, including undo, save and background clicks, and
        // are not set again here; the chosen tool's button stays unlit until updateWidgets is
        // called.
        switchButton(mFreeHand, false);
        switchButton(mOval, false);
        switchButton(mSelector, false);
        switchButton(mRectangle, false);
        if (button.getId() == R.id.tool_sel) {
            ToolsManager.setTool(ToolsManager.TOOL.SELECTOR);
        } else if (button.getId() == R.id.tool_rectangle) {
            ToolsManager.setTool(ToolsManager.TOOL.RECTANGLE);
        } else if (button.getId() == R.id.tool_oval) {
            ToolsManager.setTool(ToolsManager.TOOL.OVAL);
        } else if (button.getId() == R.id.tool_freehand) {
            ToolsManager.setTool(ToolsManager.TOOL.FREEHAND);
        } else if (button.getId() == R.id.tool_undo) {
            undo();
        } else if (button.getId() == R.id.ready) {
            mEditor.doSave();
        } else if (button.getId() == R.id.tool_bg) {
            // Casts the context to Activity, so the toolbar must sit in an Activity context for
            // this button to work.
            PickerFragment.showPicker(((Activity)getContext()).getFragmentManager(), "bg_color", 0, true);
        }

        // Posted after every click, so an undo click sends two events: ModelUpdated(true) from
        // undo, then this one.
        EventBus.getDefault().post(new ModelUpdated(false));
    }

    private void undo() {
        // The selected command's id is kept across the undo and used to find it again, since its
        // index may change; if it still exists, editing resumes on it.
        if (selected() != null) {
            int commandId = selected().id;
            CommandsManager.sInstance.undo();
            int index = CommandsManager.sInstance.findCommandIndexById(commandId);
            if (index != -1) {
                ToolsManager.getCurrentTool().startEditCommand(CommandsManager.sInstance.getCommand(index));
            } else {
                // The command is gone after undo, so the tool drops its edit state.
                ToolsManager.getCurrentTool().clear();
            }
        } else {
            CommandsManager.sInstance.undo();
            ToolsManager.getCurrentTool().clear();
        }

        EventBus.getDefault().post(new ModelUpdated(true));
    }

    private void switchButton(ImageButton btn, boolean on) {
        // Level 0 marks a button as on and level 1 as off.
        btn.getDrawable().setLevel(on ? 0 : 1);
    }

    private void showBgButton() {
        mBg.setVisibility(VISIBLE);
    }
}
