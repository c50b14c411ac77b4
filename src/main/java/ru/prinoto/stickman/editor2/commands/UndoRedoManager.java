/*
 * Singleton that keeps copies of CommandStack snapshots in a bounded list. After each commit, undo
 * and clear it posts an UndoEvent with the remaining count, so listeners can update.
 */
package ru.prinoto.stickman.editor2.commands;

import android.util.Log;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.events.UndoEvent;
import ru.prinoto.stickman.editor2.vector.CommandStack;

public class UndoRedoManager {
    public static final UndoRedoManager sInstance = new UndoRedoManager();
    private static final String TAG = "UndoRedoManager";
    private static final int MAX_COMMANDS = 8;

    private LinkedList<CommandStack> mSnapshots = new LinkedList<CommandStack>();

    public boolean hasSnapshots() {
        return !mSnapshots.isEmpty();
    }

    public synchronized CommandStack undo() {
        // Returns null when the list is empty, as pollLast does, and the event is posted either
        // way.
        CommandStack snapshot = mSnapshots.pollLast();
        EventBus.getDefault().post(new UndoEvent(mSnapshots.size()));
        return snapshot;
    }

    public synchronized void redo() {

    }

    /**
     * Store immutable snapshot in the undo buffer
     * @param snapshot
     */
    public void commit(CommandStack snapshot) {
        // The check runs before adding, so the list peaks at nine: at size nine the oldest is
        // dropped and one is added.
        if (mSnapshots.size() > MAX_COMMANDS) {
            mSnapshots.pollFirst();
        }

        CommandStack cl = snapshot.copy();
        mSnapshots.add(cl);
        EventBus.getDefault().post(new UndoEvent(mSnapshots.size()));

        Log.d(TAG, "committed " + mSnapshots.size());
    }

    public void clear() {
        mSnapshots.clear();
        EventBus.getDefault().post(new UndoEvent(mSnapshots.size()));
    }

}
