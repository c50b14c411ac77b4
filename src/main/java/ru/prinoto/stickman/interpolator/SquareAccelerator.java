/*
 * Fills the amounts as b1*q^i for i from 1, with b1 = mSum/(4*number) and q derived from b1 and
 * mSum/(number/2), using integer halving.
 */
package ru.prinoto.stickman.interpolator;

import android.util.Log;

public class SquareAccelerator extends Accelerator {

	SquareAccelerator(int number, float sum) {
		mValues = new float[number];
		mSum = sum;
		
		calculate();
		checkSum();
	}
	
	private void calculate() {
		int number = mValues.length;
		float b1 = mSum / (4*number);
		float bn1 = mSum / (number/2);
		Log.d("!>>>>", b1+" "+bn1);
		float q = (mSum - b1) / (mSum - bn1);
		for (int i=1; i<mValues.length+1; ++i) {
			mValues[i-1] = (float)((b1 * Math.pow((double)q, i)));
		}
		
		Log.d("!!!", toString());
	}

}
