/*
 * Holds a picture's transform as a uniform scale, a rotation in degrees and an x/y translation,
 * with 1 and zeros as the neutral state. It can be saved to and read from a four-number text line,
 * turned into an Android Matrix, and interpolated frame by frame between two states by tween.
 */
package ru.prinoto.stickman.background;

import android.graphics.Matrix;

import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import ru.prinoto.stickman.interpolator.Easing;

public class PictureMove implements Cloneable {
		
		public float rotate;
		public float scale;
		public float[] translate = new float[2];
		
		public PictureMove() {
			reset();
			reset();
		}
		
		public void reset() {
			rotate = 0;
			translate[0] = 0;
			translate[1] = 0;
			scale = 1f;
		}
		
		public String toString() {
			return "r: " + rotate + " t: " + translate[0] + " " + translate[1] + " s:" + scale;
		}
		
		/**
		 * Fields go in the order scale, rotate, x, y, which deserialize expects; toString uses
		 * another order and can't be read back.
		 */
		public String serialize() {
			return scale + " " + rotate + " " + translate[0] + " " + translate[1];
		}
		
		/**
		 * All four tokens are parsed into locals first, so a short or non-numeric string throws
		 * before any field changes; tokens after the fourth are ignored.
		 */
		public void deserialize(String str) {
			float sc, rot, trx, try_;
			try {
				Scanner sc1 = new Scanner(str);
				sc = Float.parseFloat(sc1.next());
				rot = Float.parseFloat(sc1.next());
				trx = Float.parseFloat(sc1.next());
				try_ = Float.parseFloat(sc1.next());
			}
			catch (Exception e) {
				e.printStackTrace();
				// on error don't do anything, just leave the previous values
				return;
			}
			scale = sc;
			rotate = rot;
			translate[0] = trx;
			translate[1] = try_;
		}
		
		public void set(PictureMove move) {
			reset();
			this.rotate = move.rotate;
			this.translate[0] = move.translate[0];
			this.translate[1] = move.translate[1];
			this.scale = move.scale;
		}
		
		/**
		 * Scale and rotation act around the origin and translation comes last, so scale 2, rotate
		 * 90, translate (10, 0) maps (1, 0) to (2, 0), then (0, 2), then (10, 2).
		 */
		public void setMoveToMatrix(Matrix matrix) {
			matrix.reset();
			matrix.setScale(scale, scale);
			matrix.postRotate(rotate);
			matrix.postTranslate(translate[0], translate[1]);
		}
		
		/**
		 * create new PictureMove with the same fields
		 */
		public PictureMove clone() throws CloneNotSupportedException {
			super.clone();
			PictureMove r = new PictureMove();
			r.set(this);
			return r;
		}
		
		/**
		 * check if all fields have the same values
		 */
		public boolean equals(Object m) {
			PictureMove move = (PictureMove) m;
			return move.scale == this.scale && 
					move.rotate == this.rotate &&
					move.translate[0] == this.translate[0] &&
					move.translate[1] == this.translate[1];
		}
		
		/**
		 * Identity within 0.01 per value, so scale 1.005 with rotate 0.004 still counts.
		 */
		public boolean isZero() {
			return Math.abs(scale - 1) < 0.01f && 
					Math.abs(translate[0]) < 0.01f &&
					Math.abs(translate[1]) < 0.01f &&
					Math.abs(rotate) < 0.01f;
					
		}
		
		/**
		 * Each Easing array must hold at least timespan + 1 values; the list gets timespan + 1
		 * moves, each with its own translate array.
		 */
		public static List<PictureMove> tween(PictureMove fromMove, PictureMove toMove, int timespan) {
			LinkedList<PictureMove> moves = new LinkedList<PictureMove>();
			float[] scales = Easing.make("no", fromMove.scale, toMove.scale, timespan);
			float[] rotates = Easing.make("no", fromMove.rotate, toMove.rotate, timespan);
			float[] trxs = Easing.make("no", fromMove.translate[0], toMove.translate[0], timespan);
			float[] trys = Easing.make("no", fromMove.translate[1], toMove.translate[1], timespan);
			// add each element to list
			for(int i = 0; i<timespan+1; i++) {
				PictureMove newMove = new PictureMove();
				newMove.scale = scales[i];
				newMove.rotate = rotates[i];
				newMove.translate = new float[]{trxs[i], trys[i]};
				moves.add(newMove);
			}
			return moves;
		}
	};
