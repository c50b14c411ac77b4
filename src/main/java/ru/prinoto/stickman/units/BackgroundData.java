/*
 * Turns a frame's background string into pictures. getBgType sorts the string into one of four
 * kinds. getThumb and getBitmap then find the thumbnail or the full picture by kind, in the user
 * dirs, a pack archive or assets, and getBitmap keeps results in BackgroundBitmapsHeap. BgDrawer
 * paints a solid colour directly and any other kind through getBitmap.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;

import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.background.BackgroundUtils;
import ru.prinoto.stickman.background.PictureMove;

/**
 * Background strings of a frame:
 * "#aarrggbb" a solid colour,
 * "usermade:name" an archive in CUSTOM_BG_DIR (or CUSTOM_BG_DIR_RO),
 * "common:name" or "scene:name" a dir in assets/bgs/,
 * "ext.pack:name" an archive in the pack's bgs dir.
 */
public class BackgroundData {

	private static final String TAG = "BackgroundData";

	public static final String WHITE_SOLID = "#ffffffff";
	
	public static final String USERMADE = "usermade";
	
	public static final int THUMB_SIZE = BackgroundUtils.THUMB_SIZE;

	public enum BG_TYPE {BG_SOLID, BG_USER_MADE, BG_EMBEDDED, BG_PACK}

	/**
	 * The solid test comes first because a colour string has no scene part. Any string that is
	 * neither usermade nor external, including one with an empty scene, counts as embedded.
	 */
	public static BG_TYPE getBgType(String bg) {
		if (isSolid(bg)) {
			return BG_TYPE.BG_SOLID;
		}
		String scene = Scene.extractSceneName(bg);
		if (USERMADE.equals(scene)) {
			return BG_TYPE.BG_USER_MADE;
		} else if (Scene.isSceneExternal(scene)) {
			return BG_TYPE.BG_PACK;
		}
		return BG_TYPE.BG_EMBEDDED;
	}

	public static boolean isSolid(String bg) {
		return bg.startsWith("#");
	}
	
	public static File findArchiveOfUsermade(String bg) {
		return new File(makePathToUsermade(bg));
	}

	/** assets dir of an embedded background, holds bg.svg (common) or bg.png and thumb.png */
	public static String makePathToOwn(String scene, String own) {
		return "bgs/" + scene + "/" + own;
	}

	/** accepts "usermade:name" or "name"; the editable dir goes first */
	public static String makePathToUsermade(String bg) {
		// If neither dir has the archive, the read-only path is still returned, and the later read
		// fails there.
		String own = Scene.extractOwnName(bg);
		File file = new File(StickmanApp.CUSTOM_BG_DIR, own + ".zip");
		if (!file.exists()) {
			file = new File(StickmanApp.CUSTOM_BG_DIR_RO, own + ".zip");
		}
		return file.getAbsolutePath();
	}
	
	public static String pathToExternalPackZip(String bg) {
		return ExternalPack.getPath(Scene.extractSceneName(bg), ExternalPack.ASSET.BGS)
				+ "/" + Scene.extractOwnName(bg) + ".zip";
	}
	
	private static String embeddedScene(String bg) {
		// ":name" stands for "common:name"
		String scene = Scene.extractSceneName(bg);
		// An empty scene part maps to "common", so ":name" and "common:name" resolve to the same
		// dir.
		return TextUtils.isEmpty(scene) ? "common" : scene;
	}
	
	public static Bitmap getThumb(String bg, BitmapFactory.Options opts) throws IOException {
		Bitmap thumb = null;
		switch (getBgType(bg)) {
		case BG_SOLID:
			thumb = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
			// Color.parseColor takes "#rrggbb" or "#aarrggbb" and throws IllegalArgumentException
			// on anything else.
			thumb.eraseColor(Color.parseColor(bg));
			break;
		case BG_USER_MADE:
			// A null result means the archive has no readable thumb.png.
			thumb = ZipUtils.getBitmap(makePathToUsermade(bg), "thumb.png", opts);
			break;
		case BG_PACK:
			thumb = ZipUtils.getBitmap(pathToExternalPackZip(bg), "thumb.png", opts);
			break;
		case BG_EMBEDDED:
			// A missing asset throws IOException from open, and the exception leaves getThumb.
			InputStream is = StickmanApp.sInstance.getAssets().open(
					makePathToOwn(embeddedScene(bg), Scene.extractOwnName(bg)) + "/thumb.png");
			try {
				thumb = BitmapFactory.decodeStream(is, null, opts);
			} finally {
				IOUtils.closeQuietly(is);
			}
			break;
		}
		return thumb;
	}
	
