/*
 * Loads the edge images for units from assets.xml descriptions, which are bundled in the app's
 * assets or packed in .ati zip archives, and keeps them in one map from EdgeKey to per-state
 * assets. loadAssets sends each item name to a loader chosen by the item's kind. Each loader
 * parses the XML into EdgeAsset records, then decodes their bitmaps and stores each one under its
 * edge key and state number. getDrawable looks up an edge and falls back first to the unflipped
 * key, then to STATE_DEFAULT. Faces are stored under keys that carry only a face id.
 */
package ru.prinoto.stickman.units;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;

/**
 * Control all necessary images for units
 * 
 */
public class UnitAssets {

	private static final String TAG = "UnitAssets";

	public static final int STATE_DEFAULT = 0;

	/**
	 * Identifies one edge image of a unit. Start and end are treated as an unordered pair, so edge
	 * 2-5 and edge 5-2 are the same key.
	 */
	public static class EdgeKey {
		public String unitName = "";
		public int start = -1;
		public int end = -1;
		public int faceId = -1; // for a face, we assign its id & use it in equals() & hash
		public boolean flipped;

		public EdgeKey() {
		}

		public EdgeKey(EdgeKey ek) {
			unitName = ek.unitName;
			start = ek.start;
			end = ek.end;
			flipped = ek.flipped;
			faceId = ek.faceId;
		}

		@Override
		public int hashCode() {
			// Adding start and end keeps the hash symmetric, as equals requires: 2+5 and 5+2 both
			// give 7. The face id and the flip flag then shift the value so that those variants
			// spread apart.
			int ih = unitName.hashCode() + start + end;
			ih += faceId * 1337;
			return ih + (flipped ? 10000 : 0);
		}

		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o == null || (! (o instanceof EdgeKey)))
				return result;

