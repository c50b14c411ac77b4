/*
 * Models a jointed figure as UPoint bones and UEdge segments, and supports rescaling, mirroring,
 * moving, rotating, attaching to other units and computing screen bounds. The points list is the
 * primary state: updateInternalState resolves each point's parent and descendants, then rebuilds
 * one edge per non-base point, then collects master points. Units form master–slave trees: a
 * slave's base point is attached to a master point of another unit, and getAllSlaves walks those
 * links depth-first. Transform methods share one static Matrix. The bounding box is cached, so
 * callers must call updateBoundingBox (which also refreshes any handlers) after moving bones.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Pair;

import com.google.inject.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.prinoto.stickman.units.drawers.AbstractDrawer;
import ru.prinoto.stickman.units.drawers.UnitDrawer;
import ru.prinoto.stickman.utils.MathUtils;

/**
 * Unit. Unit contains bones of type UPoint and edges of
 * type UEdge. UPoints declare places of joins and may be masters, slaves or both.
 * Also contains drawing routines etc.
 */
public class Unit implements Cloneable, Comparable<Unit> {
	
	/**
	 * Used by detach and detachSlaveFromPoint to offset a released unit by this many pixels on
	 * both axes, so its base no longer sits on the master point.
	 */
	public static final int ATTACH_RADIUS = 25;
	
	public static final int SELECTED_COLOR = 0xFFFF0000;
	public static final int DIM_COLOR = 0xFFCCCCCC;

	/** can be null */
	protected String mName;
	/**
	 * Replaced wholesale by setNewPoints; edges and master points derived from it must then be
	 * rebuilt through updateInternalState.
	 */
	private List<UPoint> mPoints = new ArrayList<UPoint>();
	/**
	 * Rebuilt from scratch by linkEdges and kept in layer order by sortByLayer;
	 * getAssetsBoundingPoints iterates it.
	 */
	private List<UEdge> mEdges = new LinkedList<UEdge>();
	/** a frame this unit is attached to */
	protected Frame mFrame;
	/**
	 * Sort key for compareTo; lower values order first.
	 */
	protected int mArrange = 0;
	
	/**
	 * Two entries once computed: index 0 is the minimum corner and index 1 the maximum corner. It
	 * stays null until the first calculateBoundingBox, and after that it only changes when that
	 * method runs again.
	 */
	protected UPoint[] mBoundingBox;
	/**
	 * Points whose mAttachable is 1. It is null until findOwnMasterPoints runs, which is why
	 * getImmediateSlaves and releaseImmediateSlaves check for null.
	 */
	public List<UPoint> mMasterPoints;
	
	/** scale applied to the unit */
	public float mScale = 1f;
	/** alpha channel applied to the unit */
	public float mAlpha = 1f;
	
	/** bitmaps state */
	public int mAssetsState = 0;
	/** left-right flag for mirroring bitmaps and bones */
	public boolean mFlipped = false;
	/** face id if applicable */
	public int mFaceId = -1;
	/** if master points are exposed */
	public boolean mExposeMPoints = false;
	/** if slave point is exposed */
	public boolean mExposeSPoint = false;
	
	/**
	 * Read by getRoughBoundingBox to widen the box when keepRadius is set; for slaves the absolute
	 * value is used.
	 */
	public int mMaxXOffset = 0;
	public int mMaxYOffset = 0;
	
	protected AbstractMeta mMeta;
	
	public UnitsFactory.TYPE mType;

	
	/**
	 * A new unit has no points, edges or name; points must be added and updateInternalState called
	 * before base-point-dependent methods work.
	 */
	public Unit(Frame root) {
		mFrame = root;
		mType = UnitsFactory.TYPE.UNIT;
	}
	
	public boolean isFlipped() {
		return mFlipped;
	}
	
	public void setFlipped(boolean f) {
		mFlipped = f;
	}

	public float getScale() {
		return mScale;
	}
	
	public float getAlpha() {
		return mAlpha;
	}
	
	/**
	 * If {@code alsoSlaves} is set, the alpha is applied to all slaves too
	 */
	public void setAlpha(float a, boolean alsoSlaves) {
		mAlpha = a;
		if (alsoSlaves) {
			// false is passed because getAllSlaves already returns every nested slave, so
			// recursing again would visit units more than once.
			for (Unit u : getAllSlaves()) {
				u.setAlpha(a, false);
			}
		}
	}
	
	public Face getFace() {
		return getScene().faces().findFaceById(mFaceId);
	}
	
	/** sets scale to 1 */
	public void normalizeScale() {
		// Multiplying by the reciprocal undoes the accumulated factor, e.g. mScale 2 gives
		// scaleBy(0.5), bringing mScale back to 1; slaves are left unchanged.
		float diffS = 1f / mScale;
		scaleBy(diffS, false);
	}
	
	/** resets the scale and applies the given one from scratch */	
	public void doScale(float scale) {
		// Normalizing first makes the new factor absolute rather than cumulative. Example: base
		// (0,0), p (10,0) at mScale 2; normalizing moves p to (5,0), and doScale(3) then puts it
		// at (15,0). Slaves are not touched.
		normalizeScale();
		mScale = scale;
		
		UPoint base = getBasePoint();
		
		for (UPoint p : getPoints()) {
			if (p == base)
				continue;
			// The offset from base is scaled and subtracted back from base, so each point keeps
			// its direction from the base while its distance is multiplied.
			float x_diff = base.x - p.x;
			float y_diff = base.y - p.y;
			
			x_diff *= mScale;
			y_diff *= mScale;
			
			p.x = base.x - x_diff;
			p.y = base.y - y_diff;
		}
	}

	
	