	/** the full-size picture of a background, cached in BackgroundBitmapsHeap */
	static Bitmap getBitmap(String bg, int w, int h) {
		// The cache key is the string alone, so a hit is returned whatever w and h are asked for.
		Bitmap bm = BackgroundBitmapsHeap.getInstance().get(bg);
		if (bm != null) {
			return bm;
		}
		try {
			// Solid strings reach default and return null, since BgDrawer paints them without a
			// bitmap.
			switch (getBgType(bg)) {
			case BG_USER_MADE:
				bm = fromArchive(makePathToUsermade(bg), w, h);
				break;
			case BG_PACK:
				bm = fromArchive(pathToExternalPackZip(bg), w, h);
				break;
			case BG_EMBEDDED:
				String scene = embeddedScene(bg);
				String dir = makePathToOwn(scene, Scene.extractOwnName(bg));
				// Common backgrounds are SVGs rasterized to w by h on white, while scene
				// backgrounds are PNGs decoded for that size.
				if ("common".equals(scene)) {
					bm = BitmapUtils.rasterizeSvgFromAssets(dir + "/bg.svg", w, h, Color.WHITE);
				} else {
					bm = BitmapUtils.getReasonableBitmapFromAssets(dir + "/bg.png", w, h, Bitmap.Config.ARGB_8888);
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// Any loading failure is logged and gives null, which BgDrawer treats as nothing to
			// draw.
			Log.e(TAG, "cannot load background " + bg, e);
		}
		// Only successful loads are cached, so a failing background is tried again on every call.
		if (bm != null) {
			BackgroundBitmapsHeap.getInstance().put(bg, bm);
		}
		return bm;
	}
	
	private static Bitmap fromArchive(String zip, int w, int h) throws Exception {
		// Tried in order: bg.png, then bg.jpg, then bg.svg, with the first one found winning.
		Bitmap bm = ZipUtils.getBitmap(zip, "bg.png");
		if (bm == null) {
			bm = ZipUtils.getBitmap(zip, "bg.jpg");
		}
		if (bm == null && ZipUtils.hasFile(zip, "bg.svg")) {
			bm = BitmapUtils.rasterizeSvgFromString(
					ZipUtils.fetchFileAsByteArray(zip, "bg.svg").toString("UTF-8"), w, h, Color.WHITE);
		}
		return bm;
	}
	
	public static class BgDrawer {
		
		/**
		 * Draws the background over the scene area (0,0,w,h) of the canvas,
		 * a picture scaled to cover it and moved by {@code bgMove}.
		 * The camera is already in the canvas matrix.
		 */
		public static void draw(String bg, Canvas canvas, PictureMove bgMove, Scene scene,
				ColorFilter filter, PictureMove camera) {
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
			paint.setColorFilter(filter);
			int w = scene.mSize.w;
			int h = scene.mSize.h;
			
			if (isSolid(bg)) {
				paint.setColor(Color.parseColor(bg));
				canvas.drawRect(0, 0, w, h, paint);
				return;
			}
			
			Bitmap bm = getBitmap(bg, w, h);
			if (bm == null) {
				return;
			}
			// Taking the larger ratio makes the picture cover the scene, so the other side
			// overflows. For example, a 640x640 picture in a 1280x720 scene gives max(2, 1.125) =
			// 2, so it is drawn 1280x1280.
			float fit = Math.max((float) w / bm.getWidth(), (float) h / bm.getHeight());
			Matrix m = new Matrix();
			bgMove.setMoveToMatrix(m);
			// preScale applies the fit to the bitmap first, and the move then shifts the picture
			// that has already been scaled.
			m.preScale(fit, fit);
			canvas.drawBitmap(bm, m, paint);
		}
	}
}
