/*
 * Base for accelerators that split mSum into per-step amounts in mValues. checkSum requires them
 * to add up within 0.1. getIntegralValue gives the running total: values 1, 3, 3, 1 give 4 at
 * index 1.
 */
package ru.prinoto.stickman.interpolator;

import com.google.inject.internal.Preconditions;

abstract class Accelerator {
	
	protected float mSum;
	protected float[] mValues;
	
	@Override
	public String toString() {
		String log = "Sum: "+mSum;
		for (int i=0; i<mValues.length; ++i) {
			log += " "+mValues[i];
		}
		return log+"\n\n";
	}

	protected void checkSum() {
		float sum = 0f;
		for (float v : mValues) {
			sum += v;
		}
		String log = sum+"   "+mSum;
		Preconditions.checkState(Math.abs(sum - mSum) < 0.1, log);
	}
	
	public float getIntegralValue(int which) {
		float sum = 0;
		for (int i=0; i<which; ++i) {
			sum += mValues[i];
		}
		return mValues[which]+sum;
	}
	
	public float getValue(int which) {
		return mValues[which];
	}
	
}
