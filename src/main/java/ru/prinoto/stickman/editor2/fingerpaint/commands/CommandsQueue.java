/*
 * Holds a drawing's commands in order and applies each move, rotation or scale to every command.
 * undo drops the newest command, and clone copies each command through copy.
 */
package ru.prinoto.stickman.editor2.fingerpaint.commands;

import android.graphics.RectF;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * All commands make an effect in the viewport
 */
public class CommandsQueue implements Cloneable {

	public LinkedList<ICommand> mList = new LinkedList<>();

	public void eraseCommands() {
		mList.clear();
	}
	
	public RectF getCommandsBB(boolean ignoreEraserCommands) {
		// A union into an empty rectangle takes the first non-empty box as it is. An empty queue,
		// or one with only skipped or empty boxes, therefore returns an all-zero rectangle.
		RectF combined = new RectF();
		for (ICommand bc : mList) {
			if (ignoreEraserCommands && bc instanceof EraseCommand) {
				continue;
			}
			RectF bb = bc.boundingBox();
			if (bb != null) {
				combined.union(bc.boundingBox());
			}
		}
		return combined;
	}
	
	public int size() {
		return mList.size();
	}
	
	public void add(ICommand ic) {
		mList.add(ic);
	}
	
	public void moveCommands(float dx, float dy) {
		Iterator<ICommand> it = mList.iterator();
		while (it.hasNext()) {
			ICommand c = it.next();
			c.offset(dx, dy);
		}
	}
	
	public void rotateCommands(float da, float[] pivot) {
		Iterator<ICommand> it = mList.iterator();
		while (it.hasNext()) {
			ICommand c = it.next();
			c.rotate(da, pivot);
		}
	}

	public void scaleCommands(float sa, float[] pivot) {
		Iterator<ICommand> it = mList.iterator();
		while (it.hasNext()) {
			ICommand c = it.next();
			c.scale(sa, pivot);
		}
	}

	/**
	 * Returns false only when there was nothing to remove.
	 */
	public boolean undo() {
		if (mList.isEmpty()) {
			return false;
		} else {
			mList.pollLast();
			return true;
		}
	}
	
	@Override
	public CommandsQueue clone() {
		CommandsQueue clone = new CommandsQueue();
		// copy is called on each command, so the clone holds new command objects rather than the
		// same ones.
		for (int i = 0; i < mList.size(); i++) {
			ICommand commClone = mList.get(i);
			clone.mList.add(commClone.copy());
		}
		return clone;
	}
	
}
