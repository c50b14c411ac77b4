package ru.prinoto.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.PointF;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.UndoRedoManager;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

/**
 * A touch tool of the vector editor: it holds the edited command, handles the touches
 * and draws the shape and its controls.
 */
public abstract class BaseTool {

    public BezierCommand mCommand;

    protected float mLastX = Float.MIN_VALUE;
    protected float mLastY = Float.MIN_VALUE;
    protected double mLastAngle = -Double.MIN_VALUE;

    public OnSelectionChanged mListener;

    public boolean mDrawShape = true;
    public boolean mDrawControls = true;

    public interface OnSelectionChanged {
        void onSelected(BaseCommand command);
    }

    /** @return false if the touch is not the tool's (the surface moves the canvas then) */
    public abstract boolean handleDown(PointF coordinate);

    public abstract boolean handleMove(PointF coordinate);

    public abstract boolean handleUp(PointF coordinate);

    public void onDoubleTap(PointF coordinate) {
    }

    public abstract void draw(Canvas canvas);

    public abstract ToolsManager.TOOL getType();

    public abstract void resetInternalState();

    /** finishes the edited command */
    public boolean commit() {
        if (mCommand == null) {
            return false;
        }
        mCommand.mInitialDrawingMode = false;
        clear();
        return true;
    }

    /** restores the last snapshot of the stack */
    public boolean undo() {
        if (!UndoRedoManager.sInstance.hasSnapshots()) {
            return false;
        }
        CommandsManager.sInstance.undo();
        clear();
        return true;
    }

    public void startEditCommand(BaseCommand command) {
        if (command instanceof BezierCommand) {
            mCommand = (BezierCommand) command;
        }
    }

    public void stopEditCommand() {
        mCommand = null;
    }

    /** forgets the command just drawn and the last touch, ready for the next shape */
    public void resetState() {
        mCommand = null;
        mLastX = Float.MIN_VALUE;
        mLastY = Float.MIN_VALUE;
        mLastAngle = -Double.MIN_VALUE;
        resetInternalState();
    }

    public void clear() {
        stopEditCommand();
        resetState();
    }

    public BaseCommand createNewCommand() {
        return null;
    }

    public void commitNewCommand() {
        if (mCommand != null) {
            CommandsManager.sInstance.commitCommand(mCommand);
        }
    }

    /** stores a snapshot of the stack before a change */
    protected void commitUndo() {
        CommandsManager.sInstance.commitToUndoManager();
    }
}
