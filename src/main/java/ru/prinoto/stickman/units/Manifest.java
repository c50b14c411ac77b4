/*
 * Maintains a process-wide registry of unit packs: the bundled common and native packs, external
 * packs, the user's custom units and a user-defined selection. doReload rebuilds the registry from
 * asset and external manifest XML files and the custom item directories, and then broadcasts
 * ACTION_RELOADED. Items are looked up by full name across all packs, and that name also decides
 * whether an item counts as unlocked. Each Pack keeps a flat item list plus a browse view of loose
 * items and folders, and the IItem weights fix the display order of that view. Config records
 * which packs are currently selected.
 */
package ru.prinoto.stickman.units;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.newvp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.skeleton.CustomUnitIO;
import ru.prinoto.stickman.editor2.skeleton.UnitMeta;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.ManifestUtils;

public class Manifest {

	private static final String TAG = "Stickman.Manif";
	
	public static final String ACTION_RELOADED = "manifest.reloaded";
	
	/**
	 * Set on each reload from the common pack's translation of "custom". It stays null until the
	 * first reload, and both the custom items and Dir ordering depend on it.
	 */
	private static String CUSTOM_DIR_NAME;
	
	public static final int DEFAULT_THUMB_SIZE = 90;
	
	/**
	 * Fallback thumbnail returned for a null item: a 90x90 bitmap filled with opaque red by the
	 * static block below.
	 */
	private static Bitmap sDefThumb = Bitmap.createBitmap(DEFAULT_THUMB_SIZE, DEFAULT_THUMB_SIZE, Bitmap.Config.RGB_565);
	static {
		sDefThumb.eraseColor(0xFFFF0000);
	}
	
	/**
	 * This pack is created from items listed in the user-defined pack preference.
	 */
	public static final String PACK_USER_DEFINED = "~userpack";

	/**
	 * These are custom units made by user
	 */
	public static final String PACK_CUSTOM_ITEMS = "@";
	
	/**
	 * Keyed by pack name. It is cleared and refilled only by doReload, which postLoad runs on the
	 * main looper.
	 */
	private Map<String, Pack> mPacks = new HashMap<String, Manifest.Pack>();
	
	private static Manifest sInstance = new Manifest();
	
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Pack selection used elsewhere. Config is an inner class, so its getPack calls resolve
	 * against this Manifest.
	 */
	public Config mCurrentConfig = new Config();
	
	boolean mUnlocked = false;
	
	
	private Manifest() {}

	public static synchronized Manifest getInstance() {
		return sInstance;
	}
	
	public Handler handler() {
	    return mMainHandler;
	}
	
	native boolean prepareItems(String packName, Object[] items, int isExternal);
	
	/**
	 * A pack's items become unlocked only if the database returns a non-empty verify string for
	 * the pack. Unlocking means their mFullName is filled in; getLockedItems and Item.compareTo
	 * treat a null mFullName as locked.
	 */
	private void preparePack(String packName) {
	    String key = DbUtils.getVerifyString(StickmanApp.sInstance, packName);
	    if (!TextUtils.isEmpty(key)) {
	        Pack pack = Manifest.getInstance().getPack(packName);
	        pack.mItems.toArray();
	        for (Item it : pack.mItems) {
	            it.setFullName();
	        }
	    }
	}
	
	/**
	 * Unlike updateUserDefinedPack, this resolves every stored name, read-only custom items
	 * included. It silently skips names no pack knows.
	 */
	public Set<Item> getUserDefinedPack() {
		Set<Item> items = new HashSet<>();
		Set<String> sItems = PrefUtils.getStringSet("user_defined_pack");
		for(String sItem : sItems) {
			Item it = findItemByFullName(sItem);
			if (it != null)
			    items.add(it);
		}
		return items;
	}
	
	/**
	 * Unlocks whole packs the database reports as unlocked, then single items granted as rewards.
	 * Reward names that no longer resolve are ignored.
	 */
	public void prepareAll() {
	    for (Pack pack : mPacks.values()) {
	        if (DbUtils.isUnlocked(StickmanApp.sInstance, pack.mName)) {
	            preparePack(pack.mName);
	        }
	    }
	    
	    // unlocked items
	    List<String> granted = ManifestUtils.getRewardItems();
	    for (String itemName : granted) {
	        Item item = Manifest.getInstance().findItemByFullName(itemName);
	        if (item != null)
	            item.setFullName();
	    }
	}
	
	/**
	 * Reads the stored name set, changes it and writes the whole set back. Adding a name that is
	 * already stored leaves the stored set as it was.
	 */
	public void addItemToUDF(String name) {
		Set<String> sItems = PrefUtils.getStringSet("user_defined_pack");
		sItems.add(name);
		PrefUtils.writeStringSet("user_defined_pack", sItems);
	}
	
