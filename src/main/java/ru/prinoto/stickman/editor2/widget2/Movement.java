/*
 * Holds a 2D transform as uniform scale, rotation in degrees and translation, which can be copied,
 * saved as a four-number string and written into an Android Matrix.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.graphics.Matrix;

import java.util.Scanner;

/**
 * Поворот и смещение
 */
public class Movement implements Cloneable {
	
	public float rotate;
	public float[] translate = new float[2];
	public float scale;
	
	//центр поворота в системе координат точки вращения
	float[] center = new float[2];

    public Movement() {
        reset();
    }
	
	public void reset() {
		rotate = 0;
		translate[0] = 0;
		translate[1] = 0;
        scale = 1;
	}
	
	@Override
	public String toString() {
		return "r: " + rotate + " t: " + translate[0] + " " + translate[1] + " s:" + scale;
	}
	
	/**
	 * Order is scale, rotate, x, y, e.g. "1.5 90.0 10.0 -4.0"; deserialize reads the same order.
	 */
	public String serialize() {
		return scale + " " + rotate + " " + translate[0] + " " + translate[1];
	}
	
	public void deserialize(String src) {
		float  scale;
		float  rotate;
		float  x; 
		float  y;
		// Values are parsed into locals first, so a missing or bad token leaves every field
		// unchanged.
		try {
			Scanner sc = new Scanner(src);
			scale = Float.parseFloat(sc.next());
			rotate = Float.parseFloat(sc.next());
			x = Float.parseFloat(sc.next());
			y = Float.parseFloat(sc.next());
		} catch (Exception e) {
            e.printStackTrace();
            return;
        }
		
        this.scale = scale;
		this.rotate = rotate;
		this.translate[0] = x;
		this.translate[1] = y;
	}
	
	public void set(Movement other) {
		reset();
		rotate = other.rotate;
		translate[0] = other.translate[0];
		translate[1] = other.translate[1];
        scale = other.scale;
	}

    /**
     * Применить преобразования к заданной матрице.
     * ВАЖНО затирает заданную
     */
    public void applyToMatrix(Matrix matrix, float multiplier) {
        matrix.reset();
        // Scales by multiplier, then by scale, rotates about the origin and translates last; e.g.
        // multiplier 2 and scale 1.5 scale by 3 overall.
        matrix.setScale(multiplier, multiplier);
        matrix.postScale(scale, scale);
        matrix.postRotate(rotate);
        matrix.postTranslate(translate[0], translate[1]);
    }

    public void applyToMatrix(Matrix matrix) {
        matrix.reset();
        matrix.setScale(scale, scale);
        matrix.postRotate(rotate);
        matrix.postTranslate(translate[0], translate[1]);
    }

    @Override
    public Movement clone() throws CloneNotSupportedException {
        // The object from super.clone is discarded; the result is a new Movement filled by set,
        // which leaves center at zero.
        super.clone();
        Movement clone = new Movement();
        clone.set(this);
        return clone;
    }
}
