/*
 * Keeps the app-wide current scene, a copy-paste buffer holding one unit and one frame, and an LRU
 * cache of thumbnail bitmaps, all behind one eagerly created instance. Loading a scene, either
 * empty or from a path, does several things in turn: it replaces the current scene, hands the
 * scene's audio data to AudioManager, resets the Manifest's current config, clears the buffer and
 * warms the thumbnail cache. Static helpers list pack names and background keys in "source:name"
 * form, taken from the assets, from external packs and from the custom background folder. Saving
 * renders two thumbnails, or uses blank ones, and passes the write to SceneHelper. autoSave and
 * getConvertingIntent hand a freshly saved archive to the frame generating service.
 */
package ru.prinoto.stickman;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.util.Pair;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.prinoto.stickman.audio.AudioManager;
import ru.prinoto.stickman.share.FramesGeneratorService;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.StickmanViewUtils;

/**
 * Scenes management & cache
 */
public class SceneManager {

	public static final String SCENES_DIR = "scenes";
    public static final String ITEMS_DIR = "items";

	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static SceneManager sInstance = new SceneManager();

	public static  synchronized SceneManager getInstance() {
		return sInstance;
	}

	private static final String DEFAULT_SCENE = "stickman";

	private Scene mCurrentScene;
	private ThumbsCache mThumbsCache;
	/**
	 * Byte limit for ThumbsCache, because sizeOf weighs each bitmap by getByteCount. For example,
	 * 12,582,912 bytes hold 96 blank 256x256 RGB_565 placeholders of 131,072 bytes each.
	 */
	private int CACHE_SIZE = 12 * 1024 * 1024; // 12mb
    private CopyPasteBuffer mCPBuffer;

	private SceneManager() {
		mThumbsCache = new ThumbsCache(CACHE_SIZE);
        mCPBuffer = new CopyPasteBuffer();
    }

	public void setCurrentScene(Scene scene) {
		mCurrentScene = scene;
	}
	
	public Scene getCurrentScene() {
		// The first call builds a one-frame default scene, so callers get a scene even before any
		// load.
		if (mCurrentScene == null) {
			mCurrentScene = getDefaultScene();
		}
		return mCurrentScene;
	}
    
    /**
     * Stores u.clone() rather than u. A null unit leaves the previous slot content in place.
     */
    public void copyUnitIntoBuffer(Unit u) {
        if (u != null) {
            getInstance().mCPBuffer.mUnitSlot = u.clone();
        }
    }
    
    /**
     * The buffered unit is cloned again on every paste, so the slot object is never added to a
     * frame and can be pasted many times. frame must not be null. The arrange value is one above
     * the frame's top, so top 4 gives 5 and the paste lies over everything else.
     */
    public void pasteUnitIntoFrame(Frame frame) {
        Unit unit = getInstance().mCPBuffer.mUnitSlot;
        if (unit != null) {
            Unit v = unit.clone();
            frame.getScene().reloadAssetsForUnit(v.getName());
            v.setArrange(frame.getTopArrange() + 1);
            frame.addUnit(v);
        }
    }
    
    /**
     * There is no null check here, so a null frame throws before the slot changes.
     */
    public void copyFrameIntoBuffer(Frame frame) {
        getInstance().mCPBuffer.mFrameSlot = frame.clone();
    }
    
    /**
     * Clones on each paste so one buffered frame can be pasted several times. Does nothing when no
     * frame has been copied.
     */
    public void pasteFrameIntoScene(Scene scene) {
        Frame frame = getInstance().mCPBuffer.mFrameSlot;
        if (frame != null) {
            Frame f = frame.clone();
            scene.addFrame(f);
        }
    }
    
    /**
     * Holds at most one unit and one frame. A new copy replaces the previous one, and clear
     * empties both when another scene is loaded.
     */
    private class CopyPasteBuffer {
        Unit mUnitSlot;
        Frame mFrameSlot;
        