	public void removeItemFromUDF(String name) {
		Set<String> sItems = PrefUtils.getStringSet("user_defined_pack");
		sItems.remove(name);
		PrefUtils.writeStringSet("user_defined_pack", sItems);
	}
	
	public boolean isItemInUDF(String name) {
		return PrefUtils.getStringSet("user_defined_pack").contains(name);
	}
	
	/**
	 * Names without a pack produce null entries in the returned array rather than being skipped.
	 */
	public Pack[] getPacks(Collection<String> packNames) {
		ArrayList<Pack> ap = new ArrayList<Pack>(packNames.size());
		for (String pName : packNames) {
			ap.add(getPack(pName));
		}
		return ap.toArray(new Pack[]{});
	}

	/**
	 * searchString must be non-null because it is trimmed. dst is always cleared first, so a blank
	 * query returns it empty.
	 */
	public List<Item> search(String searchString, List<Item> dst) {
		dst.clear();
		if (!TextUtils.isEmpty(searchString.trim())) {

			// Quoting the query and appending ".*" under matches() gives a case-insensitive prefix
			// match. For example, "tr" matches "tree" but not "street".
			Pattern pat = Pattern.compile(Pattern.quote(searchString.toLowerCase().trim()) + ".*");
			
			for (Map.Entry<String, Pack> e : mPacks.entrySet()) {
				Pack pack = e.getValue();
				for (Item it : pack.mItems) {
				    if (!it.mHidden) {
					Matcher m = pat.matcher(it.mSystemName.toLowerCase());
					// The system name is tried first and the human name is used as a fallback, so
					// an item is added at most once per pack scan.
					if (m.matches() ) {
						dst.add(it);
					} else if (!TextUtils.isEmpty(it.mHumanName) && pat.matcher(it.mHumanName.toLowerCase()).matches()) {
						dst.add(it);
					}
				    }
				}
			}
			
		}
		return dst;
		
	}

	public Set<String> getPacksNames() {
		return mPacks.keySet();
	}
	
	public Pack getPack(String name) {
		return mPacks.get(name);
	}
	
	
	/**
	 * Order matters here. Common is loaded first because Pack.translate falls back to the common
	 * pack and CUSTOM_DIR_NAME comes from it. Every other pack must exist before the custom and
	 * user-defined packs are resolved and before hidden flags are applied.
	 */
	private void doReload(){
		mPacks.clear();
		// common pack
		Pack common = obtainNativePack("common");
		mPacks.put("common", common);

		CUSTOM_DIR_NAME = common.translate("custom");
		
		// external packs
		List<String> externals = ExternalPack.getPacks();
		// A pack whose manifest fails to load comes back null and is left out of the map.
		for(String pname : externals) {
			Pack pack = obtainExternalPack(pname);
			if (pack != null) {
				mPacks.put(pname, pack);
			}
		}
		
		// native packs
		List<String> natives = SceneManager.getNativePacks();
		for (String nname : natives) {
			Pack pack = obtainNativePack(nname);
			if (pack != null) {
				mPacks.put(nname, pack);
			}
		}
		
		// items from user custom directory
		mPacks.put(PACK_CUSTOM_ITEMS, obtainCustomPack());
		// Custom items must be listed here before the user-defined pack is filled, because that
		// fill looks names up across all packs.
		updateCustomPack();
		
		// special user-defined pack
		mPacks.put(PACK_USER_DEFINED, obtainUserDefinedPack());
		updateUserDefinedPack();
		
		// Applied after all packs are loaded, so hidden names can point into any pack. This
		// overrides the per-item hidden flag set during parsing.
		for (String hidden : ExternalPack.sHiddenItems) {
			Item it = findItemByFullName(hidden);
			if (it != null) {
			    it.mHidden = true;
			}
		}
		
		prepareAll();
		
		// Listeners are told only after the packs have been unlocked, so they see the final state.
		LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(new Intent(ACTION_RELOADED));
	}
	
