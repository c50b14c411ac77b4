/*
 * Helpers for custom backgrounds: they pack a bitmap and a thumbnail into a zip under
 * CUSTOM_BG_DIR or CUSTOM_BG_DIR_RO, copy an existing archive there, and check whether an archive
 * exists in CUSTOM_BG_DIR_RO. They also load thumbnails through two caches and read optional JSON
 * metadata from a pack archive. The writer and the copier both build the path as the caller's name
 * plus ".zip", and the same boolean picks the directory for both. When a thumbnail load throws
 * IOException, both caches return a transparent stub bitmap instead.
 */
package ru.prinoto.stickman.background;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.LruCache;

import com.lansatro.commons.utils.AsyncLruCache;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.Stuff;
import com.lansatro.commons.utils.ZipUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.BackgroundData;

public class BackgroundUtils {
    /**
     * Transform bitmap into archive with specified name under CUSTOM_BG_DIR. Also stores a
     * thumbnail in the archive as thumb.png
     * @param bm bitmap to archive
     * @param thumb thumbnail, could be null
     * @param name name of archive
     * @param re use CUSTOM_BG_DIR_RO instead of CUSTOM_BG_DIR
     * @return name of the archive with prefix "usermade:", or null on failure
     */
    public static String wrapBitmapIntoArchive(Bitmap bm, Bitmap thumb, String name, boolean re, Bitmap.CompressFormat format) {
        final int THUMB_W = 90;
        final int THUMB_H = 90;

        if (thumb == null) {
            thumb = Bitmap.createBitmap(THUMB_W, THUMB_H, Bitmap.Config.ARGB_8888);
            // White fill shows through wherever the source bitmap has transparent pixels.
            thumb.eraseColor(0xFFFFFFFF);
            Matrix m = new Matrix();

            // scale so that the shorter side fills the box
            float scale = THUMB_W / (float) Math.min(bm.getWidth(), bm.getHeight());
            // For a 360x180 source the scale is 90/180 = 0.5, so it draws 180x90 and the right
            // half falls outside the 90x90 box.
            m.setScale(scale, scale);
            Canvas cv = new Canvas(thumb);
            cv.drawBitmap(bm, m, null);
        }

        File file = new File(
                (re) ?  StickmanApp.CUSTOM_BG_DIR_RO : StickmanApp.CUSTOM_BG_DIR, name + ".zip");

        ZipOutputStream zos = null;
        try {
            // An existing archive with the same name is replaced rather than appended to.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            zos = new ZipOutputStream(new BufferedOutputStream(fos));

            // PNG is lossless and ignores the quality value, so the 100 only matters as a
            // convention; every other format gets 80 and an entry named bg.jpg.
            int compQuality = format == Bitmap.CompressFormat.PNG ? 100 : 80;
            String bgName = format == Bitmap.CompressFormat.PNG ? "bg.png" : "bg.jpg";
            ZipEntry entry = new ZipEntry(bgName);
            zos.putNextEntry(entry);
            // Compressing writes straight into the open zip entry, so closeEntry must follow
            // before the next entry starts.
            bm.compress(format, compQuality, zos);
            zos.closeEntry();

            ZipEntry entry2 = new ZipEntry("thumb.png");
            zos.putNextEntry(entry2);
            thumb.compress(format, compQuality, zos);
            zos.closeEntry();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure, and closing the zip stream writes the archive's
            // central directory.
            IOUtils.closeQuietly(zos);
        }
        return "usermade:" + name;
    }

