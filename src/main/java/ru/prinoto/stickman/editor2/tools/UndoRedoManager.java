/*
 * A stack of saved states: commit pushes onto the end and undo pops the most recent one, while two
 * counters move down with each undo.
 */
package ru.prinoto.stickman.editor2.tools;

import java.util.LinkedList;

public class UndoRedoManager<T> {
	private static final int MAX_COMMANDS = 128;
	
	private int mCommandCounter = 1;
	public int mCommandIndex = 1;
    private LinkedList<T> mStates = new LinkedList<T>();

	public boolean hasCommands() {
		return mStates.size() != 0;
	}

	
	public synchronized boolean hasNextCommand() {
		// Both counters start at 1 and commit does not change them.
		return mCommandIndex < mCommandCounter;
	}
	
	/**
	 * Returns null on an empty stack and leaves the counters unchanged.
	 */
	public synchronized T undo() {
        T shape = null;

        if (mStates.size() == 0) {
            shape = null; // do nothing
        } else {
            shape = mStates.removeLast();
            mCommandCounter--; 
			mCommandIndex--;
        }
        return shape;
	}
	
	public synchronized void redo() {
	}
	
	public void commit(T shape) {
        // States are appended at the end, which is the end undo removes from, so the last
        // committed state is undone first.
        mStates.add(shape);
	}
}
