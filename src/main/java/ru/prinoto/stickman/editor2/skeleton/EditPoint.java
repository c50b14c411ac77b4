/*
 * Represents a skeleton point in model coordinates that forms a tree: each non-base point links to
 * a parent, and each parent collects its children in mDescendants. A base point is the root, and
 * the tree walks climb parent links until they reach a point marked base, so every chain must end
 * at one. The point also carries editor state: the fixed flag, its attachment role, a semantic
 * name, selection, deletion and the unit that owns it. Equality and hashing use only mId.
 */
package ru.prinoto.stickman.editor2.skeleton;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.utils.MathUtils;

public class EditPoint implements Cloneable {
    
    public float x;
    public float y;
    
    /**
     * Можно ли крепить к этой точке реборро другого юнита
     */
    public static final int NON_ATTACHABLE = 0;
    /**
     * Ребро другое юнита будет крепиться к этой точке
     */
    public static final int ATTACHABLE_MASTER = 1;
    /**
     * Ребро этого юнита будет крепиться к другой точке, а  текущая точка/ребро - ведомые
     */
    public static final int ATTACHABLE_SLAVE = 2;
    
    /**
     * Holds one of the three constants above and starts as NON_ATTACHABLE (0).
     */
    public int mAttachable;

    /**
     * Если этот компонент является мастером для построения других компонентов и их атрибуты будут привязаны к
     * его атрибутам, то этот параметр хранит их названия (например, для рендва глаз/бровей)
     */
    public String mSemanticName;
    
    /**
     * Could this point be moved or not
     */
    public boolean mFixed = false;
    
    /**
     * Could be -1
     */
    public int mParentId = -1;
    
    /**
     * Filled by setParent called on each child.
     */
    protected List<EditPoint> mDescendants = new LinkedList<EditPoint>();
    
    private EditPoint mParent; // for base parent is null
    private boolean mIsBase = false;
    private EditUnit mOwnUnit;
    
    private boolean mSelected = false;
    public int mId = -1;
    
    public boolean mDeleted = false;
    
    public EditPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
    
    /**
     * Puts the copy under the same parent as p, which also appends it to that parent's
     * descendants. Id, flags and base state keep their defaults.
     */
    EditPoint(EditPoint p) {
        this.x = p.x;
        this.y = p.y;
        setParent(p.getParent());
    }
    
    @Override
    protected EditPoint clone() throws CloneNotSupportedException {
        // Copies the coordinates, ids, base state and flags, but not the parent link, descendants,
        // owning unit or selection, so the clone is detached until it is linked again.
        EditPoint copy = new EditPoint(this.x, this.y);
        copy.mParentId = this.mParentId;
        copy.setId(mId);
        copy.setBase(isBase());
        copy.mFixed = mFixed;
        copy.mAttachable = mAttachable;
        copy.mSemanticName = mSemanticName;
        return copy;
    }

    public void copyCoordFrom(EditPoint source) {
        this.x = source.x;
        this.y = source.y;
    }
    
    public void setParent(EditPoint point) {
        mParent = point;
        // Records the parent's id as it is at this moment.
        mParentId = point.mId;
        point.mDescendants.add(this);
    }
    
    public EditPoint getParent() {
        return mParent;
    }
    
    public void setFixed(boolean f) {
        this.mFixed = f;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setBase(boolean isBase) {
        this.mIsBase = isBase;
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

    public void setOwnUnit(EditUnit unit) {
        this.mOwnUnit = unit;
    }

    public EditUnit getOwnUnit() {
        return mOwnUnit;
    }

    public int getProximity() {
        int prox = 0;
        EditPoint curPoint = this;
        // A base point gives 0, its child 1 and a grandchild 2.
        while (!curPoint.isBase()) {
            curPoint = curPoint.getParent();
            prox++;
        }
        return prox;
    }

    public boolean isDescendantOf(EditPoint point) {
        // A point is never its own descendant, and a base point is never anyone's, because the
        // loop doesn't run for it.
        if (point == this) return false;
        EditPoint curPoint = this;
        while (!curPoint.isBase()) {
            curPoint = curPoint.getParent();
            if (curPoint == point) {
                return true;
            }
        }
        return false;
    }

    public float getDistanceFromParent() {
        // For example, a parent at (0,0) and a point at (3,4) give 5.
        return this.isBase() 
                ? 0 
                : (float) Math.sqrt((getParent().x - x) * (getParent().x - x) + (getParent().y - y)*(getParent().y - y));
    }

    public void add(EditPoint second) {
        x += second.x;
        y += second.y;
    }

    public void minus(EditPoint second) {
        x -= second.x;
        y -= second.y;
    }

    public void reset() {
        this.x = 0;
        this.y = 0;
    }

    public float distance(EditPoint another) {
        return MathUtils.getLength(this.x, this.y, another.x, another.y);
    }

    public float distance(float ax, float ay) {
        return MathUtils.getLength(this.x, this.y, ax, ay);
    }
    
    @Override
    public boolean equals(Object o) {
        // Points that still have the default id -1 all compare equal.
        EditPoint another = (EditPoint) o;
        return mId == another.mId;
    }
    
    @Override
    public int hashCode() {
        return mId;
    }
}
