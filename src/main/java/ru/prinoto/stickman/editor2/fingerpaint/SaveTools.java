/*
 * Packs drawings into zip archives and renders bone pictures into bitmaps for sending. A
 * background archive always holds thumb.png, plus bg.png and bg.svg when present, each written as
 * its own entry with the SVG text from SVGSerializer. The target file is deleted and recreated
 * first, so an older archive is fully replaced. Bone pictures are drawn frame by frame onto one
 * shared canvas size, then packed by CustomUnitIO and sent as a local broadcast.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;

import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.skeleton.BonePicture;
import ru.prinoto.stickman.editor2.skeleton.CustomUnitIO;
import ru.prinoto.stickman.editor2.skeleton.UnitDrawingScene;
import ru.prinoto.stickman.editor2.vector.Bg2;

public class SaveTools {

	public static class Bg {
		public Bitmap mThumb;
		public Bitmap mBitmap;
		public CommandsQueue mCommands;
		/**
		 * Defaults to the creation time in milliseconds, as text.
		 */
		public String mName = "" + System.currentTimeMillis();

		public static final int[] THUMB_SIZE = {196,196};
	}

	public static class Edge {
		public Bitmap mBitmap;
		public CommandsQueue mVectorCommands;
		public int mLength;
		public int mEdgeId;
		public int mXPad;
		public int mYPad;
		
		@Override
		public String toString() {
			return "xpad: " + mXPad + " ypad: " + mYPad + " len: " + mLength;
		}

	}

	public static void saveStickmanBg(Bg bg, File dst) throws IOException {

		ZipOutputStream zos = null;
		try {
			if (dst.exists()) {
				dst.delete();
			}
			dst.createNewFile();
			zos = new ZipOutputStream(new FileOutputStream(dst));

			ZipEntry entry = new ZipEntry("thumb.png");
			zos.putNextEntry(entry);
			// mThumb is compressed unconditionally, so it must be set; the bitmap and command
			// entries are optional.
			bg.mThumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
			zos.closeEntry();

			if (bg.mBitmap != null) {
				ZipEntry entry1 = new ZipEntry("bg.png");
				zos.putNextEntry(entry1);
				bg.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, zos);
				zos.closeEntry();
			}

			if (bg.mCommands != null) {
				ZipEntry entry1 = new ZipEntry("bg.svg");
				zos.putNextEntry(entry1);
				// SVGSerializer flushes without closing, which keeps zos open for closeEntry and
				// any later entries.
				SVGSerializer.save(bg.mCommands, zos);
				zos.closeEntry();
			}

		} finally {
			IOUtils.closeQuietly(zos);
		}
	}
	
	public static void saveStickmanBg2(Bg2 bg, File dst) throws IOException {
		ZipOutputStream zos = null;
		try {
			if (dst.exists()) {
				dst.delete();
			}
			dst.createNewFile();
			zos = new ZipOutputStream(new FileOutputStream(dst));

			ZipEntry entry = new ZipEntry("thumb.png");
			zos.putNextEntry(entry);
			bg.mThumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
			zos.closeEntry();

			if (bg.mResultBitmap != null) {
				ZipEntry entry1 = new ZipEntry("bg.png");
				zos.putNextEntry(entry1);
				bg.mResultBitmap.compress(Bitmap.CompressFormat.PNG, 100, zos);
				zos.closeEntry();
			}

			if (bg.mCommands != null) {
				ZipEntry entry1 = new ZipEntry("bg.svg");
				zos.putNextEntry(entry1);
				SVGSerializer.save(bg.mCommands, zos);
				zos.closeEntry();
			}

		} finally {
			IOUtils.closeQuietly(zos);
		}		
	}
	

	public static boolean isBgVector(String path) throws IOException {
		// True only for an existing archive that contains a bg.svg entry.
		return new File(path).exists() && ZipUtils.hasFile(path, "bg.svg");
	}

	public static void saveBonePicture(BonePicture pic, int len, int id) {
		try {
			// Rasterizing must come first, since it fills each frame's bitmap, thumbnail and
			// padding before packing. Any exception is printed and no broadcast is sent.
			rasterizeBonePicture(pic, len, FingerDrawView.SCALE);
			Intent data = new Intent("bonepic");
			data.putExtra("pic_archive", CustomUnitIO.packBonePictureData(pic, len, id));
			LocalBroadcastManager.getInstance(StaticContextHolder.mCtx).sendBroadcast(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void rasterizeBonePicture(BonePicture pic, int length, float scale) {
		// Starts from the bone's own extent of length by 1 and grows to cover every frame's
		// commands, so all frames share one canvas size and padding and stay aligned.
		RectF joinedBB = new RectF(0,0,length,1);
		for (Map.Entry<Integer, BonePicture.PictureFrame> e : pic.mFrames.entrySet()) {
			joinedBB.union(e.getValue().mCommands.getCommandsBB(true));
		}
		for (Map.Entry<Integer, BonePicture.PictureFrame> e : pic.mFrames.entrySet()) {
			BonePicture.PictureFrame frame = e.getValue();
			// Frames with no commands keep whatever bitmap, thumbnail and padding they already
			// had.
			if (!frame.mCommands.mList.isEmpty()) {
				// Padding is how far the content reaches past the left and top, in scaled-down
				// units, e.g. left -40 at scale 2 gives mXPad 20.
				frame.mXPad = (int) (- joinedBB.left / scale);
				frame.mYPad = (int) (- joinedBB.top / scale);
				Bitmap bm = Bitmap.createBitmap((int)joinedBB.width(), (int)joinedBB.height(), Bitmap.Config.ARGB_8888);
				Canvas resCanv = new Canvas(bm);
				// The offset (-left, -top) moves the joined box's corner to the bitmap origin. The
				// result is then shrunk by scale, e.g. 300 by 120 at scale 2 becomes 150 by 60.
				FingerDrawView.drawCommands(resCanv, new int[]{(int) -joinedBB.left, (int) -joinedBB.top}, frame.mCommands);
				frame.mBitmap = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() / scale), (int) (bm.getHeight() / scale), true);
				frame.mThumb = UnitDrawingScene.makeThumb(frame.mBitmap, frame.mXPad, frame.mYPad);
			}
		}
	}
}
