/*
 * Stores one bone's pictures as frames keyed by an integer state in a TreeMap, so iteration goes
 * in ascending state order and the first entry has the lowest state. Frame ids come from
 * genNextFrameId, one more than the highest key. Picture ids come from a static counter that
 * reserveId can move upward. Each PictureFrame holds a bitmap, a thumbnail, its drawing commands
 * and the pads; scaleBy and trim act on every frame.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Bitmap;

import com.lansatro.commons.utils.BitmapUtils;

import java.util.Map;
import java.util.TreeMap;

import ru.prinoto.stickman.editor2.BitmapCropper;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;

/**
 * Multi-state picture of one bone: state -> frame
 */
public class BonePicture {

    /**
     * -1 means no active state; addFrame and setState set it when the first frame appears.
     */
    public int mActiveState = -1;
    public Map<Integer, PictureFrame> mFrames = new TreeMap<>();
    public int mId;
    /**
     * Shared by every instance: each constructor and genNextPictureId increments it first, so ids
     * start at 1.
     */
    private static int BONE_PIC_GLOBAL_ID = 0;

    private static BonePicture sEmpty = new BonePicture();
    static {
        // The constructor gave sEmpty id 1; it is reset to 0 here, so the shared empty picture has
        // id 0.
        sEmpty.mId = 0;
    }

    public BonePicture() {
        mId = ++BONE_PIC_GLOBAL_ID;
    }

    public void scaleBy(float scaleFactor) {
        for (Map.Entry<Integer, PictureFrame> e : mFrames.entrySet()) {
            e.getValue().scaleBy(scaleFactor);
        }
    }

    public void trim() {
        for (Map.Entry<Integer, PictureFrame> e : mFrames.entrySet()) {
            e.getValue().trim();
        }
    }

    /**
     * An empty picture gets a frame first, so this always returns a frame. firstState has no such
     * step and needs at least one frame.
     */
    public PictureFrame first() {
        if (mFrames.isEmpty()) {
            addFrame();
        }
        return mFrames.entrySet().iterator().next().getValue();
    }

    public int firstState() {
        return mFrames.entrySet().iterator().next().getKey();
    }

    public int addFrame() {
        int id = genNextFrameId();
        mFrames.put(id, new PictureFrame());
        // Only the first frame added becomes active; later frames leave the active state
        // unchanged.
        if (mFrames.size() == 1) {
            mActiveState = id;
        }
        return id;
    }

    public void deleteFrame(int state) {
        // The last frame is never removed, so a picture keeps at least one frame.
        if (mFrames.size() == 1) { // don't delete the last one
            return;
        }

        mFrames.remove(state);
        if (state == mActiveState) {
            // After the active frame is deleted, the lowest remaining state becomes active.
            mActiveState = mFrames.keySet().iterator().next();
        }
    }

    public int copyFrameOfState(int state) {
        PictureFrame frame = mFrames.get(state);
        if (frame == null) {
            // An unknown state throws rather than copying nothing.
            throw new NullPointerException();
        }
        int id = genNextFrameId();
        mFrames.put(id, frame.copy());
        return id;
    }

    /**
     * Returns 0 for no frames; with keys {0, 2} it returns 3, so gaps left by deletions are not
     * reused.
     */
    int genNextFrameId() {
        int max = -1;
        for (Map.Entry<Integer, PictureFrame> e : mFrames.entrySet()) {
            if (e.getKey() > max) {
                max = e.getKey();
            }
        }
        return max + 1;
    }

    public void reset() {
        mActiveState = -1;
        mFrames.clear();
    }

    public void setState(int state, PictureFrame frame) {
        mFrames.put(state, frame);
        if (mActiveState == -1) {
            mActiveState = state;
        }
    }

    public static int genNextPictureId() {
        return ++BonePicture.BONE_PIC_GLOBAL_ID;
    }

    /**
     * Keeps the generated ids above an id that came from outside (a loaded file)
     */
    static void reserveId(int id) {
        // The counter only ever moves up: reserving 5 while it is 8 keeps 8, and the next id is
        // then 9.
        BONE_PIC_GLOBAL_ID = Math.max(BONE_PIC_GLOBAL_ID, id);
    }

    public static BonePicture empty() {
        return sEmpty;
    }

    public static class PictureFrame {
        /**
         * Defaults to the shared one-pixel bitmap; it can be null, and every method checks for
         * null before using it.
         */
        public Bitmap mBitmap = BitmapUtils.sOnePixel; //during the session bitmap is saved here
        public Bitmap mThumb = BitmapUtils.sOnePixel;

        public CommandsQueue mCommands = new CommandsQueue();
        public int mXPad;
        public int mYPad;

        public void scaleBy(float scaleFactor) {
            // The int pads are scaled and truncated, so 15 * 0.5 gives 7.
            mXPad *= scaleFactor;
            mYPad *= scaleFactor;

            if (mBitmap != null) {
                // Each side is kept at least 1 px, so a strong downscale cannot produce a
                // zero-sized bitmap.
                mBitmap = Bitmap.createScaledBitmap(mBitmap, Math.max((int)(mBitmap.getWidth()*scaleFactor), 1),
                        Math.max((int)(mBitmap.getHeight()*scaleFactor), 1),
                        true);
            }
            // svg source is kept in the painter's coordinates, with the bone start at 0,0
            mCommands.scaleCommands(scaleFactor, new float[]{0, 0});
        }

        public void trim() {
            if (mBitmap != null) {
                BitmapCropper.Crop crop = BitmapCropper.crop(mBitmap, 0);
                if (crop.mBm != null) { // a blank picture stays as it is
                    mBitmap = crop.mBm;
                    // The pads are reduced by the margins cut from the left and top.
                    mXPad -= crop.mCropLeft;
                    mYPad -= crop.mCropTop;
                }
            }
        }

        public void ensureThumb() {
            // A null bitmap gives a null thumbnail.
            mThumb = mBitmap == null ? null : UnitDrawingScene.makeThumb(mBitmap, mXPad, mYPad);
        }

        protected PictureFrame copy() {
            PictureFrame clone = new PictureFrame();
            clone.mXPad = mXPad;
            clone.mYPad = mYPad;
            if (mBitmap != null) {
                // The copy gets its own immutable ARGB_8888 bitmap and cloned commands, so later
                // edits to one frame do not reach the other.
                clone.mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
            clone.mThumb = mThumb; //thumb is shared, not copied
            clone.mCommands = mCommands.clone();
            return clone;
        }
    }
}
