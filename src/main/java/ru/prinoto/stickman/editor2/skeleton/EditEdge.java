/*
 * Models one bone of a skeleton as an edge from a start point to an end point, and gives its
 * geometry: length, angle in degrees, bounding box, translation, rotation of the end around the
 * start, and a drawing matrix for the attached bone picture. Each new edge takes the next value of
 * a static counter as its id. matrix() and moveEndPoint() both use the single static matrix
 * sOpsMat, so the matrix returned by matrix() is overwritten by the next such call on any edge and
 * must be used or copied first. Equality and hashing go by the endpoint ids only.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Matrix;
import android.graphics.RectF;

import ru.prinoto.stickman.utils.MathUtils;

public class EditEdge implements Cloneable {
   
    public static final int DEFAULT_LENGTH = 40;

    /**
     * Counter shared by all edges and raised once per construction, so the first edge gets id 0,
     * the second 1, and so on.
     */
    private static int EDGE_ID = 0;
    
    public EditPoint mStart;
    public EditPoint mEnd;
    
    private int mId = EDGE_ID++;
    
    /**
     * Copies of the endpoint ids taken by setPoints; they stay -1 when setPoints finds equal ids,
     * and toString prints them.
     */
    int mStartId = -1;
    int mEndId = -1;
    
    public int mWeight = 0;
    
    /**
     * ID чтобы не возиться с картинками
     */
    private int mPictureId = 0;
    public Matrix mBitmapMatrix = new Matrix();
    
    BonePicture mPicture = BonePicture.empty();
    
    boolean mDeleted = false;

    private static Matrix sOpsMat = new Matrix();
    
    EditEdge() {
        
    }
    
    public void setPoints(EditPoint start, EditPoint end) { 
        mStart = start;
        mEnd = end;
        
        // Equal ids, such as two fresh points that both have -1, are renumbered to 0 and 1 in the
        // points themselves, while mStartId and mEndId keep -1.
        if (mStart.mId == mEnd.mId) {
            // same ids: give the points default ids
            mStart.mId = 0;
            mEnd.mId = 1;
        }
        else {
            mStartId = mStart.mId;
            mEndId = mEnd.mId;    
        }
    }

    public void setPictureId(int pictureId) {
        // The picture is looked up before the id is stored, so mPicture and mPictureId are set
        // together.
        mPicture = UnitDrawingScene.getInstance().getPictureById(pictureId, true);
        this.mPictureId = pictureId;
    }
    
    public int getPictureId() {
        return mPictureId;
    }
    
    /**
     * Get length in model coordinates
     */
    public int getLength() {
        // Truncated toward zero: start (0,0) and end (3,4) give 5, and a true length of 5.9 also
        // gives 5.
        return (int) Math.hypot(mStart.x - mEnd.x, mStart.y - mEnd.y);
    }

    public void setLength(float len) {
        float dx = (mEnd.x - mStart.x);
        float dy = (mEnd.y - mStart.y);
        // Only the end moves, and its direction from the start is kept. For example, start (0,0),
        // end (3,4) and len 10 give ratio 2, so the end becomes (6,8).
        float ratio = len / getLength();
        mEnd.x = mStart.x + dx * ratio;
        mEnd.y = mStart.y + dy * ratio;
    }

    public boolean doesPointBelong(EditPoint point) {
        return mStart == point || mEnd == point;
    }

    public Matrix matrix() {
        // Applied in order: shift the picture so that its first frame's pad point sits at the
        // origin, rotate by the edge angle, then move the origin to the start point. The pad point
        // thus lands on mStart and the picture turns with the edge.
        sOpsMat.reset();
        sOpsMat.setTranslate(-mPicture.first().mXPad, -mPicture.first().mYPad);
        sOpsMat.postRotate(getAngle());
        sOpsMat.postTranslate(mStart.x, mStart.y);
        return sOpsMat;
    }

    public RectF getBoundingBox() {
        RectF res = new RectF();
        // set() may give an inverted rect, and the two unions normalise it. Start (10,0) and end
        // (0,5) give left 10, right 0; union with the start raises right to 10, and union with the
        // end lowers left to 0, giving [0,0,10,5].
        res.set(mStart.x, mStart.y, mEnd.x, mEnd.y);
        res.union(mStart.x, mStart.y);
        res.union(mEnd.x, mEnd.y);
        return res;
    }

    public int getProximity() {
        // An edge's depth is the number of parent steps from its start point up to a base point.
        return mStart.getProximity();
    }

    public float getAngle() {
        double rads = MathUtils.getAngle(mStart.x, mStart.y, mEnd.x, mEnd.y);
        // Degrees, because Matrix.postRotate and setRotate take degrees.
        float angle = (float) Math.toDegrees(rads);
        return angle;
    }

    @Override
    public boolean equals(Object o) {
        EditEdge another = (EditEdge) o;
        // Direction matters: an edge between ids 2 and 3 does not equal one between 3 and 2. The
        // hash of that first edge is 2 + 3 * 537 = 1613.
        return (mStart.mId == another.mStart.mId && mEnd.mId == another.mEnd.mId);
    }

    @Override
    public int hashCode() {
        return mStart.mId + mEnd.mId * 537;
    }
    
    @Override
    public String toString() {
        return "Edge: [" + mStartId + ", " + mEndId + "]";
    }
    
    /**
     * Двигает ребро/точку относительно текущего положения
     */
    public void moveBy(float dx, float dy) {
        mStart.x += dx;
        mStart.y += dy;
        mEnd.x += dx;
        mEnd.y += dy;
    }
    
    /**
     * Перемещает ребро в заданное положение
     */
    public void move(float x, float y) {
        // Puts the start exactly at (x,y), and the end keeps its offset. Start (1,1), end (4,5)
        // and move(0,0) give a shift of (-1,-1), so the end goes to (3,4).
        float diffX = x - mStart.x;
        float diffY = y - mStart.y;
        mStart.x += diffX;
        mStart.y += diffY;
        mEnd.x += diffX;
        mEnd.y += diffY;
    }

    public void moveEndPoint(float x, float y) {
        EditPoint point = mEnd;
        EditPoint parent = mStart;
        
        // Leaves the edge unchanged when the touch is within one unit of the start on either axis.
        if (Math.abs(parent.x - x) < 1 || Math.abs(parent.y - y) < 1) {
            return;
        }

        // peform rotation - 1
        double touch_rads = MathUtils.getAngle(parent.x, parent.y, x, y);
        double touch_angle = Math.toDegrees(touch_rads);
        
        double point_rads = MathUtils.getAngle(parent.x, parent.y, point.x, point.y);
        double point_angle = Math.toDegrees(point_rads);
        
        // Turn needed to bring the current end direction onto the touch direction.
        float angle_diff = (float) (touch_angle - point_angle);
                
        // perform shift - 2
        // Calculate moving point position offset
        float dx = point.x - parent.x;
        float dy = point.y - parent.y;
        float mlength = (float) Math.hypot(dx, dy);
                
        // Calculate touch length offset
        float dtx = x - parent.x;
        float dty = y - parent.y;
        float tlength = (float) Math.hypot(dtx, dty);
                
        // Touch direction scaled to the current length (not applied)
        float new_x = dtx / tlength * mlength;
        float new_y = dty / tlength * mlength;

        // do the movements now
        sOpsMat.reset();
        // The rotation pivots on the start point, so the end follows the touch direction while the
        // edge keeps its length.
        sOpsMat.setRotate(angle_diff, parent.x, parent.y);
        float[] points = {point.x, point.y};
        sOpsMat.mapPoints(points);
        
        point.x = points[0];
        point.y = points[1];
    }
    
    public int getId() {
        return mId;
    }

    public boolean isFree() {
        // Free means the start is neither a base point nor linked to a parent.
        return !mStart.isBase() && mStart.getParent() == null;
    }

    @Override
    protected EditEdge clone() throws CloneNotSupportedException {
        super.clone();
        // An edge whose points belong to a unit cannot be cloned.
        if (mStart.getOwnUnit() != null || mEnd.getOwnUnit() != null) {
            throw new CloneNotSupportedException();
        }
        
        EditEdge copy = new EditEdge();
        EditPoint start = mStart.clone();
        EditPoint end = mEnd.clone();
        
        // The copy gets a new edge id from the counter. setPictureId looks its picture up again
        // rather than sharing this one's.
        copy.setPictureId(getPictureId());
        copy.mWeight = mWeight;
        
        // The cloned points keep their ids, so setPoints changes them only if the ids are equal.
        copy.setPoints(start, end);
        
        return copy;
    }
}
