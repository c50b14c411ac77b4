/*
 * One drawable step of a drawing, which can be moved, rotated, scaled, copied and drawn.
 */
package ru.prinoto.stickman.editor2.fingerpaint.commands;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;

public interface ICommand extends Cloneable {

	/**
	 * Interface fields are implicitly public static final, so every implementation shares this one
	 * scratch matrix.
	 */
	static Matrix mOpsMatrix = new Matrix();

	RectF boundingBox();

	void draw(Canvas canvas, int[] offset);

	void offset(float dx, float dy);

	FingerPaint.DRAW_MODE mode();

	void rotate(float da, float[] pivot);

	ICommand copy();

	void scale(float sa, float[] pivot);
}
