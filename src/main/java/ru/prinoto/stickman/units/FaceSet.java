/*
 * Keeps a scene's faces, with at most one stored face per bitmap as judged by BitmapUtils.same.
 * Each newly stored face is also handed to the unit assets. Lookups by id scan the set linearly
 * and return null on a miss.
 */
package ru.prinoto.stickman.units;

import android.util.Log;

import com.lansatro.commons.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashSet;

import ru.prinoto.stickman.StickmanApp;

public class FaceSet {

	public HashSet<Face> mSet = new HashSet<Face>();
	private UnitAssets mUnitsAssets;

	FaceSet(UnitAssets assets) {
		mUnitsAssets = assets;
	}

	public Face findFaceById(int id) {
		for (Face eface : mSet) {
			if (eface.mId == id) {
				return eface;
			}
		}
		return null;
	}

	public void registerFace(Face newFace) {
		if (newFace.mBitmap == null) {
			Log.e("FaceSet", "null bitmap");
		}
		// A null bitmap is only logged and registration goes on. A face whose bitmap matches a
		// stored one is not stored; it takes the stored face's id instead.
		boolean existed = false;
		for (Face eface : mSet) {
			if (BitmapUtils.same(eface.mBitmap, newFace.mBitmap)) {
				existed = true;
				newFace.mId = eface.mId;
				break;
			}
		}

		// Only faces not yet stored reach the set and addAssetWithFace, so assets get one entry
		// per distinct bitmap.
		if (!existed) {
			mSet.add(newFace);
			mUnitsAssets.addAssetWithFace(newFace);
		}
	}

	/**
	 * mBitmap is transient, so Gson writes only each face's id and offsets; faces with a null
	 * bitmap are left out of the array.
	 */
	public String makeJsonDescription() {
		ArrayList<Face> arr = new ArrayList<Face>(mSet.size());
		for (Face f : mSet) {
			if (f.mBitmap != null) {
                arr.add(f);
            }
		}
		Face[] ejOffs = arr.toArray(new Face[] {});
		return StickmanApp.sGson.toJson(ejOffs);
	}

}
