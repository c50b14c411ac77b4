/*
 * Keeps an editable skeleton as a tree of points with exactly one base point as root, and an edge
 * joining each non-base point to its parent. Each point stores its parent's id, and
 * setParentsAndDescendants rebuilds the parent references and descendant lists from those ids. It
 * must run after any structural change before move or deletion rely on mDescendants. The order of
 * mEdges is changed by doMoveOrder, and mWeight mirrors it: autoAssignWeights writes list indexes
 * into weights, and sortEdgesByWeights restores the order from them. set copies another unit by
 * cloning its points, rebuilding links and edges, then copying weights and pictures.
 */
package ru.prinoto.stickman.editor2.skeleton;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The constructor is private, so instances come from makeInitUnit, makeEmpty or clone.
 */
public class EditUnit implements Cloneable {


    
    /**
     * Includes the base point; ids are expected to be unique, which getNewId keeps for points
     * added here.
     */
    public List<EditPoint> mPoints = new LinkedList<EditPoint>();

    /**
     * After linkEdges there is one edge per non-base point, ending at that point.
     */
    public List<EditEdge> mEdges = new LinkedList<EditEdge>();
    /**
     * Emptied by clear and deep-copied by set.
     */
    protected List<EditEdge> mFreeEdges = new LinkedList<EditEdge>();
    
    public EditEdge mActiveEdge;
    public String mName;
    public String mPack = "@";
    public UnitMeta mMeta = new UnitMeta();

    public static final int ATTACH_RADIUS = 35;

    private EditUnit() {
        
    }

    /**
     * Base points are ignored. The point and every entry of its mDescendants shift by the same
     * offset, so the subtree keeps its shape; e.g. moving (10,10) to (15,20) adds (5,10) to each
     * descendant.
     */
    public void move(EditPoint point, float x, float y) {
        if (point.isBase())
            return;
        float diffX = x - point.x;
        float diffY = y - point.y;
        point.x += diffX;
        point.y += diffY;

        for (EditPoint d: point.mDescendants) {
            d.x += diffX;
            d.y += diffY;
        }
        
    }

    /**
     * Every other pivot keeps its offset from point: with point (10,0), pivot (0,0) and target
     * (20,5), the pivot goes to (10,5). Descendants are not moved.
     */
    public void move(Set<EditPoint> pivotPoints, EditPoint point, float x, float y) {

        // it's forbidden to move the whole tree from the base point.
        if (pivotPoints.contains(getBasePoint()))
            return;

        for (EditPoint p: pivotPoints) {
            if (p == point) {
                continue;
            }
            float dx = point.x - p.x;
            float dy = point.y - p.y;
            p.x = x - dx;
            p.y = y - dy;
        }

        // Assigned only after the loop, because the loop reads point's old coordinates to compute
        // offsets.
        point.x = x;
        point.y = y;

    }

    /**
     * Shifts every point of the unit by the given offset.
     *
     * @param dx
     * @param dy
     */
    public void moveWhole(float dx, float dy) {
        for (EditPoint p: mPoints) {
            p.x += dx;
            p.y += dy;
        }
    }

    public void updateAssets() {
        for (EditEdge e: mEdges) {
            e.setPictureId(e.getPictureId());
        }
    }

    /**
     * With no upper edge (parent is the base), the new point sits 120 units along x. Otherwise it
     * sits 40 units away at the upper edge's angle plus a random multiple of 30 degrees (0 to
     * 330), using sin for x and cos for y.
     */
    public EditPoint addPointWithEdge(EditPoint parent) {

        float dx = 120, dy = 0;

        EditEdge upper = getUpperEdgeOf(parent);
        if (upper != null) {
            double ang = upper.getAngle() + ((int)(Math.random() * 12))*30 ;
            ang = Math.toRadians(ang);
            dx = (float) (40 * Math.sin(ang));
            dy = (float) (40 * Math.cos(ang));
        }

        EditPoint newPoint;
        newPoint = new EditPoint(parent.x + dx, parent.y + dy);

        newPoint.mId = getNewId();
        newPoint.setOwnUnit(this);
        newPoint.setParent(parent);

        EditEdge newEdge = new EditEdge();
        newEdge.setPoints(parent, newPoint);

        mPoints.add(newPoint);
        mEdges.add(newEdge);
        // Relinks after adding, so parent's mDescendants includes the new point.
        setParentsAndDescendants();

        return newPoint;
    }

    /**
     * Recursively flags the point, its upper edge and everything under it, so removal can happen
     * afterwards in one pass.
     */
    private void markDescendantsAsDeleted(EditPoint point) {
        point.mDeleted = true;
        EditEdge upper = getUpperEdgeOf(point);
        if (upper != null) {
            upper.mDeleted = true;
        }
        for (EditPoint desc: point.mDescendants) {
           markDescendantsAsDeleted(desc);
        }
    }

