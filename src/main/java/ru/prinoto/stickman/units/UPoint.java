/*
 * A 2D point in a unit's skeleton. Parent links form a tree rooted at a base point, and attachment
 * links let a master point on one unit hold a slave point on another. getProximity and
 * isDescendantOf follow parent links upward and stop only at a point marked as base, so every
 * chain must reach one. An attachment keeps the attached point's reference, its id and its host
 * unit's name, which setAttached updates together.
 */
package ru.prinoto.stickman.units;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.utils.MathUtils;

public class UPoint implements Cloneable {

	public float x, y;
	private UPoint mParent;
	/**
	 * Kept apart from the mParent reference; clone copies only this id.
	 */
	public int mParentId = -1;

	protected List<UPoint> mDescendants = new LinkedList<UPoint>();
	public boolean mFixed = false;
	private boolean mIsBase = false;
	private boolean mSelected = false;
	private Unit mHostUnit;

	public String mSemanticName;
	public static final int NON_ATTACHABLE = 0;
	public static final int ATTACHABLE_MASTER = 1;
	public static final int ATTACHABLE_SLAVE = 2;

	private UPoint mAttached = null;

	public int mAttachable = 0;
	public int mAttachedId = -1;
	public String mAttachedUnitName;

	protected int id = -1;

	public UPoint(float px, float py) {
		x = px;
		y = py;
	}

	public UPoint(UPoint p) {
		x = p.x;
		y = p.y;
		// Copies the coordinates and the parent only.
		setParent(p.getParent());
	}

	@Override
	public UPoint clone() throws CloneNotSupportedException {
		// Copies ids, flags and attachment id and name, but not the parent reference, host unit,
		// selection or mAttached link, so the caller has to relink the clone.
		UPoint clone = new UPoint(x, y);
		clone.mParentId = mParentId;
		clone.setId(id);
		clone.setBase(isBase());
		clone.mFixed = mFixed;
		clone.mSemanticName = mSemanticName;
		clone.mAttachable = mAttachable;
		clone.mAttachedId = mAttachedId;
		clone.mAttachedUnitName = mAttachedUnitName;
		return clone;
	}

	public void copyCoordFrom(UPoint source) {
		x = source.x;
		y = source.y;
	}

	@Override
	public String toString() {
		if (getHostUnit() == null)
			return "free Point " + x + " " + y;
		else
			return getHostUnit().getName() + "&" + getId();
	}

	public void setParent(UPoint point) {
		mParent = point;
	}

	public UPoint getParent() {
		return mParent;
	}

	public void setFixed(boolean f) {
		mFixed = f;
	}

	public int isAttachable() {
		return mAttachable;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setBase(boolean isBase) {
		mIsBase = isBase;
	}

	public boolean isBase() {
		return mIsBase;
	}

	public void setSelected(boolean sel) {
		mSelected = sel;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setOwnUnit(Unit unit) {
		mHostUnit = unit;
	}

	public Unit getHostUnit() {
		return mHostUnit;
	}

	public int getProximity() {
		int prox = 0;

		UPoint curPoint = this;
		// Counts parent steps up to the base; a point two links below the base gives 2, and the
		// base itself gives 0.
		while (!curPoint.isBase()) {
			curPoint = curPoint.getParent();
			prox++;
		}

		return prox;
	}

	public boolean isDescendantOf(UPoint point) {
		boolean desc = false;

		// A point is not its own descendant. The walk returns false on reaching the base without
		// meeting point.
		if (point != this) {
			UPoint p = this;
			do {
				if (p.isBase()) {
					return desc;
				}
				p = p.getParent();
			} while (p != point);
			desc = true;
		}
		return desc;
	}

	public float getDistanceFromParent() {

		float distPar;
		// The base has no parent, so its distance is 0.
		if (isBase()) {
			distPar = 0;
		} else {
			float xa = getParent().x - x;
			float ya = getParent().y - y;
			distPar = (float) Math.sqrt(xa * xa + ya * ya);
		}
		return distPar;
	}

	public void add(UPoint second) {
		x += second.x;
		y += second.y;
	}

	public void minus(UPoint second) {
		x -= second.x;
		y -= second.y;
	}

	public boolean isFixed() {
		return mFixed;
	}

	public void reset() {
		x = 0;
		y = 0;
	}

	public boolean hasSlave() {
		return mAttachable == ATTACHABLE_MASTER && mAttached != null;
	}

	public boolean isVacant() {
		return mAttachable == ATTACHABLE_MASTER && mAttached == null;
	}

	public Unit getSlave() {
		// Valid only when hasSlave is true; otherwise mAttached is null.
		return mAttached.getHostUnit();
	}

	public void setAttached(UPoint point) {

		// Null detaches, unfixing both this point and the point it held.
		if (point == null) { // delete
			mAttachedId = -1;
			mAttachedUnitName = null;
			setFixed(false);
			if (mAttached != null) { // delete
				mAttached.setFixed(false);
				mAttached = null;
			}
		} else {
			mAttached = point;
			mAttachedId = mAttached.getId();
			mAttachedUnitName = mAttached.getHostUnit().getName();
			// Only slave points become fixed when attached; masters stay movable.
			if (mAttachable == ATTACHABLE_SLAVE) {
				setFixed(true);
			}
		}

	}

	public UPoint getAttached() {
		return mAttached;
	}

	public float distance(UPoint another) {
		return MathUtils.getLength(this.x, this.y, another.x, another.y);
	}

	public void releaseSlave() {

		if (hasSlave()) {
			Unit slave = getSlave();

			// Moves the slave unit 25 pixels right and down from its base before detaching.
			slave.moveTo(slave.getBasePoint().x + 25, slave.getBasePoint().y
					+ 25);
			// Both ends are cleared, because setAttached updates only the point it is called on.
			mAttached.setAttached(null);
			this.setAttached(null);
		}
	}

}
