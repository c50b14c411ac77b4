/*
 * Holds an animation as an ordered list of frames, together with shared unit assets, size, audio,
 * per-item state animations and speed pivot points. The current frame is tracked as an object, and
 * navigation finds its position with indexOf each time. Editing methods change mFrames and then
 * resize the pivot points to the new frame count. generateMovie builds a second Scene, flagged as
 * a movie, by interpolating between each pair of neighbouring frames; it shares assets, size and
 * audio with its source and then replays per-item state animations over the result. Loading parses
 * the model, links units, makes the first frame current and only then loads assets.
 */
package ru.prinoto.stickman.units;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.google.inject.Inject;
import com.google.inject.internal.Preconditions;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import roboguice.util.Ln;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.audio.AudioData;
import ru.prinoto.stickman.editor2.widget2.VariableSpeedFragment;
import ru.prinoto.stickman.interpolator.ConstantLengthInterpolator;

public class Scene {

    private StickmanApp mApp = StickmanApp.sInstance;
    private UndoManager mUndoManager = new UndoManager(this);

    public List<Frame> mFrames = new ArrayList<Frame>();
    public SceneSize mSize = SceneSize.getDefault();
    public SceneMetadata mMetadata = new SceneMetadata();
    public AudioData mAudioData = new AudioData();
    /**
     * HashMap<itemName, UnitAnimationData>
     */
    public HashMap<String, UnitAnimation> mUnitAnimations = new HashMap<String, UnitAnimation>();
    /**
     * Multipliers for each source span, applied to mInterframesNum in generateMovie; only movies
     * get a filled array, and while it is empty getSpeedMod returns 1 for every index.
     */
    private float[] mSpeedMods = new float[0];

    private boolean mIsMovie = false;
    /**
     * Starts from the second entry of the settings' interframe counts; generateMovie copies it to
     * the movie and scales it per span by the speed mods.
     */
    public int mInterframesNum = StickmanApp.getSettings().INTERFRAMES_NUMBER[1];
    public String mLastSavedName;

    private String mUnlockedUnitName = "";

    public UnitAssets mUnitsAssets = new UnitAssets();
    /**
     * Built from the UnitAssets held at field initialisation; replacing mUnitsAssets later, as
     * generateMovie does on the movie, does not change the assets this FaceSet was given.
     */
    FaceSet mFaces = new FaceSet(mUnitsAssets);
    /**
     * Set only on movies and points back to the scene they were generated from;
     * translateSrcRangeToMovieRange reads its frame count for the whole-scene range.
     */
    private Scene mSource;

    // {frame_start, frame_end}
    transient int [] mActiveRange = { 0, 0 };

    /**
     * Navigation uses mFrames.indexOf on this object, so it should be an element of mFrames; if it
     * is null or absent, the index is -1.
     */
    private Frame mCurrentFrame;

    public Frame currentFrame() {
        return mCurrentFrame;
    }

    public void setCurrentFrame(Frame f) {
        mCurrentFrame = f;
    }

    public void setCurrentIndex(int index) {
        // Only the upper bound is clamped: with 3 frames, index 5 selects index 2, while a
        // negative index reaches List.get and throws.
        setCurrentFrame(getFrameByIndex(index >= getFramesNumber() ? getFramesNumber() - 1 : index));
    }

    @Inject
    public SceneManager mSceneManager;

    public List<Frame> getFrames() {
        return mFrames;
    }

    public UndoManager getUndoManager() {
        return mUndoManager;
    }

    public boolean isMovie() {
        return mIsMovie;
    }

    public void resetBackgroundMoves() {
        for (Frame fr : mFrames) {
            fr.mBgMove.reset();
        }
    }

    public UnitAssets.EdgeAsset getDrawable(UnitAssets.EdgeKey keyEdge, int state) {
        return mUnitsAssets.getDrawable(keyEdge, state);
    }

    public int getEdgeWeight(String itemName, int pointId1, int pointId2, int type, boolean mirrored) {
        return mUnitsAssets.getEdgeWeight(itemName, pointId1, pointId2, type, mirrored);
    }

    public void finishMove(UPoint captured) {
        // A null point, or a point with no host unit, is ignored.
        if (captured != null && captured.getHostUnit() != null) {
            Unit unit = captured.getHostUnit();
            unit.onFinishMove();
        }
    }