			EdgeKey oe = (EdgeKey)o;
			// Accepts either ordering of the two endpoints.
			result = (start == oe.start && end == oe.end) || (end == oe.start && start == oe.end);
			result = result && unitName.hashCode() == oe.unitName.hashCode();
			result = result && faceId == oe.faceId;
			result = result && flipped == oe.flipped;
			return result;
		}

		/**
		 * Restores the constructor defaults so the object can be reused as a fresh key.
		 */
		public void reset() {
			unitName = "";
			start = -1;
			end = -1;
			flipped = false;
			faceId = -1;
		}

	}

	protected UnitAssets() {
	}

	/**
	 * The checks run in a fixed order, common, then custom, then external pack, and anything else
	 * is treated as a scene's own item. Without doReset, new assets are added to whatever the map
	 * already holds, and entries with the same key and state are replaced.
	 */
	public static void loadAssets(UnitAssets ua, Set<String> unitResToLoad, boolean doReset) throws Exception {

		if (doReset) {
			ua.reset();
		}

		for (String item : unitResToLoad) {
			if (Scene.isItemCommon(item)) {
				ua.loadCommonItemAssets(item);
			} else if (Scene.isItemCustom(item)) {
				ua.loadCustomItemAssets(item);
			} else if (Scene.isItemFromExternalPack(item)) {
				ua.loadExternalPackAssets(item);
			} else {
				ua.loadOwnItemAssets(item);
			}
		}
	}

	/**
	 * Supplies the AssetManager for the bundled assets.
	 */
	private Context mCtx = StickmanApp.sInstance;

	/**
	 * Entries are created on demand by getEdgeStates, so lookups alone can leave keys with empty
	 * state maps here.
	 */
	private Map<EdgeKey, EdgeStates> mEdgeAssetsMap = new HashMap<EdgeKey, EdgeStates>();

	private void reset() {
		mEdgeAssetsMap.clear();
	}

	/**
	 * Linear scan over all keys. Any key carrying the name counts, including one that only a
	 * lookup created.
	 */
	public boolean isItemAssetsLoaded(String itemName) {
		for (EdgeKey edge : mEdgeAssetsMap.keySet()) {
			if (edge.unitName.equals(itemName)) {
				return true;
			}
		}
		return false;
	}

	public void loadOwnItemAssets(String itemName) throws Exception {
		Log.d(TAG, "Loading a scene's part: " + itemName);
		String ownName = Scene.extractOwnName(itemName);
		String packName = Scene.extractSceneName(itemName);

		// Bundled scene items live at scenes/<scene>/<own>/ inside the app assets.
		String assetsDir = "scenes/" + packName + "/" + ownName + "/";

		readNativeAssets(assetsDir, "assets.xml");
	}

	public void loadCommonItemAssets(String itemName) throws Exception {
		Log.d(TAG, "Loading an external item: " + itemName);
		readNativeAssets("items/" + itemName + "/", "assets.xml"); // ExternalItems only in the internal assets
	}

	/**
	 * Looks for <own>.ati in the pack's items folder, then in the read-only custom items dir under
	 * a <pack>/ subfolder. If neither file exists it logs the error and returns without loading
	 * anything.
	 */
	public void loadExternalPackAssets(String fullName) throws Exception {
		String ownName;
		String packName;

		packName = Scene.extractSceneName(fullName);
		ownName = Scene.extractOwnName(fullName);

		File itemFile = new File(ExternalPack.getPath(packName, ExternalPack.ASSET.ITEMS), ownName + ".ati");
		if (!itemFile.exists()) {

			itemFile = new File(StickmanApp.getCustomROItemsDir(), packName + "/" + ownName + ".ati");
			if (!itemFile.exists()) {
				Log.e(TAG, "no file for " + fullName);
				return;
			}
		}

		loadItemFromArchive(itemFile.getAbsolutePath());
	}

	public void loadCustomItemAssets(String itemName) throws Exception {
		String ownName;

		// Drops the instance number before extracting the own name, so every numbered copy of an
		// item shares one archive.
		ownName = Scene.extractOwnName(SceneHelper.removeNumber(itemName));

		ownName += ".ati";

		String filename = StickmanApp.getCustomItemsDir() + "/" + ownName; // first look it in the RW dir
		if (!FileUtils.exists(filename)) {
			filename = StickmanApp.getCustomROItemsDir() + "/" + ownName; // if it doesn't exist, look in RO dir
		}

		File itemFile = new File(filename);

		if (itemFile.exists()) { // look it in the custom items dir
			loadItemFromArchive(filename);
		} else {
			Log.e("Stickman.ASSETS", "no file for " + itemName);
		}
	}

	/**
	 * Reads assets.xml out of the zip into memory and parses it. Each edgeAsset tag takes the name
	 * of the enclosing unit tag. The images are loaded only after the whole document is parsed.
	 */
	public void loadItemFromArchive(String fullPath) throws Exception {
		final List<EdgeAsset> assetsToLoad = new LinkedList<UnitAssets.EdgeAsset>();

		String curUnitName = null;

		ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(fullPath, "assets.xml");
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(bos.toByteArray()), null);

		int eventType = parser.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT){
			String name = null;
			switch (eventType) {
			
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if (TextUtils.isEmpty(name)) {
					continue;
				}
				if ("unit".equalsIgnoreCase(name)) {
					curUnitName = parser.getAttributeValue("", "name");
				}
				else if ("edgeAsset".equalsIgnoreCase(name)) {
					EdgeAsset asset = makePngAsset(parser, curUnitName);
					assetsToLoad.add(asset);
				}
				break;

			case XmlPullParser.END_TAG:
				name = parser.getName();
				if ("edgeAsset".equalsIgnoreCase(name)) {
				}
				else if ("unit".equalsIgnoreCase(name)) {
					// Clears the name so an edgeAsset outside any unit gets a null unit name.
					curUnitName = null;
				}
				break;
			}

			eventType = parser.next();
		}

		initCustomDrawables(assetsToLoad, fullPath);
	}

	/*
	 * Read the assets.xml
	 */
	private void readNativeAssets(String assetsDir, String assetsFilename) throws Exception {
		// Same parse as loadItemFromArchive, but it reads from the app assets. The stream is
		// closed before any image is opened.
		final List<EdgeAsset> assetsToLoad = new LinkedList<UnitAssets.EdgeAsset>();

		AssetManager assetMan = mCtx.getAssets();
		InputStream is = assetMan.open(assetsDir + assetsFilename);

		String curUnitName = null;

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, null);

		int eventType = parser.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT){
			String name = null;
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if (TextUtils.isEmpty(name)) {
					continue;
				}
				if ("unit".equalsIgnoreCase(name)) {
					curUnitName = parser.getAttributeValue("", "name");
				}
				else if ("edgeAsset".equalsIgnoreCase(name)) {
					EdgeAsset asset = makePngAsset(parser, curUnitName);
					if (asset != null) {
						assetsToLoad.add(asset);
					}
					
				}
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if ("edgeAsset".equalsIgnoreCase(name)) {
				}
				else if ("unit".equalsIgnoreCase(name)) {
					curUnitName = null;
				}
			}

			eventType = parser.next();
		}
		
		is.close();

		initNativeDrawables(assetsToLoad, assetsDir);
	}

	/**
	 * One image for one edge in one state, with its draw offset and a weight that orders assets
	 * against each other.
	 */
	public class EdgeAsset implements Comparable<EdgeAsset> {
		public Bitmap bitmap;
		public String unit_name;
		private int end;
		private int start;
		public String bm_name;
		public int x_offset;
		public int y_offset;
		public int weight;
		public boolean nativeFlipped = false;
		private String mFullPath;
		public int state = STATE_DEFAULT;

		EdgeAsset() {
		}

		@Override
		public int compareTo(EdgeAsset another) {
			// Ascending by weight, so lower weights sort first.
			return weight - another.weight;
		}
	};

	/**
	 * The start, end, x_offset and y_offset attributes are required, and parseInt throws if any
	 * one of them is missing. Weight defaults to 0 and state defaults to STATE_DEFAULT. The
	 * flipped attribute is true only for the text "true" in any letter case.
	 */
	private EdgeAsset makePngAsset(XmlPullParser parser, String unitName) {
		EdgeAsset asset = new EdgeAsset();
		asset.unit_name = unitName;
		asset.start = Integer.parseInt(parser.getAttributeValue("", "start"));
		asset.end = Integer.parseInt(parser.getAttributeValue("", "end"));
		asset.x_offset = Integer.parseInt(parser.getAttributeValue("", "x_offset"));
		asset.y_offset = Integer.parseInt(parser.getAttributeValue("", "y_offset"));
		String sweight = parser.getAttributeValue("", "weight");
		asset.weight = TextUtils.isEmpty(sweight) ? 0 : Integer.parseInt(sweight);
		asset.nativeFlipped = Boolean.parseBoolean(parser.getAttributeValue("", "flipped"));

		String sstate = parser.getAttributeValue("", "state");
		asset.state = TextUtils.isEmpty(sstate) ? STATE_DEFAULT : Integer.parseInt(sstate);

		asset.bm_name = parser.getAttributeValue("", "bm");
		return asset;
	}

	/**
	 * The first pass empties the state map of every key found in the archive. This way a reload
	 * replaces that edge's states instead of mixing in ones from an earlier load.
	 */
	private void initCustomDrawables(List<EdgeAsset> assets, String filename) throws IOException {
		for (EdgeAsset asset : assets) {
			EdgeKey key = new EdgeKey();
			key.unitName = asset.unit_name;
			key.start = asset.start;
			key.end = asset.end;
			key.flipped = asset.nativeFlipped;
			getEdgeStates(key).clear();
		}

		for (EdgeAsset asset : assets) {
			EdgeKey key = new EdgeKey();
			key.unitName = asset.unit_name;
			key.start = asset.start;
			key.end = asset.end;
			key.flipped = asset.nativeFlipped;

			asset.bitmap = ZipUtils.getBitmap(filename, asset.bm_name);
			if (asset.bitmap == null) {
				// A missing image becomes a one-pixel bitmap, so lookups still return an asset
				// with a usable bitmap.
				asset.bitmap = BitmapUtils.sOnePixel;
			}

			getEdgeStates(key).put(asset.state, asset);
		}
	}

	/**
	 * Every listed file is opened, but only names ending in .png are decoded. Other entries are
	 * stored with whatever bitmap they already hold.
	 */
	private void initNativeDrawables(List<EdgeAsset> assets, String dir) throws IOException {
		AssetManager assetMan = mCtx.getAssets();
		for (EdgeAsset asset : assets) {
			EdgeKey key = new EdgeKey();
			key.unitName = asset.unit_name;
			key.start = asset.start;
			key.end = asset.end;
			key.flipped = asset.nativeFlipped;

			asset.mFullPath = dir + asset.bm_name;

			InputStream is = null;
			is = assetMan.open(asset.mFullPath);
			if (asset.bm_name.endsWith(".png")) {
				prepareBitmapFromPNG(asset, is);
			}
			IOUtils.closeQuietly(is);

			getEdgeStates(key).put(asset.state, asset);
		}
	}

	private void prepareBitmapFromPNG(EdgeAsset asset, InputStream is) {
		asset.bitmap = BitmapFactory.decodeStream(is);
	}

	/**
	 * Builds a key with no face id for the edge lookup below.
	 */
	public EdgeAsset getDrawable(String unitName, int startId, int endId, int state, boolean flipped) {
		EdgeKey e = new EdgeKey();
		e.unitName = unitName;
		e.start = startId;
		e.end = endId;
		e.flipped = flipped;

		return getDrawable(e, state);
	}

	/**
	 * Fallback order: a flipped key with no entries retries unflipped, then a missing state
	 * retries STATE_DEFAULT. For example, flipped edge 2-5 in state 3 can end up as the unflipped
	 * 2-5 default image. The result is null if nothing matches, and the lookup leaves an empty
	 * entry for any key it did not find.
	 */
	public EdgeAsset getDrawable(EdgeKey keyEdge, int state) {
		EdgeStates states = getEdgeStates(keyEdge);
		if (states.isEmpty()) {
			EdgeKey flCopy = new EdgeKey(keyEdge);
			flCopy.flipped = false;
			states = getEdgeStates(flCopy);
		}
		EdgeAsset item;
		if (states.containsKey(state)) {
			item = states.get(state);
		} else {
			item = states.get(STATE_DEFAULT);
		}

		return item;
	}

	protected int getEdgeWeight(String unitName, int startId, int endId, int state, boolean flipped) {
		EdgeKey e = new EdgeKey();
		e.unitName = unitName;
		e.start = startId;
		e.end = endId;
		e.flipped = flipped;

		EdgeAsset ea = getDrawable(e, state);
		// -1 signals that no asset exists for the edge and state.
		return ea == null ? -1 : ea.weight;
	}

	/**
	 * The key keeps its empty unit name and -1 endpoints, so faces differ only by id. A second
	 * call with the same id replaces the default-state image.
	 */
	public void addAssetWithFace(Face face) {
		EdgeKey e = new EdgeKey();
		e.faceId = face.mId;
		e.flipped = false;
		EdgeAsset asset = new EdgeAsset();
		asset.bitmap = face.mBitmap;
		asset.x_offset = face.x_offset;
		asset.y_offset = face.y_offset;
		getEdgeStates(e).put(STATE_DEFAULT, asset);
	}

	/**
	 * Maps a state number to the asset drawn in that state.
	 */
	public static class EdgeStates extends HashMap<Integer, EdgeAsset> {
	}

	/**
	 * Never returns null: on a miss it inserts a new empty map and returns it.
	 */
	private EdgeStates getEdgeStates(EdgeKey key) {
		EdgeStates states;
		if (! mEdgeAssetsMap.containsKey(key)) {
			states = new EdgeStates();
			mEdgeAssetsMap.put(key, states);
		} else {
			states = mEdgeAssetsMap.get(key);
		}
		return states;
	}

	/**
	 * Collects the distinct state numbers across every edge of the unit, with the instance number
	 * stripped first. The TreeSet returns them in ascending order.
	 */
	public TreeSet<Integer> getStates(String fullname) {
		fullname = SceneHelper.removeNumber(fullname);
		TreeSet<Integer> statesNumbers = new TreeSet<Integer>();
		for (Map.Entry<EdgeKey, EdgeStates> key : mEdgeAssetsMap.entrySet()) {
			if (fullname.equals(key.getKey().unitName)) {
				EdgeStates states = mEdgeAssetsMap.get(key.getKey());
				for (Map.Entry<Integer, EdgeAsset> asset : states.entrySet()) {
					statesNumbers.add(asset.getKey());
				}
			}
		}
		return statesNumbers;
	}

	public boolean isMultiframed(String name) {
		// True when the unit's edges use two or more distinct states in total.
		return getStates(name).size() > 1;
	}

}
