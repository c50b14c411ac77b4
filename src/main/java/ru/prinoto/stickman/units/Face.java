/*
 * Represents a face image with drawing offsets and an integer id. makeFace returns the existing
 * scene face whose bitmap BitmapUtils.same reports as matching. Otherwise it builds a new face but
 * does not add it to the scene's set.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;

import com.lansatro.commons.utils.BitmapUtils;

public class Face {

	transient Bitmap mBitmap;

	public int mId = -1;
	public int x_offset = 0;
	public int y_offset = 0;

	public static Face makeFace(Bitmap bm, Scene hostScene, int x_offset, int y_offset) {
		for (Face f : hostScene.mFaces.mSet) {
			if (BitmapUtils.same(bm, f.mBitmap)) {
				return f;
			}
		}
		Face newFace = new Face();
		newFace.mBitmap = bm;
		newFace.x_offset = x_offset;
		newFace.y_offset = y_offset;
		// generate unique id
		int maxId = 0;
		// The new id is one above the largest existing id: ids 1 and 4 give 5, and an empty set
		// gives 1 because maxId starts at 0.
		for (Face f : hostScene.mFaces.mSet) {
            maxId = Math.max(maxId, f.mId);
		}
		newFace.mId = maxId+1;

		return newFace;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null) {
			if (o.getClass() == this.getClass()) { // not equal for inheritors
				return (mId == ((Face) o).mId);
			}
		}

		return false;
	}

	@Override
	public int hashCode() {
		return BitmapUtils.checksum(mBitmap);
	}

}