	/**
	 * Keyed by unit name, so units sharing a name overwrite each other's entry and the last one
	 * visited wins.
	 */
	Map<String, Float> getAllScales() {
		Map<String, Float> scales = new HashMap<String, Float>();
		scales.put(getName(), mScale);
		
		for (Unit slave : getAllSlaves()) {
			scales.put(slave.getName(), slave.mScale);
		}
		
		return scales;
	}
	
	/**
	 * Scales every bone's distance from the base point about the base, which stays fixed, and
	 * accumulates the factor into mScale. When scaleSlaves is set, each slave is scaled about its
	 * own base and then snapped back onto its master point. Because getAllSlaves lists a master
	 * before its own slaves, every master point has already moved when its slave is adjusted. The
	 * method always returns true.
	 */
	public boolean scaleBy(float scale, boolean scaleSlaves) {
		UPoint base = getBasePoint();
		
		for (UPoint p : getPoints()) {
			if (p == base)
				continue;
			
			float x_diff = base.x - p.x;
			float y_diff = base.y - p.y;
			
			x_diff *= scale;
			y_diff *= scale;
			
			p.x = base.x - x_diff;
			p.y = base.y - y_diff;
		}
		
		mScale *= scale;
		
		if (scaleSlaves) {
			for (Unit u : getAllSlaves()) {
				u.scaleBy(scale, false);
				u.adjustSlavePosition();
			}
		}
		
		return true;
	}
	