	/**
	 * The rebuild is deferred to the main thread rather than run on the caller's thread, so mPacks
	 * is only rebuilt there.
	 */
	public void postLoad() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				doReload();
			}
		});
	}
	
	/**
	 * Counts Pack.size(), the browse view of loose items plus folders, not mItems. The custom pack
	 * is excluded.
	 */
	public int getItemsNumber() {
		int num = 0;
		for (String k : mPacks.keySet()) {
			// Example: a pack with three loose items and two folders adds 5, however many items
			// the folders hold.
			if ( !PACK_CUSTOM_ITEMS.equals(k) )
				num += mPacks.get(k).size();
		}
		return num;
	}

	
	/**
	 * Creates the empty user-defined pack; it is filled by updateUserDefinedPack()
	 */
	private Pack obtainUserDefinedPack() {
		Pack userPack = new Pack(PACK_USER_DEFINED, true);
		userPack.mName = PACK_USER_DEFINED;
		return userPack;
	}
	
	/**
	 * Starts empty; updateCustomPack fills it from the custom directories.
	 */
	private Pack obtainCustomPack() {
		Pack cusPack = new Pack(PACK_CUSTOM_ITEMS, true);
		cusPack.mName = PACK_CUSTOM_ITEMS;
		return cusPack;
	}
	
	/**
	 * Updates user-defined pack according to the stored preference
	 */
	public Pack updateUserDefinedPack() {
		// Clears only the set view. Items are added with add, so this pack's mItems stays empty,
		// and findByFullName therefore never matches in this pack.
		Pack uPack = getPack(PACK_USER_DEFINED);
		uPack.clear();
		Set<String> items = PrefUtils.getStringSet("user_defined_pack");
		for (String name : items) {
			Item item = findItemByFullName(name);
			// skip missing and read-only items
			if (item != null && !item.mReadOnly) {
				uPack.add(item);
			}
		}

		return uPack;
	}
	
	/**
	 * Updates custom pack from the custom items directories
	 */
	public Pack updateCustomPack() {
		Pack custPack = getPack(PACK_CUSTOM_ITEMS);
		custPack.clear();

		// Only ".ati" files count, and names starting with "~" are skipped. The filter is the same
		// for both directories.
		String[] customs = StickmanApp.getCustomItemsDir().list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".ati") && !filename.startsWith("~");
			}
		});
		// File.list returns null when the directory is missing, so a missing directory is treated
		// as empty.
		customs = (customs == null) ? new String[] {} : customs;

		String[] roCustoms = StickmanApp.getCustomROItemsDir().list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".ati") && !filename.startsWith("~");
			}
		});
		roCustoms = (roCustoms == null) ? new String[] {} : roCustoms;
		
		// Editable names come first. A name present in both directories gives two items with the
		// same full name; the set view keeps one, since Item equality uses the full name.
		String[] allCustoms = new String[customs.length + roCustoms.length];
		System.arraycopy(customs, 0, allCustoms, 0, customs.length);
		System.arraycopy(roCustoms, 0, allCustoms, customs.length, roCustoms.length);
		
		// The custom folder is created only when at least one file exists, so an empty custom pack
		// has no folder.
		if (allCustoms.length != 0) {

			custPack.mFolders.put(CUSTOM_DIR_NAME, new Dir(CUSTOM_DIR_NAME)); 

			for (String s : allCustoms) {
				// Takes the text before the first dot, so "robot.v2.ati" becomes "robot".
				String ownName = s.split("\\.")[0];
				custPack.mItems.add(makeCustomItemByName(ownName));

				// A second item object is built for the set view. fold below clears that view and
				// rebuilds it from mItems.
				custPack.add(makeCustomItemByName(ownName));

			}

			// group items into the custom folder
			custPack.fold();
		}
		
		return custPack;
	}
	
	/**
	 * If the current scene uses the item, its file is first copied into the read-only directory.
	 * Item.getFullPath falls back to that directory, so the scene can still resolve the unit after
	 * the editable file is gone.
	 */
	public void deleteCustomItem(Item item) {
	    String fullname = item.makeFullName();
	    Log.w(TAG, "Deleting " + fullname);
	    boolean isUsed = SceneManager.getInstance().getCurrentScene().isItemUsed(fullname);
	    
	    if (isUsed) {
	        Log.w(TAG, "Item " + fullname + " is in use");
	        // If the copy fails, the method shows an error toast and returns without deleting the
	        // original file.
	        try {
                FileUtils.copyFile(item.getFullPath(), StickmanApp.getCustomROItemsDir() + "/" + item.mSystemName + ".ati", true);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(StickmanApp.sInstance, R.string.error, Toast.LENGTH_SHORT).show();
                return;
            }
	    }
	    
	    new File(item.getFullPath()).delete();
	    
	    // Rebuilding the custom pack refreshes the read-only flags and drops the deleted item.
	    updateCustomPack();
	}
	
	/**
	 * Custom items get their full name at once, so they never count as locked.
	 */
	public Item makeCustomItemByName(String ownName) {
        Item item = new Item();
        item.mType = Item.TYPE.CUSTOM;
        item.mPackName = PACK_CUSTOM_ITEMS;
        item.mDir = CUSTOM_DIR_NAME;
        item.mSystemName = ownName;
        item.mHumanName = item.mSystemName;
        
        item.setFullName();
        // This must come after mType is set to CUSTOM, because the status is only computed for
        // custom items.
        item.updateReadOnlyStatus();
        
        
        // Runs last so metadata can override the human name and the defaults set above.
        readMeta(item);
        
        return item;
	}
	
	/**
	 * Reads "meta.txt" from the item's zip archive. Any failure is logged and swallowed, so the
	 * item keeps the values it already had.
	 */
	private void readMeta(Item item) {
        try {
            File file = new File(item.getFullPath());
            if (file.exists() && ZipUtils.hasFile(file.getAbsolutePath(), "meta.txt")) {
                String stringMeta = (String) ZipUtils.fromZip(file, "meta.txt",
                        new ZipUtils.ICreator() {

                            @Override
                            public Object create(InputStream is) {
                                try {
                                    return IOUtils.toString(is);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return "";
                                } finally {
                                    IOUtils.closeQuietly(is);
                                }
                            }

                        });

                if (!TextUtils.isEmpty(stringMeta)) {
                    UnitMeta meta = UnitMeta.fromJson(stringMeta);

                    // Scales of 0.01 or less are ignored. For example, a meta scale of 0 keeps the
                    // current mScale.
                    if (meta.scale > 0.01f) {
                        item.mScale = meta.scale;
                    }

                    if (meta.face_len > 0) {
                        item.mFaceLength = meta.face_len;
                    }

                    // Overwritten unconditionally, even when the meta has no author.
                    item.mAuthor = meta.author;

                    // The flag is OR-ed, so a true value from the manifest survives a false value
                    // in the meta.
                    item.mMultiframed |= meta.multiframed;
                    
                    // Only custom items take their display name from meta. External items keep the
                    // translated manifest name.
                    if (!TextUtils.isEmpty(meta.name) && item.mType == Item.TYPE.CUSTOM) {
                    	item.mHumanName = meta.name;
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Native packs are read from the app assets at "scenes/<pack>/manifest.xml". Any failure
	 * yields null, and doReload skips the pack.
	 */
	private Pack obtainNativePack(String packName) {
		Pack natPack = new Pack(packName, false);
		try {
			InputStream is = StickmanApp.sInstance.getAssets().open("scenes/" +
					packName + "/manifest.xml");
			parse(is, natPack.mItems, natPack.mFolders, natPack);
			natPack.fold();
			
		} catch (Exception e) {
			e.printStackTrace();
			natPack = null;
		}
		return natPack;
	}

	private Pack obtainExternalPack(String packName) {
		Pack extPack = new Pack(packName, true);
		try {
			File manifFile = new File(ExternalPack.getPath(packName, ExternalPack.ASSET.MANIFEST));
			InputStream is = new FileInputStream(manifFile);
			parse(is, extPack.mItems, extPack.mFolders, extPack);

			// The pack-level hidden list replaces each item's parsed hidden flag, including the
			// flag set for kids mode.
			boolean hidden = ExternalPack.sHiddenPacks.contains(packName);
			for (Item it : extPack.mItems) {
				it.mType = Item.TYPE.EXTERNAL;
				it.mHidden = hidden;

				readMeta(it);
			}

			extPack.fold();
		} catch (Exception e) {
			e.printStackTrace();
			extPack = null;
		}
		return extPack;
	}
	

	/**
	 * Walks the XML events once. A <manifest> tag sets the default scale, and each <item> tag
	 * becomes one Item appended to items, with its folder registered in folders.
	 */
	private void parse(InputStream is, List<Item> items, Map<String, Dir> folders, Pack hostPack) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, null);
		int eventType = parser.getEventType();
		
		// Only items that appear after the <manifest> start tag get its def_scale.
		float defScale = 1.0f;
		
		while (eventType != XmlPullParser.END_DOCUMENT){
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if ("item".equalsIgnoreCase(name)) {
					Item item = new Item();

					// mType keeps its default of OWN here; callers retag items when needed.
					item.mSystemName = parser.getAttributeValue("", "sname");
					item.mHumanName = hostPack.translate(item.mSystemName);

					item.mPackName = hostPack.mName;

					if (TextUtils.isEmpty(item.mHumanName)) {
						item.mHumanName = item.mSystemName;
					}

					// The set name is stored translated, so it matches the translated folder key
					// registered below. fold depends on that match.
					final String defSetName = parser.getAttributeValue("", "set");
					if (!TextUtils.isEmpty(defSetName)) {
						item.mDir = hostPack.translate(defSetName);
					}

					item.mFullName = parser.getAttributeValue("", "fullname");

					// Boolean.parseBoolean returns false for a missing attribute, so faceable,
					// multiframed and hidden all default to false.
					item.mIsFaceable = Boolean.parseBoolean(parser.getAttributeValue(
							"", "faceable"));

					item.mMultiframed = Boolean.parseBoolean(parser.getAttributeValue(
					        "", "multiframed"));
					
					item.mHidden = Boolean.parseBoolean(parser.getAttributeValue(
							"", "hidden"));

					String sAge = parser.getAttributeValue("", "age");
					if (!TextUtils.isEmpty(sAge)) {
					    int age = Integer.parseInt(sAge);
					    // Any age of 1 or more hides the item when kids mode is on. For example,
					    // age="12" is hidden in kids mode and shown otherwise.
					    if (age >= 1 && StickmanApp.getSettings().mKidsMode) {
					        item.mHidden = true;
					    }
					}

					final String sScale = parser.getAttributeValue("", "scale");
					// Example: with def_scale="0.8", an item without a scale gets 0.8, and one
					// with scale="1.5" gets 1.5.
					item.mScale = TextUtils.isEmpty(sScale) ? defScale : Float.parseFloat(sScale);

					// make a folder 
					if  (folders != null) {
						final String defDirName = parser.getAttributeValue("", "set");
						final String dirName = hostPack.translate(defDirName);
						if (!TextUtils.isEmpty(dirName)) {
							Dir set = new Dir(dirName);
							// Repeating a set name replaces its Dir with a new empty one. This is
							// harmless because folders are filled later by fold.
							folders.put(dirName, set);
						}
					}

					items.add(item);

				} else if ("manifest".equalsIgnoreCase(name)) {
					// Also stored on the pack so callers can read it after parsing.
					final String sDefScale = parser.getAttributeValue("", "def_scale");
					defScale = TextUtils.isEmpty(sDefScale) ? 1.0f : Float.parseFloat(sDefScale);
					hostPack.mDefScale = defScale;
					
					String attr = parser.getAttributeValue("", "use_common_bg");
					if ("false".equals(attr))
					    hostPack.mUseCommonBg = false;
				}
				break;
			}
			eventType = parser.next();
		}
	}
	
	
	/**
	 * The inherited set is the browse view: loose items plus folders. mItems holds every item
	 * flat, and mFolders maps translated set names to their folders.
	 */
	public static class Pack extends HashSet<IItem> {

		public String mName;
		public Map<String, Dir> mFolders = new HashMap<String, Dir>();
		public List<Item> mItems = new LinkedList<Manifest.Item>();
		
		public boolean mExternal;
		private SuperManifestTranslator mTranslator;
		
		public float mDefScale = 1.0f;
		
		public boolean mUseCommonBg = true;
		
		Pack(String packName, boolean external) {
			mName = packName;
			mExternal = external;

			mTranslator = new SuperManifestTranslator(mName, mExternal);
		}
		
		/**
		 * The custom pack uses the translation of "custom", and the user pack uses a fixed label.
		 * Other packs use their "pack_name" translation and fall back to the raw pack name.
		 */
		public String getTranslatedName() {
		    String name;
		    if (PACK_CUSTOM_ITEMS.equals(mName)) {
		        name = translate("custom");
		    } else if (PACK_USER_DEFINED.equals(mName)) {
		        name = "User pack";
		    } else {
		        name = mTranslator.translate("pack_name");
		        if (name == null)
		            name = mName;
		    }
		    return name;
		}
		
		/**
		 * Call this after mItems and mFolders are filled. It rebuilds only the set view and leaves
		 * mItems and mFolders intact.
		 */
		void fold() {
			// Calls super.clear so the overridden clear does not wipe mItems and mFolders.
			super.clear();
			
			for (Item item : mItems) {
				// An item whose set has no registered folder is left out of the view entirely.
				if (item.isInSet()) {
					Dir dir = mFolders.get(item.mDir);
					if (dir != null) {
						dir.mItems.add(item);
					}
				} else {
					add(item);
				}
			}
			
			// Folders are added after the items, so each Dir appears once, with its items inside
			// it.
			super.addAll(mFolders.values());
			
		}
		
		/**
		 * Looks in the pack's own translator, then in the common pack, and finally returns the key
		 * itself. For example, "custom" with no translation anywhere comes back as "custom".
		 */
		public String translate(String key) {
			String translated = mTranslator.translate(key);
			if (translated != null)
				return translated;
			
			if (!mName.equals("common")) {
				Pack common = Manifest.getInstance().getPack("common");
				translated = common.translate(key);
			}

			if (translated != null) 
				return translated;
			
			return key;
		}
		
		/**
		 * Compares against makeFullName rather than mFullName, so locked items are found too.
		 * Returns the first match in list order.
		 */
		public Item findByFullName(String fullname) {
			for (Item it : mItems) {
				if (fullname.equals(it.makeFullName() )) {
					return it;
				}
			}
			return null;
		}
		
		@Override
		public void clear() {
			// Also empties the flat list and the folder map, unlike the partial clear done in
			// fold.
			super.clear();
			mFolders.clear();
			mItems.clear();
		}
		
		/**
		 * Returns the items that were never given a full name, either by parsing or by unlocking.
		 */
		public List<Item> getLockedItems() {
		    List<Item> locked = new LinkedList<>();
		    for (Item item : mItems) {
		        if (item.mFullName == null) {
		            locked.add(item);
		        }
		    }
		    return locked;
		}
		
	}
	
	/**
	 * Returns -1 when the name resolves to no item, otherwise CustomUnitIO's answer.
	 */
	public int isUnitFaceable(String name) {
		
		Item item = findItemByFullName(name);

		if (item == null) {
			return -1;
		}

		String path = item.getFullPath();
		// The flag marks OWN and COMMON items, whose paths point into app assets rather than
		// files.
		int isFaceable = CustomUnitIO.isFaceable(
		        path, 
		        item.mType == Item.TYPE.OWN || item.mType == Item.TYPE.COMMON);

		return isFaceable;
	}


	public int originalLength(String name, int point1, int point2) {

		Item item = findItemByFullName(name);
		if (item != null) {
			String path = item.getFullPath();
			return CustomUnitIO.originalLength(path, point1, point2, 
					(item.mType == Item.TYPE.OWN || item.mType == Item.TYPE.COMMON));
		}
		// Used when the unit cannot be resolved.
		return 100; // default length
	}

	/**
	 * Returns false for an unknown unit.
	 */
	public boolean originalPointFixed(String name, int pointId) {

		Item item = findItemByFullName(name);
		if (item != null) {
			String path = item.getFullPath();
			final boolean isNative = item.mType == Item.TYPE.OWN || item.mType == Item.TYPE.COMMON;
			return CustomUnitIO.originalPointFixedState(path, pointId, isNative );
		}
		return false;
	}
	
	/** a custom item in the editable (not read-only) directory */
	public boolean isItemEditable(String fullname) {
		Item item = findItemByFullName(fullname);
		return item != null && item.mType == Item.TYPE.CUSTOM && !item.mReadOnly;
	}

	/**
	 * Edits the list in place through its iterator. Entries that are not Item, such as folders and
	 * ad or navigation entries, are always kept.
	 */
	public static void removeHiddenItems(List<IItem> goods) {
		Iterator<IItem> it = goods.iterator();
		while (it.hasNext()) {
			IItem next = it.next();
			if (next instanceof Item && ((Item) next).mHidden) {
				it.remove();
			}
		}
	}

    public static void removeReadOnlyCustomItems(List<IItem> goods) {
        Iterator<IItem> it = goods.iterator();
        while (it.hasNext()) {
            IItem next = it.next();
            if (next instanceof Item && ((Item) next).mReadOnly) {
                it.remove();
            }
        }
    }

	/**
	 * Throws IllegalStateException when Scene.extractSceneName yields an empty value for the name.
	 */
	public Item findItemByFullName(String fullname) {
		
		if (TextUtils.isEmpty(Scene.extractSceneName(fullname))) {
			throw new IllegalStateException();
		}
		
		// The name is normalised before matching, and each pack's findByFullName compares with it.
		fullname = SceneHelper.removeNumber(fullname);
		
		Item item;
		// mPacks is a HashMap, so the packs are searched in no defined order, and the first pack
		// that has the name wins.
		for (Pack pack : mPacks.values()) {
			item = pack.findByFullName(fullname);
			if (item != null) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * A null item gives the red default thumbnail, while an I/O failure gives null.
	 */
	public Bitmap getThumb(Item item) {
		if (item == null) {
			return sDefThumb;
		}
		
		Bitmap bmp;
		InputStream is = null;
		try {
			// Custom and external items are zip archives holding "thumb.png". Other items are
			// asset folders.
			if (item.mType == Item.TYPE.CUSTOM || item.mType == Item.TYPE.EXTERNAL) {
				bmp = ZipUtils.getBitmap(item.getFullPath(), "thumb.png");
			} else {
				String path = item.getFullPath() + "/thumb.png";
				is = StickmanApp.sInstance.getAssets().open(path);
				bmp = BitmapFactory.decodeStream(is);
				IOUtils.closeQuietly(is);
			}
		} catch (IOException e) {
			e.printStackTrace();
			bmp = null;
		} finally {
			IOUtils.closeQuietly(is);
		}
		return bmp;
	}
	
	public Bitmap getThumb(String itemFullName) {
		return getThumb(findItemByFullName(itemFullName));
	}

	/**
	 * Equality and hashing use the computed full name, so a locked item and an unlocked item with
	 * the same name are equal. Its constructor is private, so only Manifest creates items.
	 */
	public static class Item extends IItem {
		
		public String mSystemName;
		public String mHumanName;
		public String mFullName;
		public String mPackName;
		
		public String getFullName() {
			return mFullName;
		}
		
		/**
		 * Storing the full name is what unlocks the item.
		 */
		void setFullName() {
		    mFullName = makeFullName();
		}
		
		/**
		 * Examples with pack "forest" and system name "tree": OWN and EXTERNAL give "forest:tree",
		 * COMMON gives "tree", CUSTOM gives "@:tree".
		 */
		public String makeFullName() {
		    String fullname;
		    
            switch (mType) {
            case OWN:
            case EXTERNAL:
                fullname = mPackName + ":" + mSystemName;
                break;
            case COMMON:
                fullname = mSystemName;
                break;
            case CUSTOM:
                fullname = PACK_CUSTOM_ITEMS + ":" + mSystemName;
                break;
            default:
                fullname = "<error>";
                break;
            }
            return fullname;
            
		}
		
		/**
		 * An empty or null mDir means the item sits directly in the pack view rather than inside a
		 * folder.
		 */
		public boolean isInSet() {
			return !TextUtils.isEmpty(mDir);
		}
		
		private Item() {
			mWeight = 2;
		}
		
		public enum TYPE { OWN, COMMON, CUSTOM, EXTERNAL };
		public TYPE mType = TYPE.OWN;
		
		public boolean mIsFaceable = false;
		public boolean mMultiframed = false;
		public String mDir = "";
		public String mAuthor;
		
		public float mScale = 1.0f;
		public int mFaceLength = 100;
		
		/**
		 * This item should not be shown in pickers 
		 */
		public boolean mHidden = false;
		
		/**
		 * Custom item exists only in the read-only custom directory
		 */
		public boolean mReadOnly = false;
		
		@Override
		public boolean isItem() {
			return true;
		}

		@Override
		public int hashCode() {
			return makeFullName().hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Item) {
			    return makeFullName().equals(((Item) o).makeFullName());
			}
			return false;
		}
		
		/**
		 * When weights tie, an item with a full name ranks before one without, so unlocked items
		 * come before locked ones.
		 */
		@Override
		public int compareTo(IItem another) {
			int result = super.compareTo(another);
			if (result == 0) {
				Item anotherItem = (Item) another;
				if (mFullName == null && anotherItem.mFullName != null) {
					result = 1;
				} else if (anotherItem.mFullName == null && mFullName != null) {
					result = -1;
				} else {
					result = 0;
				}
			}
			return result;
		}

		/**
		 * COMMON and OWN paths are asset paths, while EXTERNAL and CUSTOM paths are file paths. A
		 * CUSTOM item prefers the editable file and otherwise uses the read-only directory.
		 */
		public String getFullPath() {
		    String path;
		    switch (mType) {
		    case COMMON:
		        path = "items/" + SceneHelper.removeNumber(mSystemName);
		        break;
		    case OWN:
		        path =  "scenes/" + mPackName + "/" + SceneHelper.removeNumber(mSystemName);
		        break;
		    case EXTERNAL:
		        path = ExternalPack.getPath(mPackName, ExternalPack.ASSET.ITEMS) + "/" + mSystemName + ".ati";
		        break;
		    case CUSTOM:
		        File editable = new File(StickmanApp.getCustomItemsDir() + "/" + mSystemName + ".ati");
		        if (editable.exists()) {
		            path = editable.getAbsolutePath();
		        } else {
		            path = StickmanApp.getCustomROItemsDir() + "/" + mSystemName + ".ati";
		        }
		        break;
		    default:
		        path = null;
		    }
		    return path;
		    
		}
		
		/**
		 * Read-only means the editable file is absent and the read-only file exists. If neither
		 * file exists, the item is not read-only.
		 */
		public void updateReadOnlyStatus(){
		    if (mType == TYPE.CUSTOM) {
		        File editable = new File(StickmanApp.getCustomItemsDir() + "/" + mSystemName + ".ati");
		        File ro = new File(StickmanApp.getCustomROItemsDir() + "/" + mSystemName + ".ati");
		        mReadOnly = !editable.exists() && ro.exists();
		    }
		}
	}

	/**
	 * Holds the selected pack names. The custom pack "@" and "common" count as essentials that are
	 * normally kept.
	 */
	public class Config extends HashSet<String> {
		public boolean mShowVkAd = false;
		public boolean mUserDefinedPack = false;

		{
			// Every new Config starts out holding just the essentials.
			clear(true); 
		}

		/**
		 * Keeps the essentials and adds only names that resolve to a loaded pack.
		 */
		public void setConfig(String... packs) {
			clear(true);
			for (String packName : packs) {
				if (getPack(packName) != null) {
					add(packName);
				}
			}
		}

		/**
		 * Starts from an empty set, so the essentials are kept only if the collection names them.
		 */
		public void setConfig(Collection<String> packs) {
			clear();
			for (String packName : packs) {
				if (getPack(packName) != null) {
					add(packName);
				}
			}
		}

		public void clear(boolean retainEssentials) {
			super.clear();
			if (retainEssentials) {
				add(PACK_CUSTOM_ITEMS);
				add("common");
			}
		}

		@Override
		public boolean isEmpty() {
			// && binds tighter than ||, so a set holding exactly the two essentials also reports
			// as empty.
			return size() == 2 && contains(PACK_CUSTOM_ITEMS) && contains("common"+"")
					|| super.isEmpty();
		}

		/**
		 * Replaces the whole selection, essentials included, with just the user-defined pack.
		 */
		public void setUserDefinedPack() {
			clear(false);
			add(PACK_USER_DEFINED);
		}

		public boolean isUserDefinedPack() {
			return contains(PACK_USER_DEFINED);
		}
	}
	
	/**
	 * A folder of items inside a pack view, with weight 0. Two folders are equal when they have
	 * the same name and are exactly of class Dir.
	 */
	public static class Dir extends IItem {

		public String mDirName = "";
		public List<Item> mItems = new LinkedList<Item>();
		
		@Override
		public int compareTo(IItem another) {
			int result = super.compareTo(another);
			// custom dir first
			if (result == 0) {
				// Equal weights reach here. Any Dir compared with the custom folder returns 1, so
				// the custom folder sorts first. Every other comparison returns -1.
				if (((Dir)another).mDirName.equals(CUSTOM_DIR_NAME)) {
					result = 1;
				} else {
					result = -1;
				}
			}
			return result;
		}
		
		public Dir(String name) {
			mDirName = name;
			mWeight = 0;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || o.getClass() != Dir.class) {
				return false; 
			}
			
			return mDirName.equals(((Dir)o).mDirName);
		}
		
		@Override
		public int hashCode() {
			return mDirName.hashCode();
		}

		@Override
		public boolean isItem() {
			return false;
		}

		public boolean has(String systemName) {
			for (Item it : mItems) {
				if (it.mSystemName.equals(systemName))
					return true;
			}
			return false;
		}
		
	}
	
	/**
	 * Ascending weight gives the display order: Navigate -5, RewardAdItem -4, Dir 0, AuthorAdItem
	 * 1, Item 2, ConfigItem 4, SearchItem 5, EditorAdItem 6.
	 */
	public static abstract class IItem implements Comparable<IItem> {
		public boolean isItem() {
			return false;
		}
		
		/**
		 * Lesser first
		 */
		int mWeight; 
		
		/**
		 * The weights shown are small, so the subtraction cannot overflow.
		 */
		@Override
		public int compareTo(IItem another) {
			return mWeight - another.mWeight;
		}
	}
	
	public static class SearchItem extends IItem {
		public SearchItem() {
			mWeight = 5;
		}
		
		@Override
		public boolean isItem() {
			return false;
		}
		
	}

	public static class EditorAdItem extends IItem {
		public EditorAdItem() {
			mWeight = 6;
		}

		@Override
		public boolean isItem() {
			return false;
		}

	}

	public static class ConfigItem extends IItem {
		public ConfigItem() {
			mWeight = 4;
		}
		
		@Override
		public boolean isItem() {
			return false;
		}
		
	}
	
	public static class AuthorAdItem extends IItem {
		
		public AuthorAdItem() {
			mWeight = 1;
		}
		
		@Override
		public boolean isItem() {
			return false;
		}
	}

	public static class Navigate extends IItem {
		public boolean mBackToPacks;
		
		public Navigate(boolean toPacks) {
			mWeight = -5;
			mBackToPacks = toPacks;
		}

		@Override
		public boolean isItem() {
			return false;
		}

		/**
		 * Every Navigate is equal to every other whatever mBackToPacks says, and together with the
		 * constant hash a set holds at most one.
		 */
		@Override
		public boolean equals(Object obj) {
			return obj instanceof Navigate;
		}

		@Override
		public int hashCode() {
			return mWeight;
		}
	}

	public static class RewardAdItem extends IItem {
		public RewardAdItem() {
			mWeight = -4;
		}

		@Override
		public boolean isItem() {
			return false;
		}

		// singleton
		@Override
		public int hashCode() {
			// A constant hash plus class-based equality lets a set hold at most one reward entry.
			return -4;
		}

		@Override
		public boolean equals(Object o) {
			return o.getClass() == RewardAdItem.class;
		}
	}
}