    /**
     * Inserts after the current frame, or at position 0 if the current frame is not in the list.
     * showNext then makes the new frame current. No frame limit is checked here. Exceptions from
     * the manifest lookup or from asset loading are printed and swallowed, and the frame stays
     * inserted. Assets are added without freeing those already loaded.
     */
    public void addFrame(Frame f) {
        int ind = mFrames.indexOf(currentFrame());
        f.mScene = this;
        f.setId(generateFrameId());
        f.updateUnits();
        mFrames.add(ind+1, f);
        updateSpeedPoints();
        showNext();
        Set<String> itemsToLoad = new HashSet<String>();
        try {
            for (Unit unit : f.getUnits()) {
                Manifest.Item item = Manifest.getInstance().findItemByFullName(unit.getName());
                if (item != null)
                    itemsToLoad.add(item.makeFullName());
            }
            loadResources(itemsToLoad, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean addFrame() {
        // Returns false once mMaxFrames is reached. Otherwise one of three cases applies: a first
        // blank frame, a clone of the last frame, or one frame interpolated between the current
        // frame and the next.
        if (getFramesNumber() >= StickmanApp.getSettings().mMaxFrames)
            return false;
        int ind = mFrames.indexOf(currentFrame());

        // if it's the very beginning
        if (mFrames.isEmpty()) {
            // showNext then sees index -1 for the null current frame, and since -1 < 0 it selects
            // this frame at index 0.
            mFrames.add(new Frame(this, 0));
        }
        // if it's the very end of scene
        else if (isEnd()) {
            Frame f = currentFrame().clone();
            f.setId(generateFrameId());
            mFrames.add(ind+1, f);
        }
        else {
            Frame next = mFrames.get(getCurrentIndex()+1);
            // Interpolation runs while the units' edges are in proximity order, and layer order is
            // restored right after it.
            sortEdgesByProximity();
            List<Frame> interm = new ConstantLengthInterpolator().interpolate(currentFrame(), ind, next, 1, this);
            sortEdgesByLayer();
            Frame f = interm.get(0);
            f.setId(generateFrameId());
            currentFrame().copyState(f);
            f.updateUnits();
            mFrames.add(ind + 1, f);
        }
        updateSpeedPoints();
        showNext();
        return true;
    }

    // Insert frame (not generated) at given place unless max frames count is reached.
    public void insertFrame(Frame frm, int ind) {
        if (getFramesNumber() < StickmanApp.getSettings().mMaxFrames) {
            mFrames.add(ind, frm);
        }
        // The pivot points are resized even when the limit stopped the insert; the inserted frame
        // gets no new id and the current frame does not change.
        updateSpeedPoints();
    }

    public boolean removeCurrentFrame() {
        // The last remaining frame is never removed.
        if (getFramesNumber() == 1) 
            return false;
        
        int ind = mFrames.indexOf(currentFrame());
        // The current frame moves to a neighbour before removal, so it stays an element of
        // mFrames: the next frame when removing the first, otherwise the previous one.
        if (ind == 0) {
            showNext();
        } else {
            showPrevious();
        }
        // The undo entry records the frame together with its index before removal.
        getUndoManager().addUndoDeleteFrame(mFrames.get(ind), ind);
        mFrames.remove(ind);
        updateSpeedPoints();
        return true;
    }

    private void updateSpeedPoints() {
        // Keeps one pivot entry per frame count, so generateMovie can turn them into per-span
        // speed values.
        mPivotPoints = VariableSpeedFragment.changeLength(mPivotPoints, getFramesNumber());
    }

    /**
     * 
     * @return true if curFrame has been changed 
     */
    public boolean showNext() {
        int index = mFrames.indexOf(currentFrame());
        // An absent current frame gives index -1, so this jumps to the first frame.
        if (index < mFrames.size()-1) {
            setCurrentFrame(mFrames.get(index+1));
            return true;
        }
        return false;
    }

    /**
     * 
     * @return true if curFrame has been changed 
     */
    public boolean showPrevious() {
        int index = mFrames.indexOf(currentFrame());
        if (index > 0) {
            setCurrentFrame(mFrames.get(index-1));
            return true;
        }
        return false;
    }

    public void ffToStart() {
        // Both ffToStart and ffToEnd throw on an empty frame list.
        setCurrentFrame(mFrames.get(0));
    }

    public void ffToEnd() {
        setCurrentFrame(mFrames.get(mFrames.size()-1));
    }

    public boolean isStart() {
        return mFrames.indexOf(currentFrame()) == 0;
    }

    public boolean isEnd() {
        return mFrames.indexOf(currentFrame()) == mFrames.size()-1;
    }

    public Frame getPreviousFrame() {
        int index = mFrames.indexOf(currentFrame());
        // Returns null at the first frame and when the current frame is not in the list.
        return index > 0 ? mFrames.get(index-1) : null;
    }

    public int getFramesNumber() {
        return mFrames.size();
    }

    public int getCurrentIndex() {
        return mFrames.indexOf(currentFrame());
    }

    public int getIndexOf(Frame frm) {
        return mFrames.indexOf(frm);
    }

    public Frame getFrameByIndex(int ind) {
        return mFrames.get(ind);
    }

    public void setFrame(int ind) {
        // Out-of-range indices are silently ignored, unlike setCurrentIndex, which clamps them or
        // throws.
        if (ind < 0 || ind >= mFrames.size()) {
            return;
        }
        setCurrentFrame(mFrames.get(ind));
    }
    
    public Scene generateMovie(Handler progressHandler) {
        // A single frame has no span to interpolate, so there is no movie and null is returned.
        // Null is also returned when the thread is interrupted.
        if (mFrames.size() == 1)
            return null;

        Scene movie = new Scene();
        movie.mIsMovie = true;
        movie.mUnitsAssets = mUnitsAssets;
        movie.mSize = mSize;
        movie.mInterframesNum = mInterframesNum;
        // Size, assets and audio are shared by reference. putAll copies only the map, so the
        // UnitAnimation objects are shared too.
        movie.mAudioData = mAudioData;
        movie.mSource = this;
        movie.mUnitAnimations.putAll(mUnitAnimations);
        movie.mSpeedMods = VariableSpeedFragment.getSpeedValues(mPivotPoints, getFramesNumber());
        sortEdgesByProximity();
        for (int i = 0; i < mFrames.size()-1; i++) {
            if (progressHandler != null) {
                // Sent before each span: arg1 is the span being started and arg2 the total span
                // count, so the last message for 5 frames carries 3 of 4.
                Message msg = progressHandler.obtainMessage(SIGNAL_FRAME_COMPLETED);
                msg.arg1 = i;
                msg.arg2 = mFrames.size()-1;
                msg.sendToTarget();
            }
            Frame f1 = mFrames.get(i);
            Frame f2 = mFrames.get(i+1);
            // The count is truncated toward zero and raised to at least 1: 5 × 0.3 = 1.5 gives 1,
            // and 2 × 0.4 = 0.8 gives 0, which becomes 1.
            int interframesNum = (int) (mInterframesNum * movie.getSpeedMod(i));
            if (interframesNum == 0)
                interframesNum = 1;
            List<Frame> frames = new ConstantLengthInterpolator().interpolate(f1, i, f2, interframesNum, movie);
            // Thread.interrupted also clears the thread's interrupt flag.
            if (Thread.interrupted() || frames == null) {
                Ln.i("Interruped!");
                return null;
            }
            movie.mFrames.addAll(frames);
        }
        sortEdgesByLayer();
        movie.setCurrentFrame(movie.mFrames.get(0));

        movie.sortEdgesByLayer();

        // Only frames that report transparency get their bounding boxes recomputed here.
        for (int i = 0; i < movie.getFrames().size(); i++) {
            Frame f = movie.getFrameByIndex(i);
            if (f.hasTransparency()) {
                f.updateBoundingBoxes();
            }
        }

        // For each animated item, prev starts as state 0 and is carried across movie frames.
        // Frames whose absolute movie index is a multiple of period advance the state through
        // nextState, and the others reuse prev.first. With period 3 and range [0, 7), frames 0, 3
        // and 6 advance. A period of 0 makes the modulo throw ArithmeticException.
        for (String itemname : mUnitAnimations.keySet()) {
            Pair<Integer, Boolean> prev = new Pair<Integer, Boolean>(0, false);
            UnitAnimation anim = mUnitAnimations.get(itemname);
            if (anim != null) {
                Unit u;
                // startFrame and endFrame of -1 mean the whole source scene, and the range end is
                // excluded by the loop below.
                int[] range = movie.translateSrcRangeToMovieRange(anim.startFrame, anim.endFrame);
                for (int i = range[0]; i < range[1]; i++) {
                    u = movie.getFrameByIndex(i).findUnitByExactName(itemname);
                    if (u != null) {
                        if (i % anim.period == 0) {
                            prev = u.nextState(prev, anim.loop);
                        } else {
                            u.mAssetsState = prev.first;
                        }
                    }
                }
            }
        }
        return movie;
    }

    /**
     * [start; end)
     * Convert from source [start; end] to movie [start; end] ranges (they may differ 
     * if interframesNum > 1
     */
    private int[] translateSrcRangeToMovieRange(int start, int end) {
        // Scans the movie's frames for the first whose mStartParentIndex equals start and the
        // first that equals end. If start is not found, the result starts at 0; if end is not
        // found, it ends at the last movie index. Since callers stop before result[1], that
        // fallback leaves the last movie frame out. A non-movie scene, or end ≤ start, throws
        // IllegalArgumentException.
        Preconditions.checkArgument(isMovie());
        // special case [-1; -1]. short-cut for the whole scene
        if (end == -1 && start == -1) {
            start = 0;
            end = mSource.getFramesNumber()-1;
        }
        Preconditions.checkArgument(end > start);
        int[] result = new int[] { -1, -1 };
        for (int i = 0; i < getFramesNumber(); i++) {
            if (result[0] == -1 && getFrameByIndex(i).mStartParentIndex == start) {
                result[0] = i;
            }
            if (result[1] == -1 && getFrameByIndex(i).mStartParentIndex == end) {
                result[1] = i;
            }
        }

        if (result[0] == -1) { result[0] = 0; }

        // default end value - include all frames
        if (result[1] == -1) { result[1] = getFramesNumber()-1; }

        return result;
    }

    private void sortEdgesByProximity() {
        for (Frame f : getFrames()) {
            for (Unit u : f.getUnits()) {
                u.sortByProximity();
            }
        }
    }

    public void sortEdgesByLayer() {
        for (Frame f : getFrames()) {
            for (Unit u : f.getUnits()) {
                u.sortByLayer();
            }
        }
    }


    /**
     * Returns the largest existing id plus one, or 1 when there are no frames. Ids {1, 2, 5} give
     * 6; gaps are not reused.
     */
    private int generateFrameId() {
        int max = 0;
        for (Frame f : mFrames) {
            if (f.getId() > max)
                max = f.getId();
        }
        return max+1;
    }
    
    public Context getContext() {
        return mApp;
    }

    public void writeUndo() {
        getUndoManager().addUndoFrame(currentFrame());
    }

    public Unit instantiateItem(Manifest.Item item, UPoint spawn, Frame f) {
        Unit u;
        try {
            // Custom and external items are built from user files; every other type comes from
            // model.xml in the app's assets, and the COMMON type chooses the common asset set.
            if (item.mType == Manifest.Item.TYPE.CUSTOM || item.mType == Manifest.Item.TYPE.EXTERNAL) { // load unit from user file
                u = loadCustomUnit(item, f);
            } else {
                u = loadNativeUnit(item, f, item.mType == Manifest.Item.TYPE.COMMON);
            }
            f.addUnit(u, spawn);
            // The new unit is arranged above every existing unit, and the frame is re-sorted by
            // arrange afterwards.
            u.setArrange(f.getTopArrange()+1);
            u.scaleBy(item.mScale, true);
            u.updateBoundingBox();
            f.sortUsingArrange();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while loading or placing the unit is printed, and null is returned.
            return null;
        }
        return u;
    }

    /**
     * Creates the item on every listed frame but returns only the instance from the current frame,
     * or null if no listed frame is current or that instance failed.
     */
    public Unit instantiateItemOnFrames(Manifest.Item item, UPoint spawn, List<Frame> frames) {
        Unit u = null, tmp;
        for (Frame frm : frames) {
            tmp = instantiateItem(item, spawn, frm);
            if (frm.isCurrent()) {
                u = tmp;
            }
        }
        return u;
    }

    public Unit loadNativeUnit(Manifest.Item item, Frame hostFrame, boolean external) throws Exception {
        
        // The model is read from the APK assets under the item's full path.
        String unit_path = item.getFullPath()+"/model.xml";
        
        AssetManager man = getContext().getAssets();
        InputStream is = man.open(unit_path);
        Unit unit = SceneHelper.parseItemModel(is, hostFrame);
        String pureName = unit.getName();
        String cookedName = hostFrame.generateUnitNameWithNumber(unit);
        unit.setName(cookedName);
        
        // A '#' in the numbered name is taken to mean another instance already exists in the
        // frame, so assets are loaded only for the first instance and only if they are not loaded
        // yet.
        boolean inFrameAlready = cookedName.contains("#");
        if (!inFrameAlready && !mUnitsAssets.isItemAssetsLoaded(pureName)) {
            if (external) {
                mUnitsAssets.loadCommonItemAssets(pureName);
            } else {
                mUnitsAssets.loadOwnItemAssets(pureName);
            }
        }
        
        unit.updateInternalState();
        return unit;
    }

    public Unit loadCustomUnit(Manifest.Item item, Frame hostFrame) throws Exception {
        // Unlike loadNativeUnit, this loads no assets.
        Unit unit = SceneHelper.instantiateItem(hostFrame, item);
        unit.setName(hostFrame.generateUnitNameWithNumber(unit));
        unit.updateInternalState();
        return unit;
    }

    public void writeSceneToXml(OutputStream os) throws Exception {
        StringWriter writer = SceneHelper.serialize(this);
        // Uses the platform default charset; the stream is flushed but not closed, so the caller
        // keeps ownership.
        OutputStreamWriter oswriter = new OutputStreamWriter(os);

        oswriter.write(writer.toString());
        oswriter.flush();
    }

    public void load(InputStream is) throws Exception {
        // Assets are loaded with freeOldRes set, replacing earlier ones, and bounding boxes are
        // computed only after the assets are in place.
        Set<String> unitResToLoad = loadModel(is);
        loadResources(unitResToLoad, true);

        for (Frame f : mFrames) {
            f.updateBoundingBoxes();
        }
    }

    private Set<String> loadModel(InputStream is) throws Exception {
        Set<String> unitResToLoad = SceneHelper.parseSceneModel(this, is);        
        instantiateLinks();
        // The parsed model must contain at least one frame, or get(0) throws.
        setCurrentFrame(mFrames.get(0));
        return unitResToLoad;
    }

    private void instantiateLinks() {
        for (Frame f : mFrames) {
            for (Unit u : f.getUnits()) {
                u.updateInternalState();
            }
            f.instantiateAttachments();
        }
    }

    private void loadResources(Set<String> unitResToLoad, boolean freeOldRes) throws Exception {
        UnitAssets.loadAssets(mUnitsAssets, unitResToLoad, freeOldRes);
    }

    public static String extractOwnName(String unitname) {
        // "pack:item" gives "item", a name without a colon is returned as is, and "a:b:c" gives
        // "b".
        return unitname.contains(":")? unitname.split(":")[1] : unitname;
    }

    public static String extractSceneName(String unitname) {
        // "pack:item" gives "pack", a name without a colon gives an empty string, and null gives
        // "<null>".
        return unitname == null ? "<null>" : (unitname.contains(":")? unitname.split(":")[0] : "");
    }

    public static boolean isItemCommon(String itemFullname) {
        // Names with no colon are common items, names starting with "@:" are custom items, and a
        // dot before the colon marks an item from an external pack, as in "x.y:z".
        return !itemFullname.contains(":");
    }

    public static boolean isItemCustom(String itemFullname) {
        return itemFullname.startsWith("@:");
    }

    public static boolean isItemFromExternalPack(String itemFullname) {
        return itemFullname.matches(".+\\..+:.+");
    }

    public static boolean isSceneExternal(String sceneName) {
        return sceneName.contains(".");
    }
    
    public void resetAssetsForUnit(String unitname) {
        // Only the unit in the current frame is affected; setting the face id to -1 resets it.
        Unit u = currentFrame().findUnitByExactName(unitname);
        u.mFaceId = -1;
    }
    
    public void reloadAssetsForUnit(String unitname) {
        try {
            // Load failures are printed and ignored.
            mUnitsAssets.loadCustomItemAssets(unitname);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public boolean isItemUsed(String itemname) {
        // Stops at the first frame holding any instance with that item name.
        for (Frame f : mFrames) {
            List<Unit> instances = f.findInstancesOfUnitByName(itemname);
            if (!instances.isEmpty()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Get list of packs whose items
     * are used in this scene/movie
     */
    public Set<String> getInvolvedPacks() {
        Set<String> result = new HashSet<String>();
        for (Frame fr : getFrames()) {
            for (Unit unit : fr.getUnits()) {
                // Common units have no pack prefix, so they add an empty string to the set.
                result.add(extractSceneName(unit.getName()));
            }
        }
        return result;
    }

    public static long playtimeInMs(Scene movie) {
        // Spans are frames minus one: 61 frames give 60 spans.
        return playtimeInMs(movie, movie.getFramesNumber() -1);
    }

    /**
     * @param movie
     * @param num how many scene spans are there
     */
    public static long playtimeInMs(Scene movie, int num) {
        Preconditions.checkArgument(movie.isMovie());
        Preconditions.checkArgument(num <= movie.getFramesNumber() -1);
        
        // milliseconds per span
        float span_time = 16;
        return (long) (num * span_time);
    }

    public void setUnlockedUnitName(String unitname) {
        // null is stored as an empty string, so isUnitLocked treats both as no unlock set and
        // locks nothing.
        mUnlockedUnitName = unitname == null? "" : unitname;
    }

    public String getUnlockedUnitName() {
        return mUnlockedUnitName;
    }

    public boolean isUnitLocked(Unit unit) {
        // Once a name is set, every unit whose root master has a different name counts as locked.
        return !TextUtils.isEmpty(getUnlockedUnitName()) && !(unit.getRootMaster().getName().equals(getUnlockedUnitName()));
    }
    
    public boolean isEmpty() {
        // Only a single frame with no units counts as empty; a scene with no frames returns false.
        return getFramesNumber() == 1 && mFrames.get(0).getUnits().isEmpty();
    }

    public float getSpeedMod(int frameIndex) {
        // Indices past the array, which covers every index when the array is empty, use a
        // multiplier of 1.
        return frameIndex >= mSpeedMods.length? 1f : mSpeedMods[frameIndex];
    }
    
    public FaceSet faces() {
        return mFaces;
    }

    /**
     * Message code sent to the progress handler once per interpolated span.
     */
    public static final int SIGNAL_FRAME_COMPLETED = 101;

    public int[] getActiveRange() {
        return mActiveRange;
    }

    public void setActiveRange(int start, int end) {
        // Nothing is validated here; getActiveFrames reads both ends inclusively and throws if
        // either is outside mFrames.
        mActiveRange[0] = start;
        mActiveRange[1] = end;
    }

    public List<Unit> getInstancesFromActiveFrames(String unitName) {
        List<Unit> result = new LinkedList<Unit>();
        for (Frame frame : getActiveFrames()) {
            // Matches by exact name, and frames lacking the unit are skipped.
            Unit unit = frame.findUnitByExactName(unitName);
            if (unit != null)
                result.add(unit);
        }
        return result;
    }

    public List<Frame> getActiveFrames() {
        List<Frame> result = new LinkedList<Frame>();
        // Both ends are inclusive, so the default {0, 0} yields only frame 0.
        for (int i = getActiveRange()[0]; i <= getActiveRange()[1]; i++) {
            result.add(getFrameByIndex(i));
        }
        return result;
    }

    public boolean isCurrentFrameActive() {
        return getCurrentIndex() >= getActiveRange()[0] && getCurrentIndex() <= getActiveRange()[1];
    }

    public int activeRangeLength() {
        // Inclusive length: {2, 5} gives 4.
        return getActiveRange()[1] - getActiveRange()[0] + 1;
    }

    /**
     * Resized by updateSpeedPoints after each frame edit and turned into mSpeedMods by
     * generateMovie.
     */
    public VariableSpeedFragment.PivotPoint[] mPivotPoints;
}
