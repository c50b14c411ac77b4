/*
 * Single shared entry point for editing and drawing the command stack held by State.sInstance.
 * Every stack access goes through stack(), which asks the state again on each call, so switching
 * the state's background, bone or plain stack redirects all operations. It owns the CommandDrawer
 * and forwards drawing to it, reorders, copies, deletes and hit-tests commands, computes a
 * combined bounding box, and snapshots or restores the stack through UndoRedoManager. init must be
 * called before drawing, size queries or bounding boxes, because they read the drawer's bitmaps.
 */
package ru.prinoto.stickman.editor2.vector;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.UndoRedoManager;
import ru.prinoto.stickman.editor2.tools.ToolsManager;

/**
 * A centralized access point for the commands of the current state's stack.
 */
public class CommandsManager {

    public static final CommandsManager sInstance = new CommandsManager();
    
    /**
     * Kept for callers through the getter and setter; nothing in this class applies it to drawing.
     */
    private float mScale = 1.0f;
    
    /** draw no clip mode */
    public boolean mNoClip = false;

    public CommandDrawer mCommandDrawer;

    private CommandsManager() {
        mCommandDrawer = new CommandDrawer();
    }

    /**
     * Resolved on every call, so the result follows whichever stack State currently selects, and
     * throws IllegalStateException when State has none.
     */
    public CommandStack stack() {
        return getState().getStack();
    }

    public State getState() {
        return State.sInstance;
    }

    public void init() {
        mCommandDrawer.initialiseNewBitmaps();
    }

    /**
     * Width and height of the primary bitmap, which is screen-sized after init.
     */
    public int[] getCanvasSize() {
        return new int[] {mCommandDrawer.mPrimaryBitmap.getWidth(), mCommandDrawer.mPrimaryBitmap.getHeight()};
    }

    public synchronized BaseCommand getCommand(int index) {
        // An index past the end gives null instead of throwing; a negative index still reaches
        // LinkedList.get and throws.
        return index >= stack().size() ? null : stack().get(index);
    }

    public synchronized boolean commitCommand(BaseCommand command) {
        return stack().add(command);
    }

    /**
     * Returns the position of the first command with the given id, or -1 when none matches.
     */
    public int findCommandIndexById(int id) {
        for (BaseCommand comm : stack()) {
            if (comm.id == id) {
                return stack().indexOf(comm);
            }
        }

        return -1;
    }

    public void drawCommandsOnly(Canvas targetCanvas) {
        mCommandDrawer.drawCommandsOnly(this, targetCanvas);
    }

    public void draw(Canvas targetCanvas) {
        mCommandDrawer.draw(this, targetCanvas);
    }