        public void clear() {
            mUnitSlot = null;
            mFrameSlot = null;
        }

    }
    
    public boolean hasFrameToPaste() {
        return getInstance().mCPBuffer.mFrameSlot != null;
    }
    
    public boolean hasUnitToPaste() {
        return getInstance().mCPBuffer.mUnitSlot != null;
    }
    
    /**
     * True only with two or more frames: 1 frame gives false, so the last frame stays. May create
     * the default scene via getCurrentScene.
     */
    public boolean canDelete() {
       return getInstance().getCurrentScene().getFramesNumber() > 1 ? true : false;
    }

	/**
	 *  create <code>Scene</code> with the default unit and set this scene as default
	 */
	public  void loadEmptyScene() {
		// The scene becomes current before its audio data goes to AudioManager. The buffer is
		// cleared so nothing copied from the old scene can be pasted into this one.
		Scene scene = getInstance().getDefaultScene();
		getInstance().setCurrentScene(scene);
        AudioManager.getInstance().setData(scene.mAudioData);
        Manifest.getInstance().mCurrentConfig.clear();
        mCPBuffer.clear();
		preloadPackPosters();
	}

    /**
     * Loads a scene from a file or an archive and registers it as the current one
     *
     * @param path
     *            path to a file
     */
    public synchronized void loadFromPath(String path) throws Exception {
        // An exception from loading propagates before the current scene, audio, config or buffer
        // change, so a failed load leaves the previous state as it was.
        Scene scene = getSceneFromPath(path);
        getInstance().setCurrentScene(scene);
        AudioManager.getInstance().setData(scene.mAudioData);

        // The packs the scene uses drive both the Manifest config and which item thumbnails get
        // preloaded.
        Set<String> invpacks = scene.getInvolvedPacks();
        Manifest.getInstance().mCurrentConfig.setConfig(invpacks);
        mCPBuffer.clear();
        preloadThumbs(invpacks);
    }

	public Scene getDefaultScene() {
		Scene scene = new Scene();
        scene.addFrame();
		return scene;
	}

    /**
     * @param path
     *            path to file or saved archive
     */
    public Scene getSceneFromPath(String path) throws Exception {
        final Scene scene = new Scene();
        SceneHelper.performLoadingFromPath(scene, path);
        return scene;
    }

    /**
     * Native packs come first, then external ones. Every name in ExternalPack.sHiddenPacks is then
     * removed, native names included.
     */
    public static List<String> getAvailablePacks() {
        List<String> packs = getNativePacks();
        List<String> eps = ExternalPack.getPacks();
        packs.addAll(eps);
        packs.removeAll(ExternalPack.sHiddenPacks);
        return packs;
    }

    public static List<String> getNativePacks() {
        List<String> packs = new LinkedList<>();
        packs.add("christmas");
        packs.add("jungle");
        packs.add("newstickman");
        packs.add("puppet");
        packs.add("stickman");
        return packs;
    }

