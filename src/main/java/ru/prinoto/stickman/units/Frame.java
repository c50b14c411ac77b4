/*
 * Holds one frame of a scene: an ordered list of units, a background name, background and camera
 * moves, and a link to the scene. Units are stored under names unique within the frame, with "#n"
 * suffixes added on clashes. The clone and undo paths rely on those names to re-find the selected
 * unit and re-link master and slave points in the copy. Draw order follows each unit's arrange
 * value, restored by sorting after a rearrange. Most lookup helpers scan the units linearly and
 * return the first match or null.
 */
package ru.prinoto.stickman.units;

import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.google.inject.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.prinoto.stickman.background.PictureMove;

public class Frame implements Cloneable {
	
	private int mId = -1;

	private ArrayList<Unit> mUnits = new ArrayList<Unit>(); 
	
	public PictureMove mBgMove = new PictureMove();
	public PictureMove mCameraMove = new PictureMove();
	public String mBgName = BackgroundData.WHITE_SOLID;
    /**
     * These transient fields are not written when the frame is serialised; the constructor sets
     * mStartParentIndex to the frame id.
     */
    transient public float mSpeedMod = 1f;
    transient public int mStartParentIndex = -1;

	public Scene mScene;

	public Frame(Scene scene, int id) {
		mId = id;
		mScene = scene;
		mStartParentIndex = mId;
	}

	/**
	 * Replaces this frame's units with clones of srcFrame's units, rebuilds master/slave links
	 * from the stored attachment ids, and reselects the source's selected unit by name. Bounding
	 * boxes are recomputed only after units are attached and selected.
	 */
	void readUndoStateFrom(Frame srcFrame) {
		mUnits.clear();
		// copy units
		for (Unit srcUnit : srcFrame.getUnits()) {
			addUnit(srcUnit.clone());
		}
		instantiateAttachments();

		srcFrame.copySelection(this);
		
		for (Unit u : getUnits()) {
			u.updateBoundingBox();
		}
		
	}

	@Override
	public Frame clone() {
		return clone(getScene());
	}
	