    /**
     * Iterator removal allows deleting while traversing; each removed point is also unhooked from
     * its parent's descendant list.
     */
    private void deleteMarkedDescendants() {
        for (Iterator<EditPoint> pit = mPoints.iterator(); pit.hasNext();) {
            EditPoint ptd = pit.next();
            if (ptd.mDeleted) {
                ptd.getParent().mDescendants.remove(ptd);
                pit.remove();
            }
        }

        for (Iterator<EditEdge> eit = mEdges.iterator(); eit.hasNext();) {
            EditEdge edge = eit.next();
            if (edge.mDeleted) {
                eit.remove();
            }
        }
    }

    /**
     * Mark first, then remove, then rebuild links from the remaining ids.
     */
    public void deletePoint(EditPoint point) {
        markDescendantsAsDeleted(point);
        deleteMarkedDescendants();
        setParentsAndDescendants();
    }

    /**
     * Returns the first edge ending at point, or null for the base point or an unlinked point.
     */
    public EditEdge getUpperEdgeOf(EditPoint point) {
        for (EditEdge e: mEdges) {
            if (e.mEnd == point) {
                return e;
            }
        } 
        return null;
    }

    public Set<EditEdge> getImmediateBottomEdgesOf(EditPoint point) {
        HashSet<EditEdge> downs = new HashSet<EditEdge>();
        for (EditEdge e: mEdges)  {
            if (e.mStart == point) {
                downs.add(e);
            }
        }
        return downs;
    }

    /**
     * For each descendant, looks up the edge joining it to its parent by ids.
     */
    public Set<EditEdge> getAllBottomEdgesOf(EditPoint rpoint) {
        Set<EditEdge> edgesContainer = new HashSet<EditEdge>();
        
        if (rpoint.mDescendants != null) {
            for (EditPoint point: rpoint.mDescendants) {
                EditEdge edge = findEdgeByPointsId(point.mParentId, point.mId);
                edgesContainer.add(edge);
            }
        }
        
        return edgesContainer;
    }

    /**
     * One more than the largest id; gives 0 for an empty unit.
     */
    private int getNewId() {
        int max = -1;
        for (EditPoint p: mPoints) {
            if (p.mId > max)
                max = p.mId;
        }
        return max + 1;
    }

    /**
     * Null when no point is marked base, as after makeEmpty.
     */
    public EditPoint getBasePoint() {
        for (EditPoint point: mPoints) {
            if (point.isBase()) {
                return point;
            }
        }
        return null;
    }

    public static EditUnit makeInitUnit(boolean withInitEdge) {
        EditUnit initUnit = new EditUnit();
        EditPoint p1 = new EditPoint(0, 0);
        p1.setBase(true);
        p1.setOwnUnit(initUnit);
        p1.mId = 0;
        initUnit.mPoints.add(p1);
        if (withInitEdge) {
            initUnit.addPointWithEdge(p1);
        }
        
        return initUnit;
    }
    
    public static EditUnit makeEmpty() {
        EditUnit emptyUnit = new EditUnit();
        return emptyUnit;
    }

    /**
     * clear leaves mMeta and mActiveEdge untouched; only the point list is rebuilt with a fresh
     * base point of id 0.
     */
    public void reset() {
        clear();
        EditPoint p1 = new EditPoint(0, 0);
        p1.setBase(true);
        p1.setOwnUnit(this);
        p1.mId = 0;
        mPoints.add(p1);
    }

    public void clear() {
        mName = "";
        mPoints.clear();
        mEdges.clear();
        mFreeEdges.clear();
    }

    @Override
    protected EditUnit clone() throws CloneNotSupportedException {
        // The result of super.clone is discarded; the copy is built through set.
        super.clone();
        EditUnit clone = new EditUnit();
        clone.set(this);

        return clone;
    }

