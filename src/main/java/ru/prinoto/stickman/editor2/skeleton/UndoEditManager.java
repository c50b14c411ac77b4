/*
 * Keeps a last-in-first-out list of cloned EditUnit states for undo. writeUndo stores a clone of
 * the given unit and tells the callback a state was added. undo copies the newest state back into
 * the live unit and tells the callback once the list is empty.
 */
package ru.prinoto.stickman.editor2.skeleton;

import java.util.LinkedList;

public class UndoEditManager {

    private static final int MAX_SIZE = 10;
    private LinkedList<EditUnit> mUndoFrames = new LinkedList<EditUnit>();


    void cleanUndo() {
        mUndoFrames.clear();
    }

    public boolean isUndoAvailable() {
        return mUndoFrames.size() != 0;
    }

    /**
     * A failed clone is rethrown unchecked, so nothing is stored and the callback is not told.
     */
    public void writeUndo(EditUnit uf) {
        EditUnit clone;
        try {
            clone = uf.clone();
            mUndoFrames.add(clone);
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        if (mCallback != null) {
            mCallback.onStateAdded();
        }
    }

    public void undo(EditUnit opUnit) {
        if (mUndoFrames.size() == 0)
            return;
        EditUnit state = mUndoFrames.removeLast();
        opUnit.set(state);
        opUnit.updateAssets();
        if (mUndoFrames.size() == 0 && mCallback != null) {
            mCallback.onClean();
        }
        // Reset after the restore, so the restored state starts with no active edge.
        opUnit.mActiveEdge = null;
    }

    private Callback mCallback;

    public void setCallback(Callback cb) {
        this.mCallback = cb;
    }



    public interface Callback {
        void onClean();
        void onStateAdded();
    }
}