	@Override
	public Unit clone() {
		// createInstance copies the scalar settings; the loop below then gives the copy its own
		// cloned points, from which parents, edges and master points are rebuilt.
		Unit unitClone = createInstance();

		try {
			super.clone();

			//deep copy
			for (UPoint p : getPoints()) {
				UPoint pClone = p.clone();
				// The cloned point must report the copy as its unit before updateInternalState
				// resolves parents and edges within the copy.
				pClone.setOwnUnit(unitClone);
				unitClone.addPoint(pClone);
			}
			
			unitClone.updateInternalState();

			unitClone.calculateBoundingBox();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return unitClone;
	}
	
	/**
	 * Rebuilds the list on each call from points whose mAttachable is 1 (master); value 2 marks a
	 * base point that can be attached as a slave.
	 */
	void findOwnMasterPoints() {
		mMasterPoints = new LinkedList<UPoint>();
		
		for (UPoint p : getPoints()) {
			if (p.mAttachable == 1) {
				mMasterPoints.add(p);
			}
		}
	}
	
	public Frame getOwnFrame() {
		return mFrame;
	}
	
	public void setOwnFrame(Frame f) {
		mFrame = f;
	}
	
	/**
	 * May throw NPE!<br/>
	 * <br/>
	 * Don't be surprised
	 */
	public Scene getScene() {
		return mFrame.getScene();
	}
	
	public String getName() {
		return mName;
	}
	
	/** Name without master's number */
	public String getShortName() {
		return Scene.extractOwnName(mName);
	}
	
	/** Number as extracted from the name, i.e. 52 from mc_character#f431#b75#52 */
	public int getNumber() {
		// Takes the text after the last '#' and parses it. A name without '#' or with a
		// non-numeric tail, such as "a#b", yields 0; a null name throws.
		int n = 0;
		if (mName.contains("#")) {
			String[] parts = mName.split("#");
			String num = parts[parts.length-1];
			try {
				n = Integer.parseInt(num);
			} catch (NumberFormatException e) {}
		}
		return n;
		
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	protected boolean mIsActive = false;
	public boolean mIsMoving;
	public boolean isSelected() {
		return mIsActive;
	}
	
	public int isFaceable() {
		return Manifest.getInstance().isUnitFaceable(getName());
	}
	
	/**
	 * Clears every selection in the frame before marking this unit, so selecting always goes
	 * through the frame.
	 */
	public void select() {
		mFrame.unselectAll();
		mIsActive = true;
	}
	
	public void unselect() {
		mIsActive = false;
	}
	
	public void setArrange(int depth) {
		mArrange = depth;
	}
	
	public int getArrange() {
		return mArrange;
	}

	/** make master points visible */
	public void exposeMasterPoints(boolean b) {
		mExposeMPoints = b;
	}
	
	/** make slave point visible (if any) */
	public void exposeSlavePoint(boolean b) {
		mExposeSPoint = b;
	}
	
	/**
	 * Only toggles the flag; bones are not moved. The box must be recomputed because
	 * getAssetsBoundingPoints mirrors bitmap corners according to mFlipped.
	 */
	public void flipBitmaps() {
		setFlipped(!isFlipped());
		
		sortByLayer();
		calculateBoundingBox();
        
	}
	
	/**
	 * Mirrors the bones and toggles the bitmaps of this unit and of every nested slave about the
	 * vertical line through axis.x. The final updateBoundingBox also refreshes handlers, which
	 * flipBitmaps alone does not.
	 */
	public void flip(UPoint axis) {
		flipBones(axis);
		flipBitmaps();
		
		for (Unit s : getAllSlaves()) {
			s.flipBones(axis);
			s.flipBitmaps();
		}
		
		sortByLayer();
		updateBoundingBox();
	}
	
	public void flipBones(UPoint axis) {
		
		float x_axis = axis.x;
		
		for (UPoint p : getPoints()) {
			// A base point is mirrored only when its host unit is enslaved; for a free unit the
			// base stays put. Example: axis 100, p.x 80 gives 120.
			if (!p.isBase() || p.getHostUnit().isEnslaved()) {
				float dx = x_axis - p.x;
				p.x = x_axis + dx;
			}
		}
	}
	
	/*
	 * 
	 * Metadata
	 * 
	 */
	
	public String stringMetadata() {
		// Base implementation: no metadata, and setMetadata below ignores its input.
		return null;
	}
	
	public abstract class AbstractMeta {
		void readFromString(String s) {}
		@Override
		public String toString() {
			return "";
		}
	}
	
	public void setMetadata(String s) {;}
	
	public AbstractMeta getMeta() {
		return mMeta;
	}
	
	/*
	 * Units management
	 */
	
	public Unit createInstance() {
		// Copies name, flip flag, scale, alpha, arrange depth, face id and asset state. Points,
		// edges, handlers and drawer are not copied, and mType is reset to UNIT by the
		// constructor.
		Unit u = new Unit(mFrame);
		u.setName(mName);
		u.mFlipped = mFlipped;
		u.mScale = mScale;
		u.mAlpha = mAlpha;
		u.mArrange = mArrange;
		u.mFaceId = mFaceId;
		u.mAssetsState = mAssetsState;
		return u;
	}
	
	public void deleteItself() {
		// Removes this unit from its frame. An enslaved unit then frees its master point; the
		// master is read before the release because getMaster goes through that attachment. A free
		// unit instead deletes every slave, and each of those, being enslaved, releases itself
		// from its own master.
		mFrame.deleteUnit(this);
		
		if (isEnslaved()) {
			Unit m = getMaster();
			getMasterPoint().releaseSlave();
			
			m.updateBoundingBox();
		} else {
			for (Unit s : getAllSlaves()) {
				s.deleteItself();
			}
		}
	}
	

	/*
     * Structure methods
     */
    
    public void sortByProximity() {
    	// Orders edges with UEdge.ProximityComparator; sortByLayer uses LayerComparator instead.
    	// Both sort in place.
    	Collections.sort(mEdges, new UEdge.ProximityComparator());
    }
    
    public void sortByLayer() {
    	Collections.sort(mEdges, new UEdge.LayerComparator());
    }
	
	
	public List<UPoint> getPoints() {
		return mPoints;
	}
	
	public List<UEdge> getEdges() {
		return mEdges;
	}
	
	public void addPoint(UPoint p) {
		mPoints.add(p);
		p.setOwnUnit(this);
	}
	
	public void addEdge(UEdge e) {
		mEdges.add(e);
	}
	
	public void linkEdges() {
		// Requires parents to be resolved first (see setParentsAndDescendants). It produces one
		// parent-to-child edge per non-base point, so a unit with one base and N points gets N-1
		// edges; the box and layer order are then refreshed.
		mEdges = new LinkedList<UEdge>();
		
		for (UPoint p : getPoints()) {
			if (p.isBase())
				continue;
			
			UEdge e = new UEdge();
			e.setPoints(p.getParent(), p);
			addEdge(e);
		}
		
		calculateBoundingBox();
		sortByLayer();
	}
	
	/**
	 * Resolves each non-base point's mParentId to a point in this unit. It then refills every
	 * point's descendant list with all points that isDescendantOf reports, checking every pair, so
	 * the cost grows with the square of the point count.
	 */
	public void setParentsAndDescendants() {
		
		for (UPoint p : getPoints()) {
			if (!p.isBase()) {
				p.setParent(findPointById(p.mParentId));
			}
		}
		
		for (UPoint p : getPoints()) {
			p.mDescendants.clear();
			for (UPoint dp : getPoints()) {
				if (dp.isDescendantOf(p)) {
					p.mDescendants.add(dp);
				}
			}
		}
	}

	
	public UPoint findPointById(int id) {
		// An id of -1 throws IllegalStateException; an id that matches no point returns null.
		Preconditions.checkState(id!=-1);
		
		for (UPoint p : getPoints()) {
			if (p.getId() == id) {
				return p;
			}
		}
		return null;
	}
	
	public UPoint findPointBySemanticName(String semName) {
		for (UPoint p : getPoints()) {
			if (semName.equals(p.mSemanticName)) {
				return p;
			}
		}
		
		return null;
	}
	
	/**
	 * Caches the first base point found. A missing base is not cached, so each call rescans.
	 * setNewPoints clears the cache; addPoint does not.
	 */
	public UPoint getBasePoint() {
		if (mBasePoint == null) {
			for (UPoint p : getPoints()) {
				if (p.isBase()) {
					mBasePoint = p;
					return mBasePoint;
				}
			}
			return null;
		} else {
			return mBasePoint;
		}
	}
	protected UPoint mBasePoint;
	
	/**
	 * Finds the edge that ends at the start point of {@code own}.
	 * Returns null if {@code own} starts at the base point.
	 */
	public UEdge findParentEdge(UEdge own) {
		// Scans for the edge whose end is the same object as own's start, i.e. the bone leading
		// into this one.
		if (own.mStart.isBase()) {
			return null;
		} else {
		
			for (UEdge e : getEdges()) {
				if (e.mEnd == own.mStart) {
					return e;
				}
			}
			
			return null;
		}
	}
	
	public List<UEdge> findEdgesOfPoint(UPoint p) {
		List<UEdge> edges = new LinkedList<UEdge>();
		
		for (UEdge e : getEdges()) {
			if ((e.mStart == p) || (e.mEnd == p))
				edges.add(e);
		}
		
		return edges;
	}
	
	/**
	 * Matches in either direction. Either id being -1 throws through findPointById.
	 */
	public UEdge findEdgeByPointsId(int id1, int id2) {
		UPoint p1 = findPointById(id1);
		UPoint p2 = findPointById(id2);
		
		for (UEdge e : getEdges()) {
			if (((e.mStart == p1 && e.mEnd == p2)) ||
					(e.mStart == p2 && e.mEnd == p1)) {
				return e;
			}
		}
		
		return null;
	}

	public void setNewPoints(List<UPoint> newPoints) {
		// The given list is adopted, not copied. The cached base is cleared before rebuilding,
		// because updateInternalState and the box code look it up.
		mPoints = newPoints;
		mBasePoint = null;
		
		updateInternalState();
		
		calculateBoundingBox();
	}
	
	public void updateInternalState() {
		// Order matters: linkEdges reads parents set by setParentsAndDescendants, and master
		// points are collected last.
		setParentsAndDescendants();
		linkEdges();
		findOwnMasterPoints();
	}
	
	
	public boolean isPointInside(UPoint point) {
		return isPointInside(point.x, point.y);
	}
	
	public boolean isPointInside(float x, float y) {
		// Uses the cached box, which may be stale until updateBoundingBox runs. The comparisons
		// are strict, so a point exactly on the border counts as outside.
		UPoint[] minMax = getBoundingBox();
		
		boolean isInside = false;
		if ((x > minMax[0].x) && (x < minMax[1].x)) {
			if ((y > minMax[0].y) && (y < minMax[1].y)) {
				isInside = true;
			}
		}
		
		return isInside;
	}
	
	/**
	 * Draws the unit into a 1x1 bitmap at the given position and checks
	 * whether the pixel is non-transparent
	 */
	public boolean isPointExactlyInside(float x, float y, Paint paint,
			Matrix sceneMatrix) {
		// The translation maps scene point (x, y) onto pixel (0, 0), and the clip keeps drawing to
		// that one pixel. An ARGB value of 0 means fully transparent black; any other value counts
		// as a hit.
		Bitmap b =  Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Matrix m = new Matrix();
		m.setTranslate(-x, -y);
		c.setMatrix(m);
		c.clipRect(x, y, x+1, y+1);
		getDrawer().draw(c, null, sceneMatrix, false);
		
		if (b.getPixel(0, 0) != 0) 
			return true;
		return false;
	}

	/**
	 * Copies positions from unit {@code u} to this unit. Id's of bones
	 * are important, all bones with corresponding id's have their coordinate
	 * copied
	 */
	void copyPointsPositions(Unit u) {
		// Matching is by id only; each of this unit's points takes its coordinates from u's point
		// with the same id.
		for (UPoint p : getPoints()) {
			p.copyCoordFrom(u.findPointById(p.getId()));
		}
	}
	
	public List<UPoint> getMasterPoints() {
		return mMasterPoints;
	}
	
	/*
	 * Transformation routines
	 */
	
	protected static Matrix mOpMat = new Matrix();
	
	/**
	 * The static mOpMat is shared by all units, so every transform resets it before use. Slave
	 * units are rotated through the Unit overload of applyMatrix, which descends through their
	 * whole slave tree, so attached base and master points stay together.
	 */
	public void rotateUnit(float degrees, float px, float py) {
		mOpMat.reset();
		mOpMat.setRotate(degrees, px, py);
		
		for (UPoint p : getPoints()) {
			applyMatrix(p, mOpMat);
			
			if (p.hasSlave()) {
				applyMatrix(p.getSlave(), mOpMat);
			}
		}
	}

	/**
	 * Moves unit following the given point.
	 * 
	 * @return the difference of point coordinates before and after move
	 */
	public float[] moveUnit(UPoint point, float x, float y,
			boolean moveSlaves) {
		mOpMat.reset();
		
		float dx=0; float dy=0;
			// The delta is taken from the given point. Example: point (10,10) and target (15,7)
			// give {5, -3}, which is returned. Afterwards the given point itself is shifted by the
			// same delta.
			dx += (x - point.x);
			dy += (y - point.y);

		
		mOpMat.setTranslate(dx, dy);
		
		for (UPoint p : getPoints()) {
			applyMatrix(p, mOpMat);
			
			if (moveSlaves  && p.hasSlave()) {
				applyMatrix(p.getSlave(), mOpMat);
			}
		}
		
		point.x += dx;
		point.y += dy;
		
		return new float[]{dx, dy};
	}
	
	/**
	 * Moves the unit so that its base point is at the given position
	 */
	public void moveTo(float x, float y) {
		mOpMat.reset();
		// The translation is taken from the base point, which must exist. Slaves move with their
		// master point through the recursive Unit overload.
		mOpMat.setTranslate((x - getBasePoint().x), (y - getBasePoint().y));
		
		for (UPoint p : getPoints()) {
			applyMatrix(p, mOpMat);
			
			if (p.hasSlave()) {
				// Throws IllegalArgumentException if a point's slave is its own host unit.
				Preconditions.checkArgument(p.getSlave() != p.getHostUnit());
				applyMatrix(p.getSlave(), mOpMat);
			}
		}
	}

	public void shift(float dx, float dy,
			boolean moveSlaves) {
		mOpMat.reset();

		
		// Same as moveUnit but with an explicit delta and no reference point.
		mOpMat.setTranslate(dx, dy);
		
		for (UPoint p : getPoints()) {
			applyMatrix(p, mOpMat);
			
			if (moveSlaves && p.hasSlave()) {
				applyMatrix(p.getSlave(), mOpMat);
			}
		}
	}

	/**
	 * Fixes basic point position if it is close enough to
	 * some master point. 	
	 */
	public boolean attemptAttach() {
		// Only a straying unit tries to attach. The nearest master must be vacant and outside this
		// unit's own structure; attaching inside the structure would create a cycle in the master
		// chain, and getRootMaster and accumulateSlaves would loop on it.
		if (isStraying()) {
			UPoint closeMaster = getOwnFrame().findCloseMasterPoint(getBasePoint());
			if ((closeMaster != null) 
					&& closeMaster.isVacant()  
					&& (!doesBelongToStructure(closeMaster))) {
				doAttachTo(closeMaster);
				return true;
			}
		}
		
		return false;
	}
	
	public boolean doesBelongToStructure(UPoint p) {
		// Covers the root master and every unit under it.
		for (Unit u : getAllConnected()) {
			if (p.getHostUnit() == u) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Moves the unit and updates masters' bounding boxes
	 */
	void doAttachTo(UPoint master) {
		UPoint base = getBasePoint();
		
		// Both ends are linked before moving and before getMaster, which reads the link; the base
		// then snaps onto the master's coordinates.
		base.setAttached(master);
		master.setAttached(base);
		moveTo(master.x, master.y);
		
		Unit rootMaster = getMaster();
		
		rootMaster.updateBoundingBox();
		
		updateBoundingBox();
	}
    
    public void detach() {
    	if (isEnslaved()) {
    		UPoint base = getBasePoint();
    		// The master is read before the links are cleared. After unlinking, the master's fixed
    		// flag is restored from Manifest, and the unit is offset from its old base, e.g. base
    		// (100,200) moves it to (125,225).
    		UPoint master = base.getAttached();
    		
    		base.setAttached(null);
    		master.setAttached(null);
    		
    		//fix this point back if needed
    		boolean fixedPoint = Manifest.getInstance().originalPointFixed(
    				master.getHostUnit().getName(), 
    				master.id);

    		master.setFixed(fixedPoint);
    		
    		moveTo(base.x + ATTACH_RADIUS, base.y + ATTACH_RADIUS);
    		
    		master.getHostUnit().updateBoundingBox();
    		updateBoundingBox();
    	}
    }
    
    public void detachSlaveFromPoint(UPoint master) {
    	// Acts only on a master point of this unit that currently holds a slave. The slave unit is
    	// unlinked and shifted by ATTACH_RADIUS on both axes.
    	if (master != null && master.hasSlave() && master.getHostUnit() == this) {
    		UPoint slave = master.getSlave().getBasePoint();
    		slave.setAttached(null);
    		master.setAttached(null);
    		
    		slave.getHostUnit().moveTo(slave.x + ATTACH_RADIUS, slave.y + ATTACH_RADIUS);
    	}
    }
	
	/**
	 * Moves a point without offsetting unit's origin.
	 * This method handles point movement, slaves (including their unit 
	 * point), descendants and descendants' slaves. Therefore it is not
	 * recommended to use other movement methods with this unit from the
	 * outside.
	 * @param point the point to move
	 */
	public void move(UPoint point, float x, float y) {
		
		// Dragging a fixed or base point translates every bone by the touch delta, and each
		// attached slave is moved by the same delta through its own moveTo.
		if (point.mFixed || point.isBase()) { // fixed or base point: move the whole unit
			
			float dx = x - point.x;
			float dy = y - point.y;

			for (UPoint p : getPoints()) {
				p.x+=dx;
				p.y+=dy;
				
				if (p.hasSlave()) {
					UPoint sb = p.getSlave().getBasePoint();
					p.getSlave().moveTo(sb.x + dx, sb.y + dy);
				}
			}
			
		} else {
			
			// A touch within 1 pixel of the parent on both axes is ignored, because no direction
			// from parent to touch can be taken there.
			final float epsilon = 1f;
			if ((Math.abs(point.getParent().x - x) < epsilon) &&
					(Math.abs(point.getParent().y - y) < epsilon)) {
				return;
			}
			
			//parent-touch angle
			double touch_angle = MathUtils.getAngle(point.getParent().x, point.getParent().y, x, y);
			touch_angle = Math.toDegrees(touch_angle);
			
			//parent-bone angle
			double point_angle = MathUtils.getAngle(point.getParent().x, point.getParent().y, point.x, point.y);
			point_angle = Math.toDegrees(point_angle);
			
			// Rotating by the difference between the parent-to-touch and parent-to-bone angles
			// turns the bone about its parent to point at the touch while keeping its length.
			float angle_diff = (float) (touch_angle - point_angle);
			
			// bone length
			float dx = point.x - point.getParent().x;
			float dy = point.y - point.getParent().y;
			float mlength = (float) Math.hypot(dx, dy);
			
			// touch distance
			float dtx = x - point.getParent().x;
			float dty = y - point.getParent().y;
			float tlength = (float) Math.hypot(dtx, dty);
			
			float scaled_dx = (dtx / tlength) * mlength;
			float scaled_dy = (dty / tlength) * mlength;
			
			// The same rotation is applied below to the bone's slave, to every descendant and to
			// their slaves, so the whole subtree turns rigidly about the parent.
			mOpMat.reset();
			mOpMat.setRotate(angle_diff, point.getParent().x, point.getParent().y);
			float[] points = new float[]{point.x, point.y};
			mOpMat.mapPoints(points);
			point.x = points[0];
			point.y = points[1];
			
			if (point.hasSlave()) {
				applyMatrix(point.getSlave(), mOpMat);
			}
			
			for (UPoint desc : point.mDescendants) {
				applyMatrix(desc, mOpMat);
				if (desc.hasSlave()) { 
					applyMatrix(desc.getSlave(), mOpMat);
				}
			}
		}
	}

	/**
	 * Applies a matrix to a single point
	 */
	public static void applyMatrix(UPoint p, Matrix matrix) {
		// Maps one point through the matrix in place; a new two-element array is made on each
		// call.
		float[] points = new float[]{p.x, p.y};
		matrix.mapPoints(points);
		p.x = points[0];
		p.y = points[1];
	}
	
	/**
	 * Apply a matrix to all points of another unit (including
	 * slaves and their points)
	 */
	public void applyMatrix(Unit u, Matrix matrix) {
		 // Recurses through the Unit overload for each slave, so the whole slave tree below u is
		 // transformed.
		 for (UPoint p: u.getPoints()) {
			 applyMatrix(p, matrix);
			 
			 if (p.hasSlave()) {
				 applyMatrix(p.getSlave(), matrix);
			}
		}
	}
    
    /**
     * 
     * @return 2-item array containing the top-left and bottom-right corners
     */
    public UPoint[] getBoundingBox() {
    	// Computes the box lazily on first use; after that it returns the cached value until
    	// calculateBoundingBox runs again.
    	if (mBoundingBox == null) {
    		calculateBoundingBox();
    	}
    	
    	return mBoundingBox;
    }
    
    public UPoint getPointsCenter() {
    	// Uses bones only, without asset extents or padding. Example: min (0,0) and max (10,20)
    	// give (5,10).
    	UPoint[] minMax = getRoughBoundingBox(false);
		return new UPoint((minMax[1].x + minMax[0].x)/2,
				(minMax[1].y + minMax[0].y)/2);
    }
    
	/**
	 * Minimum and maximum x and y of bones and slave bones
	 */
	public UPoint[] getRoughBoundingBox(boolean keepRadius) {
		// Covers this unit's points and every slave's points. With keepRadius, each side is
		// widened by the hypotenuse of the largest offsets plus 15, e.g. offsets 30 and 40 give 50
		// + 15 = 65. At least one point is required, or the corner lookups below fail on null.
		UPoint minX = null;
		UPoint minY = null;
		UPoint maxX = null;
		UPoint maxY = null;
		
		List<UPoint> allPoints = new LinkedList<UPoint>();
		
		int maxOffsetX = mMaxXOffset;
		int maxOffsetY = mMaxYOffset;
		
		allPoints.addAll(mPoints);
		
		for (Unit u : getAllSlaves()) {
			allPoints.addAll(u.mPoints);
			
			if (Math.abs(u.mMaxXOffset) > maxOffsetX) {
				maxOffsetX = Math.abs(u.mMaxXOffset);
			}
			
			if (Math.abs(u.mMaxYOffset) > maxOffsetY) {
				maxOffsetY = Math.abs(u.mMaxYOffset);
			}
		}
		
		for (UPoint p : allPoints) {
			if ((minX == null) || (p.x < minX.x)) {
				minX = new UPoint(p);
			}
			if ((maxX == null) || (p.x > maxX.x)) {
				maxX = new UPoint(p);
			}
			if ((minY == null) || (p.y < minY.y)) {
				minY = new UPoint(p);
			}
			if ((maxY == null) || (p.y > maxY.y)) {
				maxY = new UPoint(p);
			}
		}
		
		int radius = keepRadius ?
				(int) Math.hypot(maxOffsetX, maxOffsetY) + 15
				: 0;
		
		return new UPoint[] {new UPoint(minX.x - radius, minY.y - radius), 
				new UPoint(maxX.x + radius, maxY.y + radius)};
	}
	
	/**
	 * Collects the scene-space corners of each edge's bitmap. Edges with no asset contribute
	 * nothing.
	 */
	private List<UPoint> getAssetsBoundingPoints() {
		List<UPoint> points = new LinkedList<UPoint>();
		
		Matrix m = new Matrix();
		UnitAssets.EdgeKey ekey = new UnitAssets.EdgeKey();
		for (UEdge e : mEdges) {
	    	// A head edge on a unit with a face is looked up by face id alone, after reset; every
	    	// other edge is looked up by numberless unit name and its start and end ids. The key
	    	// object is reused across edges.
	    	if ("head".equals(e.mEnd.mSemanticName) && (mFaceId != -1)) {
				ekey.reset();
	    		ekey.faceId = mFaceId;
	    	} else {
	    		ekey.unitName = SceneHelper.removeNumber(getName());
		    	ekey.start = e.mStart.getId();
		    	ekey.end = e.mEnd.getId();
		    	ekey.faceId = -1;
	    	}
	    	

        	UnitAssets.EdgeAsset easset = getScene().getDrawable(ekey, mAssetsState);
        	
        	if (easset != null) {

        		// Offsets are scaled and truncated to int, e.g. 7 at scale 1.5 becomes 10.
        		int x_offset = (int) (easset.x_offset * mScale);
        		int y_offset = (int) (easset.y_offset * mScale);
        		
        		float angle = e.getAngle();
        		
        		// Mirroring negates the y scale and the y offset unless the asset is marked as
        		// already flipped. The bitmap is then placed at the edge start and rotated by the
        		// edge angle about that start.
        		if (mFlipped && !easset.nativeFlipped) {
    	    		m.setScale(mScale, -mScale);
        	        m.postTranslate(e.mStart.x + x_offset, e.mStart.y - y_offset);
        	        
    			} else {
    	    		m.setScale(mScale, mScale);
        	        m.postTranslate(e.mStart.x + x_offset, e.mStart.y + y_offset);
    			}
        		
        		m.postRotate(angle, e.mStart.x, e.mStart.y);
        		
        		float bottom = easset.bitmap.getHeight();
    			float right = easset.bitmap.getWidth();
    			float left = 0;
    			float top = 0;
    			float[] pts = new float[] {left,top,right,top,right,bottom,left,bottom};
    			m.mapPoints(pts);

        		for (int i=0; i < pts.length; i+=2) {
        			points.add(new UPoint(pts[i], pts[i+1]));
        		}

        	}
		}
		
		return points;
	}
	
	/**
	 * All bones and slaves must be in their places
	 */
	public void calculateBoundingBox() {
		// Combines this unit's bitmap corners, its own bones, and the bitmap corners of every
		// slave. Slaves' bones are not added. At least one point is required, and getScene is
		// reached whenever there are edges.
		List<UPoint> allPoints = getAssetsBoundingPoints();
		allPoints.addAll(mPoints);

		for (Unit u : getAllSlaves()) {
			allPoints.addAll(u.getAssetsBoundingPoints());
		}
		
		UPoint minX = null;
		UPoint minY = null;
		UPoint maxX = null;
		UPoint maxY = null;
		
		for (UPoint p : allPoints) {
			if ((minX == null) || (p.x < minX.x)) {
				minX = new UPoint(p);
			}
			if ((maxX == null) || (p.x > maxX.x)) {
				maxX = new UPoint(p);
			}
			if ((minY == null) || (p.y < minY.y)) {
				minY = new UPoint(p);
			}
			if ((maxY == null) || (p.y > maxY.y)) {
				maxY = new UPoint(p);
			}
		}
		
		final float threshold = 60;
		
		// A box thinner than 60 on an axis is padded by 30 on each side, e.g. x from 100 to 120
		// becomes 70 to 150.
		if (maxX.x - minX.x < threshold) {
			maxX.x = maxX.x + (threshold / 2);
			minX.x = minX.x - (threshold / 2);
		}
		if (maxY.y - minY.y < threshold) {
			maxY.y = maxY.y + (threshold / 2);
			minY.y = minY.y - (threshold / 2);
		}
			
		mBoundingBox = new UPoint[]{new UPoint(minX.x, minY.y), new UPoint(maxX.x, maxY.y)};
	}
	
	protected MoveHandler mMoveHandler;
	protected RotateHandler mRotateHandler;
	protected ScaleHandler mScaleHandler;
	
	/**
	 * True only when all three handlers exist.
	 */
	public boolean hasHandlers() {
		return (mMoveHandler != null) && (mScaleHandler != null) && (mRotateHandler != null);
	}
	
	public RotateHandler getRotateHandler() {
		return mRotateHandler;
	}
	
	public MoveHandler getMoveHandler() {
		return mMoveHandler;
	}
	
	public ScaleHandler getScaleHandler() {
		return mScaleHandler;
	}
	
	public void setHandlersVisibility(boolean visibility) {
		// Does nothing unless all three handlers exist.
		if (hasHandlers()) {
			mRotateHandler.mIsVisible = visibility;
			mScaleHandler.mIsVisible = visibility;
			mMoveHandler.mIsVisible = visibility;
		}
	}
	
	/**
	 * If handlers are null - initializes them. Leaves intact otherwise
	 */
	public void ensureHandlers() {
		// Creates only the missing handlers, each bound to this unit; existing ones keep their
		// state.
		if (mMoveHandler == null) {
			mMoveHandler = new MoveHandler(this);
		}
		if (mScaleHandler == null) {
			mScaleHandler = new ScaleHandler(this);
		}
		if (mRotateHandler == null) {
			mRotateHandler = new RotateHandler(this);
		}
		
	}
	
	public void removeHandlers() {
		mRotateHandler = null;
		mScaleHandler = null;
		mMoveHandler = null;
	}
	
	
	public boolean isEditableAsCustom(String fullUnitName) {
		if (fullUnitName == null) {
			return false;
		}
		return Manifest.getInstance().isItemEditable(fullUnitName);
	}
	
	public void updateBoundingBox() {
		// The unit's own box is recomputed before each existing handler is asked to refresh.
		calculateBoundingBox();
		if (mMoveHandler != null) {
			mMoveHandler.updateBoundingBox();
		}
		if (mScaleHandler != null) {
			mScaleHandler.updateBoundingBox();
		}
		if (mRotateHandler != null) {
			mRotateHandler.updateBoundingBox();
		}
	}

	
	public void onStartMove() {
		// Flags the whole structure, from the root master down, as moving.
		for (Unit u : getAllConnected()) {
			u.mIsMoving = true;
		}
	}
	
	public void onFinishMove() {
		// Refreshes boxes for this unit and all its slaves before clearing the moving flag across
		// the structure.
		updateBoundingBox();
		for (Unit u : getAllSlaves()) {
			u.updateBoundingBox();
		}
		for (Unit u : getAllConnected()) {
			u.mIsMoving = false;
		}
	}
	
	
	public String getType() {
		return null;
	}
	
	@Override
	public int compareTo(Unit another) {
		// Orders units by ascending arrange depth.
		return getArrange() - another.getArrange();
	}

	public List<Unit> getImmediateSlaves() {
		// Lists only slaves attached directly to this unit's master points; an empty list is
		// returned before master points are collected.
		List<Unit> units = new LinkedList<Unit>();
		if (mMasterPoints != null) {
			for (UPoint mp : mMasterPoints) {
				if (mp.hasSlave()) {
					units.add(mp.getSlave());
				}
			}
		}
		return units;
	}
	
	public List<Unit> getAllSlaves() {
		List<Unit> units = new LinkedList<Unit>();
		// Filled depth-first, with each slave listed before its own slaves; callers such as
		// scaleBy rely on that order.
		accumulateSlaves(units);
		return units;
	}
	
	public List<Unit> getAllConnected() {
		// From an enslaved unit, lists everything under the root master and then the root; from a
		// free unit, lists its slaves and then itself.
		List<Unit> ret = null;
		
		if (isEnslaved()) {
			Unit master = getRootMaster();
			ret = getRootMaster().getAllSlaves();
			ret.add(master);
		} else {
			ret = getAllSlaves();
			ret.add(this);
		}
		
		return ret;
	}
	
	private void accumulateSlaves(List<Unit> accum) {
		for (Unit u : getImmediateSlaves()) {
			accum.add(u);
			u.accumulateSlaves(accum);
		}
	}
	
	void releaseImmediateSlaves() {
		// Frees each occupied master point and refreshes the released slave's box.
		if (mMasterPoints != null) {
			for (UPoint mp : mMasterPoints) {
				if (mp.hasSlave()) {
					Unit slave = mp.getSlave();
					mp.releaseSlave();
					slave.updateBoundingBox();
				}
			}
		}
	}
	
	public void adjustSlavePosition() {
		// Re-snaps an enslaved unit's base onto the master point it is attached to, e.g. after the
		// master was scaled.
		if (isEnslaved()) {
			UPoint master = getBasePoint().getAttached();
			this.moveTo(master.x, master.y);
		}
	}

	public boolean isEnslaved() {
		// mAttachable 2 marks a base that can be a slave; it counts as enslaved only while
		// attached.
		return getBasePoint().mAttachable == 2
				&& (getBasePoint().getAttached() != null);
	}
	
	public UPoint getMasterPoint() {
		return getBasePoint().getAttached();
	}
	
	public Unit getMaster() {
		return getMasterPoint() == null ? null : getMasterPoint().getHostUnit();
		
	}
	
	public Unit getRootMaster() {
		// Follows master links upward until a unit is not enslaved; a free unit returns itself.
		Unit master = this;

		if (isEnslaved()) {
			master = getMaster();
			while (master.isEnslaved()) {
				master = master.getMaster();
			}
		}

		return master;
	}
	
	/**
	 * True if the unit can be attached but is not attached to any master
	 */
	public boolean isStraying() {
		// Attachable as a slave but currently unlinked; only such units try to attach in
		// attemptAttach.
		return getBasePoint().mAttachable == 2
				&& (getBasePoint().getAttached() == null);
	}
	
	public boolean isMaster() {
		// True only when the base point itself is marked as a master (1) and is attached.
		return getBasePoint().mAttachable == 1 
				&& (getBasePoint().getAttached() != null);
	}
	
	public void onAdd() {}
	
	public AbstractDrawer getDrawer() {
		// Created lazily on first use and reused afterwards.
		if (mUnitDrawer == null) {
			mUnitDrawer = new UnitDrawer(this);
		}
		return mUnitDrawer;
	}
	
	protected AbstractDrawer mUnitDrawer;
	
	public UPoint getCenter() {
		// Unlike getPointsCenter, this uses the cached box, which includes bitmap extents and the
		// minimum-size padding.
		UPoint[] bBox = getBoundingBox();
		float centerX = (bBox[1].x + bBox[0].x) / 2;
		float centerY = (bBox[1].y + bBox[0].y) / 2;
		
		return new UPoint(centerX, centerY);
	}
	
	public boolean isHandler() {
		return false;
	}
	
	public Unit getControlled() {
		return this;
	}

	Pair<Integer, Boolean> nextState(Pair<Integer, Boolean> cur, boolean cycled) {

		// assuming that we switch through the states in linear order
		// and then trigger another direction
		
		final LinkedList<Integer> all_states = new LinkedList<Integer>();
		all_states.addAll(getScene().mUnitsAssets.getStates(getName()));
		
		// A current state missing from the list falls back to the first state; an empty list
		// throws. Rotating by 1 makes the same index return the previous state, and rotating by -1
		// returns the next. Example with states [1,2,3]: (2, true) gives 1, and (2, false) gives
		// 3.
		int curState = all_states.contains(cur.first) ? cur.first : all_states.getFirst();
		
		int index = all_states.indexOf(curState);
		// rotate in the current direction
		Collections.rotate(all_states, cur.second ? 1 : -1);
		// the same index now holds the next state
		curState = all_states.get(index);
		
		// Applies the chosen state to the unit as a side effect before returning it.
		mAssetsState = curState;
		
		boolean direction = cur.second;
		// When cycling, reaching the minimum or maximum reverses direction, giving a ping-pong
		// sequence. Example with [1,2,3]: (2, true) gives (1, false), then (2, false), then (3,
		// true).
		if (cycled) {
			if (cur.second && (curState == Collections.min(all_states))) {
				direction = false;
			} else if (!cur.second && (curState == Collections.max(all_states))) {
				direction = true;
			}
		}
		
		return new Pair<Integer, Boolean>(curState, direction);
	}
		
}
