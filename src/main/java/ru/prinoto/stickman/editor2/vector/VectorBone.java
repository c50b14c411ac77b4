/*
 * Holds a bone's picture as a set of numbered frames (states), each with a bitmap, a thumbnail, a
 * vector command stack and x/y padding, plus the bone length and one active state. Frame ids come
 * from genNextFrameId as one more than the largest key. Bone ids and picture ids share one static
 * counter, which each constructor call and genNextPictureId advance. Frames are added, copied,
 * deleted, scaled and trimmed in place. activeFrame needs mActiveState to name an existing key:
 * addFrame sets it for a map's first frame, and deleteFrame moves it when the active frame is
 * removed.
 */
package ru.prinoto.stickman.editor2.vector;

import android.graphics.Bitmap;

import com.lansatro.commons.utils.BitmapUtils;

import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.editor2.BitmapCropper;
import ru.prinoto.stickman.editor2.skeleton.UnitDrawingScene;

public class VectorBone {

    public static final int DEFAULT_LEN = 100;

    public int mLength = DEFAULT_LEN;
    /**
     * -1 means no frame is active yet; transient keeps this value out of Java serialization.
     */
    public transient int mActiveState = -1;
    public Map<Integer, PictureFrame> mFrames = new HashMap<>();
    public int mId;
    private static int BONE_PIC_GLOBAL_ID = 0;

    /**
     * Building sEmpty runs the constructor and bumps the counter to 1 before the static block
     * resets its id to 0, so the first other bone gets id 2.
     */
    private static VectorBone sEmpty = new VectorBone();
    static {
        sEmpty.mId = 0;
    }


    public VectorBone() {
        mId = ++BONE_PIC_GLOBAL_ID;
    }

    /**
     * Throws rather than returning null, both for the -1 not-initialized marker and for a key
     * absent from the map.
     */
    public PictureFrame activeFrame() {
        if (mActiveState == -1) {
            throw new IllegalStateException("VectorBonePic not initialized");
        }
        if (!mFrames.containsKey(mActiveState)) {
            throw new IllegalStateException("no such state " + mActiveState);
        }
        return mFrames.get(mActiveState);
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
     * Creates a frame when the map is empty, so this never fails on an empty bone; first means the
     * first entry in HashMap iteration order, which does not follow insertion order.
     */
    public PictureFrame first() {
        if (mFrames.isEmpty()) {
            addFrame();
        }
        return mFrames.entrySet().iterator().next().getValue();
    }

    /**
     * Unlike first(), adds no frame, so on an empty map iterator().next() throws
     * NoSuchElementException.
     */
    public int firstState() {
        return mFrames.entrySet().iterator().next().getKey();
    }

    /**
     * Only the frame that brings the map to size 1 becomes active; later frames leave the active
     * state unchanged.
     */
    public int addFrame() {
        int id = genNextFrameId();
        mFrames.put(id, new PictureFrame());
        if (mFrames.size() == 1) {
            mActiveState = id;
        }
        return id;
    }

    public void deleteFrame(int state) {
        if (mFrames.size() == 1) { // don't delete the last one
            return;
        }

        // Removing an absent state leaves the map as is; if the active frame goes, the active
        // state moves to the first remaining key in iteration order.
        mFrames.remove(state);
        if (state == mActiveState) {
            mActiveState = mFrames.keySet().iterator().next();
        }
    }

    /**
     * Adds an untrimmed copy under a new id and returns that id; the active state stays where it
     * was.
     */
    public int copyFrameOfState(int state) {
        PictureFrame frame = mFrames.get(state);
        if (frame == null) {
            throw new NullPointerException();
        }
        int id = genNextFrameId();
        mFrames.put(id, frame.copy(false));
        return id;
    }

    /**
     * Returns the largest key plus one, or 0 for an empty map; e.g. keys {0, 3} give 4, so ids
     * freed below the maximum are not reused.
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
    }

    /**
     * The clone gets a fresh id from the counter and trimmed frame copies under the same keys; its
     * active state is its own first key, not this bone's active state, and an empty bone makes
     * firstState throw.
     */
    protected VectorBone trimmedCopy() {
        VectorBone clone = new VectorBone();
        for (Map.Entry<Integer, PictureFrame> e : mFrames.entrySet()) {
            clone.mFrames.put(e.getKey(), e.getValue().copy(true));
        }
        clone.mActiveState = clone.firstState();
        return clone;
    }

    /**
     * Shares the counter with the constructor, so picture ids and bone ids come from one
     * increasing sequence.
     */
    public static int genNextPictureId() {
        return ++VectorBone.BONE_PIC_GLOBAL_ID;
    }

    public static VectorBone empty() {
        return sEmpty;
    }

    public static class PictureFrame {
        public Bitmap mBitmap = BitmapUtils.sOnePixel; //during the session bitmap is saved here
        public Bitmap mThumb = BitmapUtils.sOnePixel;

        public CommandStack mCommands = new CommandStack();
        public int mXPad;
        public int mYPad;

        public void scaleBy(float scaleFactor) {
            // Compound *= truncates back to int, e.g. a pad of 7 scaled by 1.5 becomes 10; each
            // bitmap side is kept at least 1 pixel, so a 1x1 bitmap stays 1x1 at 0.5.
            mXPad *= scaleFactor;
            mYPad *= scaleFactor;

            if (mBitmap != null) {
                mBitmap = Bitmap.createScaledBitmap(mBitmap, Math.max((int)(mBitmap.getWidth()*scaleFactor), 1),
                        Math.max((int)(mBitmap.getHeight()*scaleFactor), 1),
                        true);
            }
        }

        public void trim() {
            if (mBitmap != null) {
                BitmapCropper.Crop crop = BitmapCropper.crop(mBitmap, 0);
                mBitmap = crop.mBm;
                // Pads drop by the left and top offsets the crop reports, e.g. a pad of 5 with a
                // left offset of 12 becomes -7.
                mXPad -= crop.mCropLeft;
                mYPad -= crop.mCropTop;
            }
        }

        public void ensureThumb() {
            mThumb = mBitmap == null ? null : UnitDrawingScene.makeThumb(mBitmap, mXPad, mYPad);
        }

        protected PictureFrame copy(boolean trim) {
            PictureFrame clone = new PictureFrame();
            clone.mXPad = mXPad;
            clone.mYPad = mYPad;
            if (mBitmap != null) {
                // The copy is ARGB_8888 and immutable; trimming then replaces it with the cropped
                // bitmap.
                clone.mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
                if (trim) {
                    clone.trim();
                }
            }
            clone.mThumb = mThumb; //thumb is shared, not copied
            clone.mCommands = mCommands.copy();
            return clone;
        }
    }
}