    /**
     * True as soon as any command reports opacity; an empty stack gives false.
     */
    boolean hasOpacity() {
        for (BaseCommand bc : stack()) {
            if (bc.hasOpacity()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks from the top of the stack down, collecting each command whose exact shape contains the
     * point, except the excluded one; the first candidate is therefore the topmost hit, and null
     * means no hit.
     */
    public BaseCommand findCommandInPoint(PointF point, BaseCommand exclude) {
        LinkedList<BaseCommand> candidates = new LinkedList<BaseCommand>();
        BaseCommand command = null;

        Iterator<BaseCommand> descIter = stack().descendingIterator();
        if (descIter.hasNext()) {

            int ind = 0;

            while (descIter.hasNext()) {

                BaseCommand comm = descIter.next();
                if (comm.containsExact(point) && comm != exclude) {
                    candidates.add(comm);
                }

                ind++;
            }

            if (candidates.size() != 0) {
                command = candidates.getFirst();
            }
        }

        return command;
    }

    /**
     * Ends the initial drawing mode of a bezier command still being drawn, drops trivial commands,
     * then wipes the drawing layers.
     */
    public void preToolChange() {
        if ((ToolsManager.getCurrentTool().getType() == ToolsManager.TOOL.BEZIER)
                && (ToolsManager.getCurrentTool().mCommand != null)) {
            ToolsManager.getCurrentTool().mCommand.mInitialDrawingMode = false;
        }

        deleteTrivialCommands();

        redraw();
    }

    public void deleteTrivialCommands() {
        // Removal goes through the iterator so the walk over the list is not broken by it.
        final Iterator<BaseCommand> iter = stack().iterator();
        while (iter.hasNext()) {
            BaseCommand command = iter.next();
            if (command.isTrivial()) {
                iter.remove();
            }
        }
    }
    
    public void redraw() {
        mCommandDrawer.resetBitmaps();
    }
    
    /**
     * The undo snapshot is taken before removal, so undo brings the command back; a null command
     * changes nothing and records no snapshot.
     */
    public void deleteCommand(BaseCommand command) {
        if (command != null) {
        	commitToUndoManager();
            stack().remove(command);
        }
    }
    
    /**
     * Compares the command's index with the last index, the top of the drawing order; null gives
     * false.
     */
    public boolean canGoUp(BaseCommand command) {
        if (command != null) {
            int currIndex = stack().indexOf(command);
            if (currIndex != stack().size() - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the command's index with 0, the bottom of the drawing order; null gives false.
     */
    public boolean canGoDown(BaseCommand command) {
        if (command != null) {
            int currIndex = stack().indexOf(command);
            if (currIndex != 0) {
                return true;
            }
        }
        return false;
    }

    
    /**
     * Swaps with the entry one below, so the command is painted earlier and ends under its former
     * neighbour; e.g. index 3 moves to 2.
     */
    public boolean goDown(BaseCommand command) {
    	if (command != null && canGoDown(command)) {
            int currIndex = stack().indexOf(command);
            Collections.swap(stack(), currIndex, currIndex - 1);
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    /**
     * Swaps with the entry one above, so the command is painted later and ends over its former
     * neighbour; e.g. index 3 moves to 4.
     */
    public boolean goUp(BaseCommand command) {
    	if (command != null && canGoUp(command)) {
            int currIndex = stack().indexOf(command);
            Collections.swap(stack(), currIndex, currIndex + 1);
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    /**
     * Duplicates the command under a fresh id, shifts its curve by 30 in x and y so it sits
     * visibly apart from the source, and appends it on top of the stack.
     */
    public BezierCommand copyCurrent(BezierCommand src) {
        if (src == null) {
            return null;
        }
        else {
            BezierCommand command = src.copy();
            command.genNewId();
            command.mCurve.shiftBy(30, 30);
            commitCommand(command);
            return command;
        }
    }
    
    /**
     * Returns the joined bounding box of all non-trivial commands, clipped to the canvas,
     * or null if it starts beyond the canvas
     * @return
     */
    public RectF calculateJoinedBB() {
        // Bounds start inverted so the first non-trivial command sets them; every non-trivial
        // command is cast to BezierCommand.
        float top = Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        float left = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;

        for (BaseCommand bc: stack()) {
        	if (bc.isTrivial()) {
        		continue;
        	}
        	
            BezierCommand bezC = (BezierCommand) bc;
            RectF bb = bezC.mCurve.getBoundingBox().update();
            if (bb.top < top) {
                top = bb.top;
            }
            if (bb.bottom > bottom) {
                bottom = bb.bottom;
            }
            if (bb.left < left) {
                left = bb.left;
            }
            if (bb.right > right) {
                right = bb.right;
            }

        }

        RectF result;
        int bmWidth = mCommandDrawer.mPrimaryBitmap.getWidth();
        int bmHeight = mCommandDrawer.mPrimaryBitmap.getHeight();

        // With no non-trivial command, left stays at Float.MAX_VALUE and the result is null;
        // otherwise the box is clamped, e.g. left -10 and right 1200 on a 1080-wide canvas become
        // 0 and 1080.
        if ((left >= bmWidth) || (top >= bmHeight)) {
            result = null;
        }
        else {
            if (right > bmWidth) right = bmWidth;
            if (bottom > bmHeight) bottom = bmHeight;
            if (left < 0) left = 0;
            if (top < 0) top = 0;
            
            result = new RectF(left, top, right, bottom);
        }

        return result;
    }

    public void setScaleFactor(float scale) {
        mScale = scale;
    }
    
    public float getScaleFactor() {
        return mScale;
    }

    /**
     * Empties the stack and also discards all undo history.
     */
    public void clear() {
        stack().clear();
        UndoRedoManager.sInstance.clear();
    }

    public void commitToUndoManager() {
        UndoRedoManager.sInstance.commit(stack());
    }
    
    /**
     * Refills the same stack object that State holds with the previous snapshot, rather than
     * swapping in a new list; with no snapshots nothing changes.
     */
    public void undo() {
        if (UndoRedoManager.sInstance.hasSnapshots()) {
            stack().clear();
            stack().addAll(UndoRedoManager.sInstance.undo());
        }
    }

    public void setNewStack(CommandStack newStack) {
        // clear also wipes undo history, so the new stack starts with none; entries are added by
        // reference, not copied.
        clear();
        stack().addAll(newStack);
    }
}
