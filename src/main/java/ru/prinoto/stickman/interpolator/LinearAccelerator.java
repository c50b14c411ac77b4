/*
 * Splits sum into number amounts that rise, then fall, linearly. The first half, which is the
 * larger half for an odd number, increases and the second decreases, each adding up to sum/2; 4
 * steps of 8 give 1, 3, 3, 1.
 */
package ru.prinoto.stickman.interpolator;

class LinearAccelerator extends Accelerator {
	
	private static float FACTOR = 2f;

	LinearAccelerator(int number, float sum) {
		mValues = new float[number];
		mSum = sum;
		
		float hval1[] = new float[mValues.length - mValues.length/2];
		float hval2[] = new float[mValues.length/2];
		
		calculateIncreased(hval1, mSum/2f);
		calculateDecreased(hval2, mSum/2f);
		
		for (int i=0; i<hval1.length; ++i) {
			mValues[i] = hval1[i];
		}
		
		for (int i=0; i<mValues.length/2; ++i) {
			mValues[hval1.length+i] = hval2[i];
		}
		
		checkSum();
	}
	
	private static void calculateDecreased(float[] values, float sum) {
		int number = values.length;
		
		// a1 is half the half's average, and d is chosen so that number*a1 + d*number*(number-1)/2
		// equals sum.
		float a1 =  sum / (FACTOR * number); 
		float d =  2*(sum - number * a1)/((number-1) * number); 
		
		for (int i=number-1; i>=0; --i) { 
			values[i] = a1 + (number-1-i)*d; 
		}
	}
	
	private static void calculateIncreased(float[] values, float sum) {
		int number = values.length;
		
		float a1 =  sum / (FACTOR * number); 
		float d =  2*(sum - number * a1)/((number-1) * number); 
		
		for (int i=0; i<number; ++i) { 
			values[i] = a1 + i * d; 
		}
	}

}
