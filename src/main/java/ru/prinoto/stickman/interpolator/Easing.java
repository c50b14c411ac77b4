/*
 * Produces eased value sequences: make uses cubic in-out for CUBIC_IN_OUT and the linear form for
 * any other type, including CUBIC_IN and CUBIC_OUT.
 */
package ru.prinoto.stickman.interpolator;

public class Easing {
	
	public static final String NO = "no";
	public static final String CUBIC_IN_OUT = "cubic_in_out";
	public static final String CUBIC_IN = "cubic_in";
	public static final String CUBIC_OUT = "cubic_out";

	/**
	 * Generate the values of the easing function.
	 */
	public static float[] make(String type, float first, float last, int duration) {
		if (CUBIC_IN_OUT.equals(type)) {
			return Easing.cubicInOut(first, last, duration);
		} else {
			return Easing.no(first, last, duration);
		}
		
	}
	
	/**
	 * Returns duration + 1 values in steps of (last - first) / (duration + 1): 0 to 10 over 4
	 * gives 0, 2, 4, 6, 8.
	 */
	private static float[] no(float first, float last, int duration) {
		float[] vals = new float[duration+1];
		float quant = (last-first) / (duration+1);
		for (int t=0; t<duration+1; ++t) {
			vals[t] = t*quant + first;
		}
		return vals;
	}
	
	/**
	 * Returns duration values and needs duration of at least 1. tt runs from 0 toward 2; the first
	 * half rises as tt³ and the second half mirrors it.
	 */
	private static float[] cubicInOut(float first, float last, int duration) {
		float[] vals = new float[duration];
		vals[0] = first;
		vals[duration-1] = last;
		float diff = last-first;
		for (int t=0; t<duration; t++) {
			float tt = t / (duration/2f);
			float val;
			if (tt < 1) {
				val = diff/2 * tt * tt * tt + first;
			} else {
				tt -= 2;
				val = diff/2 * (tt*tt*tt + 2f) + first;
			}
			vals[t] = val;
		}
		return vals;
	}
}