    /**
     * Copies file into CUSTOM_BG_DIR as name(.zip) file
     * @param src path to file to copy
     * @param name name of file in dst folder
     * @param re use CUSTOM_BG_DIR_RO instead of CUSTOM_BG_DIR
     * @return path to copied archive, or null on failure
     */
    public static String copyArchiveToCustomsDir(String src, String name, boolean re) {
        File dst = new File((re) ? StickmanApp.CUSTOM_BG_DIR_RO : StickmanApp.CUSTOM_BG_DIR, name + ".zip");
        try {
            FileUtils.copyFile(src, dst.getAbsolutePath(), true);
            // Unlike wrapBitmapIntoArchive, this returns the absolute file path, not a "usermade:"
            // name.
            return dst.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isCached(String name) {
        // Only CUSTOM_BG_DIR_RO is checked; archives in CUSTOM_BG_DIR do not count.
        File file2 = new File(StickmanApp.CUSTOM_BG_DIR_RO, name + ".zip");
        return file2.exists();
    }

    public static final int THUMB_SIZE = 90;

    /**
     * One fully transparent 90x90 bitmap is shared by the async cache as its placeholder and as
     * its failure value.
     */
    public static Bitmap sStubBitmap = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
    static {
        sStubBitmap.eraseColor(0x00000000);
    }

    public static final String ACTION_ITEM_BROADCAST = "bg_thumb_loaded";

    /**
     * Async thumbnail cache; sStubBitmap serves as the stub and as the value on load failure
     */
    public static AsyncLruCache<String, Bitmap> sAsyncThumbsCache = new AsyncLruCache<String, Bitmap>
            (Integer.MAX_VALUE, ACTION_ITEM_BROADCAST) {
        // Decodes at full size with null options, unlike sThumbsCache, and any IOException yields
        // the shared stub.
        @Override
        public Bitmap createValue(String key) {
            Bitmap res;
            try {
                res = BackgroundData.getThumb(key, null);
            } catch (IOException e) {
                e.printStackTrace();
                res = sStubBitmap;
            }
            return res;
        }

        @Override
        public Bitmap createStub(String key) {
            return sStubBitmap;
        }
    };

    /**
     * LruCache's default sizeOf counts each entry as 1, so a limit of Integer.MAX_VALUE means
     * entries are in practice never evicted.
     */
    public static LruCache<String, Bitmap> sThumbsCache = new LruCache<String, Bitmap>(Integer.MAX_VALUE) {
        // This stub belongs to this cache instance and is separate from sStubBitmap.
        private Bitmap mStubBitmap = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
        {
            mStubBitmap.eraseColor(0x00000000);
        }

        @Override
        protected Bitmap create(String key) {
            Bitmap res = null;

            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // On non-tablets a sample size of 2 halves both sides, so a 90x90 thumbnail
                // decodes as 45x45.
                opts.inSampleSize = EnvUtils.isTablet() ? 1 : 2;
                res = BackgroundData.getThumb(key, opts);
            } catch (IOException e) {
                e.printStackTrace();
                // LruCache stores whatever create returns, so after a failure the stub stays
                // cached for that key.
                res = mStubBitmap;
            }
            return res;
        }
    };

    /**
     * Returns null for non-pack backgrounds, a missing archive, a missing bgmeta.txt, empty text
     * or any exception; malformed JSON instead gives an empty BgMeta through fromJson.
     */
    public static BgMeta getMeta(String bgString) {
        BgMeta res = null;
        if (BackgroundData.getBgType(bgString) != BackgroundData.BG_TYPE.BG_PACK) {
            return res;
        }
        try {
            File f = new File(BackgroundData.pathToExternalPackZip(bgString));
            if (!f.exists() || !ZipUtils.hasFile(f.getAbsolutePath(), "bgmeta.txt")) {
                return res;
            }

            String stringMeta = (String) ZipUtils.fromZip(f, "bgmeta.txt", new ZipUtils.ICreator() {
                @Override
                public Object create(InputStream fis) {
                    // A read failure leaves an empty string, which the isEmpty check below turns
                    // into a null result.
                    String res = "";
                    try {
                        res = IOUtils.toString(fis);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        IOUtils.closeQuietly(fis);
                    }
                    return res;
                }
            });

            if (!TextUtils.isEmpty(stringMeta)) {
                 res = BgMeta.fromJson(stringMeta);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Gson maps these fields to the JSON keys "name" and "author", and a field missing from the
     * JSON keeps its empty-string default.
     */
    public static class BgMeta {
        String name = "";
        String author = "";

        public String toJson() {
            return Stuff.sGson.toJson(this);
        }

        public static BgMeta fromJson(String src) {
            BgMeta res;
            try {
                res = Stuff.sGson.fromJson(src, BgMeta.class);
            } catch (Exception ex) {
                ex.printStackTrace();
                res = new BgMeta();
            }
            return res;
        }
    }
}