	/**
	 * Units are copied first, because copyState finds units in the clone by name. The clone keeps
	 * this frame's id but may belong to another scene. Any exception is printed and the partly
	 * filled clone is still returned.
	 */
	public Frame clone(Scene host) {
		Frame clone = new Frame(host, getId());
		try {
			for (Unit unit : getUnits()) {
				Unit unitClone = unit.clone();
				clone.addUnit(unitClone);
			}
			clone.mBgMove = mBgMove.clone();
			clone.mCameraMove = mCameraMove.clone();
			clone.mBgName = mBgName;
			copyState(clone);
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return clone;
	}
	
	/**
	 * Restores dynamic state
	 */
	protected void copyState(Frame dstFrame) {
		copySelection(dstFrame);
		copyAttachments(dstFrame);	
	}

	
	/**
	 * Selection is carried over by unit name, so it depends on names being unique within the
	 * frame. The matched unit in the copy also has its handlers ensured.
	 */
	private void copySelection(Frame dstFrame) {
		Unit sel = getSelected();
		if (sel != null) {
			Unit dstUnit = dstFrame.selectUnitByName(sel.getName());
			
			if (dstUnit != null) {
				dstUnit.ensureHandlers(); 
			}
		}
	}
	
	public void instantiateAttachments() {
		for (Unit unit : getUnits()) {
			for (UPoint point : unit.getPoints()) {
				// 2 marks a slave point
				if ((point.mAttachable == 2) && (point.mAttachedId != -1)) {
					// mAttachedUnitName and mAttachedId name the master point; if no such point
					// exists, the slave stays unattached.
					UPoint masterPoint = findPoint(point.mAttachedUnitName, point.mAttachedId);
					if (masterPoint != null) {
						point.getHostUnit().doAttachTo(masterPoint);
					}
				}
			}
		}
	}
	
	
	/**
	 * For each source master point that has a slave, finds the slave point in dstFrame by the
	 * slave unit's name and the master's mAttachedId. It then links that point to the matching
	 * master point in both directions.
	 */
	private void copyAttachments(Frame dstFrame) {
		for (Unit unit : getUnits()) {
			for (UPoint point : unit.getPoints()) {
				if (point.hasSlave()) {
					UPoint dstSlavePoint = dstFrame.findPoint(point.getAttached().getHostUnit().getName(), point.mAttachedId);
					if (dstSlavePoint != null) {
						if (dstSlavePoint.mAttachedId == -1) { //null attachment case
							dstSlavePoint.setAttached(null);
						}
						else {
        					UPoint dstMasterPoint = dstFrame.findPoint(unit.getName(), point.id);
        					dstMasterPoint.setAttached(dstSlavePoint);
        					dstSlavePoint.setAttached(dstMasterPoint);
        					// Guava's checkState throws IllegalStateException when the source link
        					// does not end at a slave point (mAttachable 2); clone catches and
        					// prints it.
        					Preconditions.checkState(point.getAttached().mAttachable == 2);
						}
					}
				}
			}
		}
	}	
	
	public Scene getScene() {
		return mScene;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	/**
	 * A clashing name is replaced by generateUnitNameWithNumber before insertion, and the name
	 * actually stored is returned.
	 */
	public String addUnit(Unit unit) {
		boolean isNeedToIncrement = findUnitByExactName(unit.getName()) != null;
		if (isNeedToIncrement) {
			unit.setName(generateUnitNameWithNumber(unit));
		}
		mUnits.add(unit);
		unit.setOwnFrame(this);
		return unit.getName();
	}

	public List<Unit> getUnits() {
		return mUnits;
	}
	
	public void selectPoint(UPoint p) {
		for (Unit unit : getUnits()) {
			for (UPoint point : unit.getPoints()) {
				point.setSelected(false);
			}
		}
		
		// select
		if (p != null) {
			p.setSelected(true);
		}
	}
	
	public UPoint findCloseMasterPoint(UPoint slavePoint) {
		for (Unit unit : getUnits()) {
			if (slavePoint.getHostUnit() == unit) {
				continue;
			}
			List<UPoint> masterP = unit.getMasterPoints();
			if (masterP == null) {
				continue;
			}
			for (UPoint point : masterP) {
				if (point.isVacant()) {
					float len = point.distance(slavePoint);
					// Returns the first vacant master point within 25 units in unit order, not the
					// nearest one, and never a point on the slave's own unit.
					if (len < 25f) {
						return point;
					}
				}
			}
		}
		return null;
	}
	
    /**
     * Fixed points are never candidates. Ties keep the earlier point. Null is returned when the
     * frame has no units or every point is fixed.
     */
    public UPoint findNearestPoint(float x, float y) {
        UPoint near = null;
        for (Unit unit : getUnits()) {
            for (UPoint p : unit.getPoints()) {
                if (p.isFixed()) {
                    continue;
                }
                if (near == null) {
                    near = p;
                }
                else {
                	double dist = Math.hypot(p.x-x, p.y-y);
                    if (dist < Math.hypot(near.x - x, near.y - y)) {
                        near = p;
                    }
                }
            }
        }
        Preconditions.checkState(near == null || !near.isFixed());
        return near;
    }
    
    public UPoint findNearestPoint(UPoint to) {
    	if (to == null) {
    		return null;
    	}
        return findNearestPoint(to.x, to.y);
    }
	
	/**
	 * Scans the units of the scene's current frame. The last unit containing the point wins unless
	 * preference contains it, which stops the scan. With missSlaves set, enslaved units are
	 * skipped.
	 */
	public Unit findUnitContainingPoint(UPoint touchPoint, Unit preference, boolean missSlaves) {
		Unit selected = null;
		for (Unit unit : mScene.currentFrame().getUnits()) {
			if (missSlaves && unit.isEnslaved()) {
				continue;
			}
			if (unit.isPointInside(touchPoint)) {
				selected = unit;
				if (preference == unit) {
					break;
				}
			}
		}
		return selected;
	}
	
	public Unit findUnitByExactName(String name) {
		for (Unit unit : getUnits()) {
			if ((name != null ) && name.equals(unit.getName())) {
				return unit;
			}
		}
		return null;
	}
	
	public Unit findUnitByNumber(String pureName, int number) {
		List<Unit> assets = findInstancesOfUnitByName(pureName);
		for (Unit unit : assets) {
			if (unit.getNumber() == number) {
				return unit;
			}
		}
		return null;
	}
	
	/**
	 * Matches on the name left after SceneHelper.removeNumber, the same pure name used when
	 * numbering new units.
	 */
	public List<Unit> findInstancesOfUnitByName(String name) {
		List<Unit> units = new LinkedList<Unit>();
		for (Unit unit : getUnits()) {
			String unitPureName = SceneHelper.removeNumber(unit.getName());
			if (name.equals(unitPureName)) {
				units.add(unit);
			}
		}
		return units;
	}
	
	public UEdge findEdgeByPoints(UPoint point1, UPoint point2) {
		for (Unit unit : getUnits()) {
			for (UEdge edge : unit.getEdges()) {
				if (edge.doesPointBelong(point1) && edge.doesPointBelong(point2)) {
					return edge;
				}
			}
		}
		return null;
	}
	
	public UPoint findPoint(String unitName, int pointId) {
		Unit u = findUnitByExactName(unitName);
		return u == null ? null : u.findPointById(pointId);
	}

	
	/**
	 * Each point of the unit is shifted by where after the unit is added.
	 */
	public void addUnit(Unit unit, UPoint where) {
		addUnit(unit);
		for (UPoint p : unit.getPoints()) {
			p.add(where);
		}
	}

	public float[] moveUnit(Unit unit, UPoint touchPoint, float x, float y) {
		if (unit != null) {
			return unit.moveUnit(touchPoint, x, y, true);
		}
		return null;
	}
	
	public void move(UPoint capturedPoint, float x, float y) {
		if (capturedPoint != null) {
			Unit ownUnit = capturedPoint.getHostUnit();
			if (ownUnit != null) {
				ownUnit.move(capturedPoint, x, y);
			}
		}
	}
	
	public void deleteUnit(Unit unit) {
		mUnits.remove(unit);
	}

	public void unselectAll() {
		for (Unit u : getUnits()) {
			u.unselect();
		}
	}

	public Unit getSelected() {
		for (Unit unit : getUnits()) {
			if (unit.isSelected()) {
				return unit;
			}
		}
		return null;
	}

	protected Unit selectUnitByName(String name) {
		Unit u = findUnitByExactName(name);
		if (u != null) u.select();
		return u;
	}
	
	public void exposeMPoints(boolean isActive) {
		for (Unit u : getUnits()) {
			if (!u.mIsActive) {
				u.exposeMasterPoints(isActive);
			}
		}
	}
	
	public void exposeSPoint(boolean isActive) {
		for (Unit u : getUnits()) {
			if (isActive && u.mIsActive) {
				u.exposeSlavePoint(true);
			}
			else { // deactivate all remaining
				u.exposeSlavePoint(false);
			}
		}
	}
	
	/**
	 * null safe
	 */
	public Unit getNextUnit(Unit u) {
		if (mUnits.isEmpty()) {
			return null;
		}
		else if ((mUnits.size() == 1) || u == null) {
			return mUnits.get(0);
		}
		else {
			// A unit not in the list gives index -1, so the first unit is returned; the last unit
			// wraps to the first.
			int ind = mUnits.indexOf(u);
            return mUnits.get((ind + 1) % mUnits.size());
		}
	}
	
	public Unit getPrevUnit(Unit u) {
		if (mUnits.isEmpty()) {
			return null;
		}
		else if ((mUnits.size() == 1) || (u == null)) {
			return mUnits.get(0);
		}
		else {
			int ind = mUnits.indexOf(u);
			// The first unit wraps to the last: index 0 of 3 units gives index 2.
			int prevInd = ind == 0 ? mUnits.size()-1 : ind - 1;
            return mUnits.get(prevInd % mUnits.size());
		}
	}

	public int getTopArrange() {
		// An empty frame returns Integer.MIN_VALUE; getBottomArrange likewise returns
		// Integer.MAX_VALUE.
		int top = Integer.MIN_VALUE;
		for (Unit u : getUnits()) {
			if (u.mArrange > top) {
				top = u.mArrange;
			}
		}
		return top;
	}
	
	protected int getBottomArrange() {
		int bottom = Integer.MAX_VALUE;
		for (Unit u : getUnits()) {
			if (u.mArrange < bottom) {
				bottom = u.mArrange;
			}
		}
		return bottom;
	}

	private Unit findUnitByArrange(int arr) {
		for (Unit u : mUnits) {
			if (u.getArrange() == arr) {
				return u;
			}
		}
		return null;
	}
	
	/**
	 * A unit already holding the top arrange value cannot go up, and one holding the bottom value
	 * cannot go down.
	 */
	public boolean canRearrange(Unit unit, boolean up) {
		if (up) {
			if (unit.getArrange() < getTopArrange()) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			if (unit.getArrange() > getBottomArrange()) {
				return true;
			}
			else {
				return false;
			}			
		}
	}
	
	/**
	 * Swaps arrange values with the neighbour one step away: moving a unit at 2 up gives it 3, and
	 * the unit at 3 gets 2. If no unit holds the target value, only this unit changes. The list is
	 * then re-sorted by Unit's natural order.
	 */
	public void rearrange(Unit unit, boolean up) {
		if (canRearrange(unit, up)) {
			int oldArr = unit.getArrange();
			int newArr = oldArr + (up?1:-1);
			Unit toSwap = findUnitByArrange(newArr);
			if (toSwap != null) {
				toSwap.setArrange(oldArr);
			}
			unit.setArrange(newArr);
			sortUsingArrange();
		}
	}
	
	public void sortUsingArrange() {
		Collections.sort(mUnits);
	}

	public void updateUnits() {
		for (Unit u : getUnits()) {
			u.updateInternalState();
		}
	}

	public void updateBoundingBoxes() {
		for (Unit unit : mUnits) {
			unit.updateBoundingBox();
		}
	}

	public boolean isCurrent() {
		return mScene.currentFrame() == this;
	}
	
	/**
	 * Returns 0 if the pure name is free, otherwise the first free "#n" suffix number
	 */
	private int getNumberForInsertingItem(String fullname) {
		String pureName = SceneHelper.removeNumber(fullname);
		int num = 0;
        if (findUnitByExactName(pureName) == null) {
            return num;
        }
        else {
             // Example: with "arm" and "arm#1" present, num goes 1, then 2, and stops because
             // "arm#2" is free, so the result is 2.
             num++;
             while (true) {
                 String genName = pureName + "#" + num;
                 Unit existent = findUnitByExactName(genName);
                 if (existent != null) {
                        num++;
                 }
                 else {
                     break;
                 }
             }
        }
        return num;
	}
	
	public String generateUnitNameWithNumber(Unit unit) {
		int num = getNumberForInsertingItem(unit.getName());
		String pureName = SceneHelper.removeNumber(unit.getName());
		// A result of 0 means the pure name is free, so no suffix is appended.
		return pureName + (num == 0 ? "" : "#" + num);
	}

	public boolean hasTransparency() {
		for (Unit unit : mUnits) {
			if (unit.mAlpha != 1) {
				return true;
			}
		}
		return false;
	}

	public void doScale(Map<String, Float> newScales) {
		// Names with no unit in this frame are ignored.
		for (Map.Entry<String, Float> entry : newScales.entrySet()) {
			Unit unit = findUnitByExactName(entry.getKey());
			if (unit != null) {
				unit.doScale(entry.getValue());
			}
		}
	}

	public RectF joinedBB() {
		// Because the new rectangle is empty, RectF.union takes the first box as it is, and an
		// empty frame yields the empty rectangle at 0,0.
		RectF rect = new RectF();
		for (Unit unit : getUnits()) {
			UPoint[] bb = unit.getBoundingBox();
			rect.union(bb[0].x, bb[0].y, bb[1].x, bb[1].y);
		}
		return rect;
	}

	// ************** Background-specific **************** //

	public String getBg() {
		return mBgName;
	}

	public void setBg(String bgString) {
		// A null or empty name falls back to the white solid background and logs an error instead
		// of failing.
		if (TextUtils.isEmpty(bgString)) {
			bgString = BackgroundData.WHITE_SOLID;
			Log.e("Stickman error", "null background passed");
		}
		
		// Solid backgrounds get their background move reset.
		if (BackgroundData.isSolid(bgString)) {
			mBgMove.reset();
		}
		
		mBgName = bgString;
	}
	
}
