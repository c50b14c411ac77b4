/*
 * Splits mSum into equal amounts, e.g. 9 over 3 gives 3 each; its checkSum does nothing.
 */
package ru.prinoto.stickman.interpolator;

public class NoAccelerator extends Accelerator {

	NoAccelerator(int number, float sum) {
		mValues = new float[number];
		mSum = sum;
		
		calculate();
		
		checkSum();
	}
	
	private void calculate() {
		int number = mValues.length;
		
		for (int i=0; i<mValues.length; ++i) {
			mValues[i] = mSum / number;
		}
	}

	@Override
	protected void checkSum() {
	}
	
}
