package ru.prinoto.stickman.units;

import java.util.Stack;

public class UndoManager {
	/**
	 * Holds clones of a single frame's states. The top element's id must match the current frame
	 * for undo to apply.
	 */
	private Stack<Frame> mUndoFrames = new Stack<Frame>();
	private Frame mDeletedFrame;
	private int mDeletedFrameIndex = -1;
	private Scene mScene;
	private Callback mCallback;

	UndoManager(Scene scene) {
		mScene = scene;
	}

	void cleanUndo() {
		mUndoFrames.clear();
	}

	public boolean isUndoAvailable() {
		boolean undoFrames = mUndoFrames.size() != 0
				&& mScene.currentFrame().getId() == mUndoFrames.lastElement()
						.getId();
		return undoFrames || mDeletedFrame != null;
	}

	public void addUndoDeleteFrame(Frame df, int index) {
		// Only one deleted frame is kept. Recording it drops the per-frame states, and it is
		// restored ahead of them.
		cleanUndo();
		mDeletedFrame = df;
		mDeletedFrameIndex = index;

		if (mCallback != null) {
			mCallback.onFrameAdded();
		}
	}

	public void addUndoFrame(Frame uf) {
		// Any new edit makes a pending frame deletion no longer undoable.
		mDeletedFrame = null;
		// If the frame has changed, drop the undos of the previous frame
		if (!(mUndoFrames.size() == 0 || uf.getId() == mUndoFrames.lastElement()
				.getId())) {
			cleanUndo();
		}

		mUndoFrames.push(uf.clone());

		if (mCallback != null) {
			mCallback.onFrameAdded();
		}
	}

	public boolean undo() {

		// reports success unless the stored undos belong to another frame
		boolean done = true;

		// Restores the deleted frame at its old index and makes it current.
		if (mDeletedFrame != null) { // frame deletion was undone
			mScene.insertFrame(mDeletedFrame, mDeletedFrameIndex);
			mScene.setCurrentFrame(mDeletedFrame);
			mDeletedFrame = null;
			if (mCallback != null) {
				mCallback.onClean();
			}
		} else if (mUndoFrames.size() != 0) {

			if (mScene.currentFrame().getId() == mUndoFrames.lastElement()
					.getId()) {
				mScene.currentFrame().readUndoStateFrom(mUndoFrames.pop());
				// onClean fires only once the last stored state has been popped.
				if (mUndoFrames.size() == 0 && mCallback != null) {
					mCallback.onClean();
				}
			} else {
				// The stored states belong to another frame, so they are discarded and undo
				// reports failure.
				cleanUndo();
				return false;
			}
		}

		// Also true when there was nothing to undo.
		return done;
	}

	public void setCallback(Callback cb) {
		mCallback = cb;
	}

	/**
	 * An optional callback interface to notify
	 * the editor when an undo operation becomes available
	 * or unavailable.
	 */
	public interface Callback {
		void onFrameAdded();

		void onClean();
	}
}