    /**
     * Order matters: cloned points must exist before parents are resolved, edges are created from
     * those parents, and only then can copyEdgesDataTo find matching edges. A clone failure is
     * printed and leaves a partial copy.
     */
    public void set(EditUnit src) {
        clear();

        try {
            for (EditPoint point: src.mPoints) {
                EditPoint pclone = point.clone();
                pclone.setOwnUnit(this);
                mPoints.add(pclone);
            }

            setParentsAndDescendants();
            linkEdges();
            src.copyEdgesDataTo(this);

            for (EditEdge freeEdge: src.mFreeEdges) {
                mFreeEdges.add(freeEdge.clone());
            }
            mMeta.set(src.mMeta);
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
    }

    public void updateInternalState() {
        setParentsAndDescendants();
        linkEdges();
    }

    /**
     * Parents are resolved in a first pass so the second pass sees current links; the second pass
     * tests every pair of points, so its cost grows with the square of the point count.
     */
    private void setParentsAndDescendants() {
        for (EditPoint point: mPoints) {
            if (!point.isBase())
                point.setParent(findPointById(point.mParentId));
        }

        for (EditPoint point: mPoints) {
            point.mDescendants.clear();
            for (EditPoint dp: mPoints) {
                if (dp.isDescendantOf(point))
                    point.mDescendants.add(dp);
            }
        }
    }

    /**
     * Replaces mEdges with fresh edges in mPoints order, so weights and pictures are lost until
     * copied back.
     */
    private void linkEdges() {
        mEdges = new LinkedList<EditEdge>();

        for (EditPoint point: mPoints) {
            if (!point.isBase()) {
                EditEdge edge = new EditEdge();
                edge.setPoints(point.getParent(), point);
                mEdges.add(edge);
            }
        }
    }

    /**
     * Edges are matched by their endpoint ids in either direction; the destination is then sorted
     * so its order follows the copied weights.
     */
    private void copyEdgesDataTo(EditUnit dstUnit) {
        for (EditPoint point: mPoints) {
            if (!point.isBase()) {
                EditEdge srcEdge = findEdgeByPointsId(point.mId, point.getParent().mId);
                EditEdge dstEdge = dstUnit.findEdgeByPointsId(point.mId, point.getParent().mId);
                if (dstEdge != null) {
                    dstEdge.mWeight = srcEdge.mWeight;
                    dstEdge.setPictureId(srcEdge.getPictureId());
                }
            }
        }
        dstUnit.sortEdgesByWeights();
    }

    public EditPoint findPointById(int id) {
        for (EditPoint point: mPoints) {
            if (point.getId() == id)
                return point;
        }
        return null;
    }

    /**
     * The match ignores direction. If an id is not found, the corresponding point is null.
     */
    public EditEdge findEdgeByPointsId(int id1, int id2) {
        EditPoint p1 = findPointById(id1);
        EditPoint p2= findPointById(id2);
        for (EditEdge edge: mEdges) {
            if ((edge.mStart == p1 && edge.mEnd == p2) ||
                (edge.mStart == p2 && edge.mEnd == p1))
                return edge;
        }
        return null;
    }

    /**
     * Picks the point nearest the free edge's start within 70 units; strict comparison keeps the
     * first found on ties. The edge is shifted so its start lands on that point, its end becomes a
     * new point with a fresh id, and weights are reset so the attached edge is last.
     */
    public boolean tryAttach(EditEdge free) {
        EditPoint startOfFree = free.mStart;
        float minDistance = Float.MAX_VALUE;
        EditPoint pointToAttach = null;
        float[] diff = new float[]{0, 0};

        // try to find the nearest point
        for (EditPoint p: mPoints) {
            float dist = startOfFree.distance(p);
            if (dist < 70.0F && dist < minDistance) {
                minDistance = dist;
                pointToAttach = p;
                diff[0] = p.x - startOfFree.x;
                diff[1] = p.y - startOfFree.y;
            }
        }

        if (pointToAttach != null) {
            free.moveBy(diff[0], diff[1]);
            free.mStart = pointToAttach;
            free.mEnd.setId(getNewId());
            free.mEnd.setParent(pointToAttach);
            free.mEnd.setOwnUnit(EditUnit.this);
            mPoints.add(free.mEnd);
            mEdges.add(free);
            setParentsAndDescendants();
            autoAssignWeights();

            return true;
        } else {
            return false;
        }

    }

    public boolean isLeaf(EditEdge edge) {
        return edge.mEnd.mDescendants.size() == 0;
    }

    /**
     * up moves toward the end of the list, so the last edge cannot move up and the first cannot
     * move down; null gives false.
     */
    public boolean canMoveOrder(EditEdge edge, boolean up) {
        if (edge != null) {
            int index = mEdges.indexOf(edge);
            return !((up && index == mEdges.size() - 1) || (!up && index == 0));
        } else {
            return false;
        }
    }

    public void doMoveOrder(EditEdge edge, boolean up) {
        if (!canMoveOrder(edge, up)) {
            return;
        }

        // The undo snapshot is taken before the list changes.
        UnitDrawingScene.getInstance().writeUndo();

        int index = mEdges.indexOf(edge);
        if (up) {
            int upperIndex = index + 1;
            mEdges.remove(index);
            mEdges.add(upperIndex, edge);
        } else {
            int bottomIndex = index - 1;
            mEdges.remove(index);
            mEdges.add(bottomIndex, edge);
        }
        autoAssignWeights();
    }


    /**
     * Weight equals list position, so sortEdgesByWeights reproduces the current order.
     */
    void autoAssignWeights() {
        for (int i = 0; i < mEdges.size(); i++) {
            mEdges.get(i).mWeight = i;
        }
    }

    /**
     * Ascending by weight; Collections.sort is stable, so equal weights keep their current
     * relative order.
     */
    public void sortEdgesByWeights() {
        Collections.sort(mEdges, new Comparator<EditEdge>() {
            @Override
            public int compare(EditEdge editEdge, EditEdge editEdge2) {
                return editEdge.mWeight - editEdge2.mWeight;
            }
        });
    }

    /**
     * At most one point ends up named "head", since all names are cleared first; a base point
     * leaves every name as it was.
     */
    public void setFaceable(EditPoint editPoint, boolean faceable) {
        if (editPoint.isBase()) {
            return;
        }

        for (EditPoint p: mPoints) {
            p.mSemanticName = null;
        }

        if (faceable) {
            editPoint.mSemanticName = "head";
        }
    }
}
