package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The edited item: its skeleton, its bone pictures (by id) and the undo stack
 */
public class UnitDrawingScene {

    private static UnitDrawingScene sInstance;

    private EditUnit mUnit = EditUnit.makeInitUnit(false);
    private Map<Integer, BonePicture> mPictures = new TreeMap<>();
    private UndoEditManager mUndoManager = new UndoEditManager();

    private UnitDrawingScene() {
    }

    public static UnitDrawingScene getInstance() {
        if (sInstance == null) {
            sInstance = new UnitDrawingScene();
        }
        return sInstance;
    }

    public EditUnit unit() {
        return mUnit;
    }

    /**
     * A new item: only the base point, no pictures, no undo
     */
    public void reset() {
        mUnit.reset();
        mUnit.mPack = CustomUnitIO.PACK_CUSTOM_ITEMS;
        mUnit.mMeta = new UnitMeta();
        mUnit.mActiveEdge = null;
        mPictures.clear();
        mUndoManager.cleanUndo();
    }

    public void writeUndo() {
        mUndoManager.writeUndo(mUnit);
    }

    public void undo() {
        mUndoManager.undo(mUnit);
    }

    public boolean hasUndo() {
        return mUndoManager.isUndoAvailable();
    }

    /**
     * @param orEmpty if there is no such picture: true - the shared empty picture, false - null
     */
    public BonePicture getPictureById(int id, boolean orEmpty) {
        BonePicture pic = mPictures.get(id);
        if (pic == null && orEmpty) {
            return BonePicture.empty();
        }
        return pic;
    }

    public BonePicture createEmptyPicture(int id, boolean register) {
        BonePicture pic = new BonePicture();
        pic.mId = id;
        BonePicture.reserveId(id);
        if (register) {
            mPictures.put(id, pic);
        }
        return pic;
    }

    /**
     * All the registered pictures, by id
     */
    public Collection<BonePicture> getPictures() {
        return mPictures.values();
    }

    /**
     * Pictures of the unit's bones
     */
    public Set<BonePicture> getUsedPictures() {
        Set<BonePicture> used = new HashSet<>();
        for (EditEdge edge : mUnit.mEdges) {
            BonePicture pic = getPictureById(edge.getPictureId(), false);
            if (pic != null) {
                used.add(pic);
            }
        }
        return used;
    }

    public boolean isMultiframed() {
        for (BonePicture pic : getUsedPictures()) {
            if (pic.mFrames.size() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cuts the empty borders of the used pictures
     */
    public void optimizeBitmaps() {
        for (BonePicture pic : getUsedPictures()) {
            pic.trim();
            for (BonePicture.PictureFrame frame : pic.mFrames.values()) {
                frame.ensureThumb();
            }
        }
    }

    /**
     * Scales the skeleton around its base point, and the pictures with it
     */
    public void scale(float factor) {
        EditPoint base = mUnit.getBasePoint();
        for (EditPoint p : mUnit.mPoints) {
            p.x = base.x + (p.x - base.x) * factor;
            p.y = base.y + (p.y - base.y) * factor;
        }
        for (BonePicture pic : mPictures.values()) {
            pic.scaleBy(factor);
        }
    }

    /**
     * Thumbnail of a bone picture, fitted into a square
     */
    public static Bitmap makeThumb(Bitmap bm, int xpad, int ypad) {
        int size = CustomUnitIO.THUMB_SIZE;
        Bitmap thumb = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(Color.TRANSPARENT);
        float scale = Math.min(((float) size) / bm.getWidth(), ((float) size) / bm.getHeight());
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate((size - bm.getWidth() * scale) / 2, (size - bm.getHeight() * scale) / 2);
        new Canvas(thumb).drawBitmap(bm, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return thumb;
    }

    /**
     * Saves the item at src again as dst
     *
     * @param withSvg keep the pictures' vector sources
     * @param newHumanName the copy's name to show, null keeps the original's
     */
    public static void copyItem(File src, File dst, boolean withSvg, String newHumanName) throws Exception {
        UnitDrawingScene scene = new UnitDrawingScene();
        EditUnit unit = CustomUnitIO.loadItemFromPath(src.getAbsolutePath(), scene);
        if (newHumanName != null) {
            unit.mMeta.name = newHumanName;
        }
        Bitmap thumb = ZipUtils.getBitmap(src.getAbsolutePath(), "thumb.png");
        if (dst.getParentFile() != null) {
            dst.getParentFile().mkdirs();
        }
        CustomUnitIO.save(scene, dst.getAbsolutePath(), dst.getName().replace(".ati", ""), unit.mPack, thumb, withSvg);
    }
}
