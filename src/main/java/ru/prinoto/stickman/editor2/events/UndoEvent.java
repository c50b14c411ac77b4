/*
 * Event carrying the number of undo snapshots left after a change.
 */
package ru.prinoto.stickman.editor2.events;

public class UndoEvent {
    public int snapshotsNum;

    public UndoEvent(int s) {
        snapshotsNum = s;
    }
}
