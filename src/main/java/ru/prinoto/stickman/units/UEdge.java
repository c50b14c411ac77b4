/*
 * An edge between two points of a unit. It keeps both the point references and their ids, so it
 * can be built from ids before the points are set. It gives length, angle in degrees, and a
 * drawing weight looked up from the scene. The two comparators sort edges by that weight or by the
 * start point's distance in steps from the base.
 */
package ru.prinoto.stickman.units;

import java.util.Comparator;

import ru.prinoto.stickman.utils.MathUtils;

public class UEdge {

	public UPoint mStart, mEnd;
	int mStartId = -1;
	int mEndId = -1;
	public String mName = "";

	UEdge() {
	};

	UEdge(int startid, int endid) {
		mStartId = startid;
		mEndId = endid;
	}

	public void setPoints(UPoint start, UPoint end) {
		mStart = start;
		mEnd = end;

		// The ids are overwritten from the points so they match the references.
		mStartId = mStart.id;
		mEndId = mEnd.id;
	}

	public double getLength() {
		return Math.hypot(mStart.x - mEnd.x, mStart.y - mEnd.y);
	}

	@Override
	public String toString() {
		return "Edge[" + mName + "], start:" + mStart + ", end:" + mEnd;
	};

	public void setName(String pname) {
		mName = pname;
	};

	public boolean doesPointBelong(UPoint point) {
		return mStart == point || mEnd == point;
	}

	public boolean isRootEdge() {
		// An edge is a root edge when it starts at the unit's base point.
		return mStart.isBase();
	}

	public int getProximity() {
		return mStart.getProximity();
	}

	public float getAngle() {
		double rads = MathUtils.getAngle(mStart.x, mStart.y, mEnd.x, mEnd.y);
		return (float) Math.toDegrees(rads);
	}

	public int getWeight() {
		Unit unit = mEnd.getHostUnit();
		Scene scene = unit.getScene();
		// The weight depends on the unit name without its number, the asset state and the flip
		// flag.
		return scene.getEdgeWeight(SceneHelper.removeNumber(unit.getName()), mStartId,
				mEndId, unit.mAssetsState, unit.isFlipped());
	}

	static class LayerComparator implements Comparator<UEdge> {

		@Override
		public int compare(UEdge object1, UEdge object2) {
			// Ascending order, so lower weights come first.
			return object1.getWeight() - object2.getWeight();
		}

	}

	static class ProximityComparator implements Comparator<UEdge> {

		@Override
		public int compare(UEdge object1, UEdge object2) {
			return object1.getProximity() - object2.getProximity();
		}

	}

}