    public static List<String> getCommonBackgrounds() {
        AssetManager am = StickmanApp.sInstance.getAssets();
        List<String> ret = new LinkedList<String>();
        try {
            String[] backgrounds = am.list("bgs/common");
            for (String bg : backgrounds) {
                ret.add("common:" + bg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static List<String> getPacksBackgrounds() {
        List<String> bgs = new LinkedList<String>();
        for (String pack : ExternalPack.getPacks()) {
            bgs.addAll(ExternalPack.getPackBgs(pack));
        }
        return bgs;
    }

    /**
     * Order: external pack backgrounds, common, native pack backgrounds, then user-made ones.
     * Duplicates are kept.
     */
    public static List<String> getAllBackgrounds() {
        List<String> ret = new LinkedList<String>();
        ret.addAll(getPacksBackgrounds());
        ret.addAll(getCommonBackgrounds());
        for (String scene: SceneManager.getNativePacks()) {
            ret.addAll(getSceneBackgrounds(scene));
        }
        ret.addAll(getUsermadeBackgrounds());
        return ret;
    }
	
	/**
	 * Lists the .zip files in the custom background directory as "usermade:" keys without the
	 * extension, so sky.zip becomes usermade:sky. A missing directory or an empty listing gives an
	 * empty list.
	 */
	private static List<String> getUsermadeBackgrounds() {
		List<String> ret = new LinkedList<String>();
		
		File dir = new File(StickmanApp.CUSTOM_BG_DIR);
		if (dir.exists()) {
			String[] bgs = dir.list(new FilenameFilter() {
				
				@Override
				public boolean accept(File file, String filename) {
					return filename.endsWith(".zip");
				}
			});
			if (bgs != null && bgs.length > 0) {
				for (String bg: bgs) {
					ret.add("usermade:" + bg.replaceAll(".zip", ""));
				}
			}
		}
		return ret;
	}

    private static List<String> getSceneBackgrounds(String cart) {
        if (Scene.isSceneExternal(cart))
            return ExternalPack.getPackBgs(cart);
        
        AssetManager am = StickmanApp.sInstance.getAssets();
        List<String>ret = new LinkedList<String>();
        try {
            String[] carts = am.list("bgs");
            boolean proceed = false;
            // Lists only when assets bgs has a folder with exactly this name; otherwise the result
            // is empty.
            for (String c: carts) {
                if (cart.equals(c)) {
                    proceed = true;
                    break;
                }
            }
            if (!proceed) 
                return ret;
            String[] bgs = am.list("bgs/" + cart);
            for(String bg: bgs) {
                ret.add(cart + ":" + bg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

	public Bitmap getSceneThumb(String cart, boolean big) {
		// A cache miss builds the thumb through ThumbsCache.create, which can yield null.
		return mThumbsCache.get(cart);
	}
	
	public static Pair<String, String> autoSave() throws Exception {
        String name;
        File f;
        // The name is "~" plus the cleaned generateSaveName result. The loop retries until no
        // archive with that name exists.
        do {
            name = "~" + FileUtils.cleanFilename(generateSaveName());
            f = new File(StickmanApp.getSaveArchiveName(name));
        } while (f.exists());

        // A null Context makes doSave write blank thumbnails. The returned name keeps its "~"
        // prefix.
        String path = doSave(name, null);
        return new Pair<>(name, path);
    }
	
	public static String doSave(String fname, Context ctx) throws Exception {
		return doSave(getInstance().getCurrentScene(), fname, ctx);
	}

	public static String doSave(Scene scene, String fname, Context ctx) throws Exception {

        final Bitmap b;
        final Bitmap bbig;
        // Without a Context nothing can be rendered, so blank 80x80 and 100x150 RGB_565 bitmaps
        // are saved instead.
        if (ctx == null)  {
            b = Bitmap.createBitmap(80, 80, Bitmap.Config.RGB_565);
            bbig = Bitmap.createBitmap(100, 150, Bitmap.Config.RGB_565);
        } else {
            b = StickmanViewUtils.makeThumb(ctx, scene, 80);
            int w1 = (int) ctx.getResources().getDimension(R.dimen.saved_scene_thumb_width);
            int w2 = (int) ctx.getResources().getDimension(R.dimen.saved_scene_thumb_height);

            bbig = StickmanViewUtils.makeBigIcon(ctx, scene, w1, w2);
        }

		// Spaces become underscores, so "a b 42" is saved as a_b_42.
		String path = SceneHelper.performSave(fname.replace(' ', '_'), b, bbig, scene, false);
		return path;
	}

    public static String generateSaveName() {
        // The last three digits of the current milliseconds, unpadded: a time ending in 042 gives
        // "<my_cartoon text> 42".
        return StickmanApp.sInstance.getString(R.string.my_cartoon) + " "
                + (System.currentTimeMillis() % 1000);
    }
	
	/**
	 * Returns null if the autosave throws, so callers must check. The display name has every "~"
	 * removed.
	 */
	public static Intent getConvertingIntent() {
		Pair<String, String> data = null;
		try { 
			data = autoSave();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		Intent intent = new Intent(StickmanApp.sInstance, FramesGeneratorService.class);
		intent.putExtra("path", data.second);
		intent.putExtra("name", data.first.replace("~", ""));
		Bundle b = new Bundle();
		b.putString("com.lansatro.rigid.share.yt.destination", "sdcard");
		intent.putExtra("share_data", b);
		
		return intent;
	}

    /**
     * Entries are built on demand in create and weighed in bytes against maxSize.
     */
    private class ThumbsCache extends LruCache<String, Bitmap> {

        BitmapFactory.Options  opts = new BitmapFactory.Options();

        public ThumbsCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected Bitmap create(String key) {
            Bitmap bm = null;
            try {
                // Keys with a colon are item full names and come from Manifest unscaled. Keys with
                // a dot are external packs read from their thumb file. Any other key loads the
                // asset scenes/<key>/thumb_hdpi.png.
                if (key.contains(":")) {
                    bm = Manifest.getInstance().getThumb(key);
                } else {
                    if (key.contains(".")) {
                        String path = ExternalPack.getPath(key, ExternalPack.ASSET.THUMB);
                        bm = BitmapFactory.decodeFile(path, opts);
                    } else {
                        InputStream is = StickmanApp.sInstance
                                .getAssets().open(SCENES_DIR + "/" + key + "/" + "thumb_hdpi.png");
                        bm = BitmapFactory.decodeStream(is, null, opts);
                        IOUtils.closeQuietly(is);
                    }
                    if (bm == null) {
                        bm = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
                    } else {
                        // Scales to 256 px high and keeps the aspect ratio: 400x200 gives ratio
                        // 2.0 and a 512x256 bitmap. A failed decode becomes a blank 256x256
                        // placeholder.
                        float ratio = (float) bm.getWidth() / bm.getHeight();
                        int w = (int) (256 * ratio);
                        bm = Bitmap.createScaledBitmap(bm, w, 256, true);
                    }
                }
            } catch (IOException e) {
                // An asset that can't be opened leaves bm null. LruCache stores no null from
                // create, so the next get tries again.
                e.printStackTrace();
            }
            return bm;
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            Log.d("!!", "evicted " + key);
        }
    }

    public synchronized void loadIntroTutorial() throws Exception{
        String fullpath = StickmanApp.getSaveArchiveName("~intro");
        // Goes through loadFromPath, so the intro's item thumbs are preloaded, then the scene is
        // rewound to its start.
        getInstance().loadFromPath(fullpath);
        getInstance().getCurrentScene().ffToStart();
        // clear the config after all items are preloaded
        // so they won't dissappear if the user starts using them
        Manifest.getInstance().handler().post(new Runnable() {
            @Override
            public void run() {
                Manifest.getInstance().mCurrentConfig.clear(true);
            }
        });
    }

    public void preloadThumbs(Collection<String> packs) {
        // Each get on an absent key runs create, so every item thumb of every known pack gets
        // cached. Unknown pack names are skipped, and overflow evicts the least recently used
        // entries.
        for (String p: packs) {
            Manifest.Pack pack = Manifest.getInstance().getPack(p);
            if (pack != null) {
                for (Manifest.Item i : pack.mItems) {
                    mThumbsCache.get(i.makeFullName());
                }
            }
        }
    }
	
	public void preloadPackPosters() {
		// Pack names contain no colon, so their posters take the external or asset branch of
		// create.
		for (String pack: getAvailablePacks()) {
			mThumbsCache.get(pack);
		}
	}

    public Bitmap getCachedItemThumb(String name, boolean forceReload) {
        if (forceReload) {
            // Removing the entry first makes the get below rebuild it from its source.
            mThumbsCache.remove(name);
        }
        Bitmap b = getInstance().mThumbsCache.get(name);
        return b;
    }

    public void clearBitmapsCache() {
        getInstance().mThumbsCache.evictAll();
    }
}
