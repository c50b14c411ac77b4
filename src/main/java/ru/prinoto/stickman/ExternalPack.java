/*
 * Manages packs stored as directories under PACKS_DIR: it builds paths to each pack asset, lists
 * packs, backgrounds and items, installs packs and deletes them. Installation reads meta.txt, JSON
 * parsed by Gson into PackMeta, whose system name becomes the target directory. checkPackDir
 * verifies that directory sits directly under PACKS_DIR before unzipping. Bundled asset packs are
 * reinstalled only when their meta version is higher than the installed one, using INTERNAL_UTIL
 * as scratch space. The static initializer reads resources through StickmanApp.sInstance, which
 * must therefore be set before this class is first used.
 */
package ru.prinoto.stickman;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.inap.animation.a3danimation.R;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.prinoto.stickman.editor2.skeleton.UnitDrawingScene;
import ru.prinoto.stickman.units.Manifest;

/**
 * Storage for pack assets.
 */
public class ExternalPack {

    private static final String TAG = "stickman.ExternalPack";

    public static final boolean ENFORCE_OVERRIDING = false;

    /**
     * Selects the suffix appended in getPath; PACK adds none, so it yields the pack directory just
     * like null.
     */
    public enum ASSET {
        PACK, // pack dir
        ITEMS, // items dir
        BGS, // bgs dir
        THUMB, // thumb
        MANIFEST, // manifest
        META
    }

    /**
     * Public mutable sets, filled once at class load from resource string arrays.
     */
    public static final Set<String> sHiddenPacks = new HashSet<>();
    public static final Set<String> sHiddenItems = new HashSet<>();

    static {
        sHiddenPacks
                .addAll(Arrays.asList(StickmanApp.sInstance.getResources().getStringArray(
                        R.array.hidden_packs)));
        sHiddenItems
                .addAll(Arrays.asList(
                        StickmanApp.sInstance.getResources().getStringArray(
                        com.animation.animator.videocreator.R.array.hidden_items)));
    }

    private static final String PREF_UNHIDDEN = "unhidden";

    /**
     * @param what if null, returns path to the directory itself
     * @return absolute path to the asset of the specified pack
     */
    public static String getPath(String packName, ASSET what) {
        // Example: getPath("a.b", THUMB) gives PACKS_DIR + "/a.b/logo.png".
        if (what == null) {
            return StickmanApp.PACKS_DIR + "/" + packName;
        }

        String w = "";

        switch (what) {
            case ITEMS:
                w = "/items";
                break;
            case BGS:
                w = "/bgs";
                break;
            case THUMB:
                w = "/logo.png";
                break;
            case MANIFEST:
                w = "/manifest.xml";
                break;
            case META:
                w = "/meta.txt";
                break;
        }

        return StickmanApp.PACKS_DIR + "/" + packName + w;
    }

    public static String getTranslationPath(String packName, String lang) {
        // Example: lang "de" gives ".../translate_de.xml" inside the pack directory.
        return StickmanApp.PACKS_DIR + "/" + packName + "/translate_" + lang + ".xml";
    }

    /**
     * @return name of the directories that look like pack directories
     */
    public static List<String> getPacks() {
        // Only directories whose name contains a dot count, so "com.pack" is listed and "items" is
        // not. listFiles returns null for a missing directory, which yields an empty list.
        File[] dirs = new File(StickmanApp.PACKS_DIR).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && file.getName().contains(".");
            }
        });

        List<String> ds = new LinkedList<>();
        if (dirs != null) {
            for (File f : dirs) {
                ds.add(f.getName());
            }
        }
        return ds;
    }

    /**
     * @return names of the backgrounds in the directory
     */
    public static List<String> getPackBgs(String packName) {
        List<String> backgroundsStrings = new ArrayList<>();
        File bgDir = new File(ExternalPack.getPath(packName, ExternalPack.ASSET.BGS));

        if (!bgDir.exists()) {
            return backgroundsStrings;
        }

        String[] bgs = bgDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".zip");
            }
        });

        if (bgs != null && bgs.length > 0) {
            for (String bg : bgs) {
                // Each entry is prefixed with the pack name and a colon: "forest.zip" in pack
                // "p.x" becomes "p.x:forest".
                backgroundsStrings.add(packName + ":" + bg.replace(".zip", ""));
            }
        }
        return backgroundsStrings;
    }


    public static List<String> getItemsNames(String packName) {
        List<String> list = new LinkedList<>();
        File bgDir = new File(ExternalPack.getPath(packName, ExternalPack.ASSET.ITEMS));

        // A missing items directory makes list return null, so the result is empty.
        String[] items = bgDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".ati");
            }
        });

        if (items != null && items.length > 0) {
            for (String s : items) {
                list.add(s.replace(".ati", ""));
            }
        }

        return list;
    }

    /**
     * Finds a thumb and decodes it.
     */
    public static Bitmap getPackThumb(String packName) {
        // BitmapFactory.decodeFile returns null when logo.png is missing or cannot be decoded.
        return BitmapFactory.decodeFile(getPath(packName, ASSET.THUMB));
    }

    /**
     * Checks whether the pack exists as a directory or as an .atp file
     */
    public static boolean packExists(String packName) {
        // A pack counts as present either unpacked or as a sibling ".atp" archive.
        return new File(getPath(packName, ExternalPack.ASSET.PACK)).exists() ||
                new File(getPath(packName, ExternalPack.ASSET.PACK) + ".atp").exists();
    }

    /**
     * Strictly unzips the provided archive to the pack directory
     *
     * @return null means that there is no meta and name is used as pack name
     */
    public static PackMeta unpackExternal(File file, String packName) throws Exception {
        PackMeta meta = PackMeta.extractFromPack(file.getAbsolutePath());
        // The system name from meta overrides the packName argument, which is used only when meta
        // is absent.
        if (meta == null) {
            Log.e(TAG, "No meta.. " + packName);
        } else {
            Log.e(TAG, "Got meta.. " + meta.mSysName);
            packName = meta.mSysName;
        }

        File targetDir = new File(getPath(packName, ASSET.PACK));
        // Validation happens before any entry is written.
        checkPackDir(targetDir);
        ZipUtils.unpackAll(file.getAbsolutePath(), targetDir.getAbsolutePath());
        return meta;
    }

    /**
     * The canonical parent must equal the canonical PACKS_DIR, so "a/b" (parent PACKS_DIR/a) or
     * "../x" throws IOException.
     */
    private static void checkPackDir(File targetDir) throws IOException {
        File parent = targetDir.getCanonicalFile().getParentFile();
        if (parent == null || !parent.equals(new File(StickmanApp.PACKS_DIR, ".").getCanonicalFile())) {
            throw new IOException("Invalid pack name: " + targetDir.getName());
        }
    }

    /**
     * Strictly unzips the provided archive to the pack directory
     *
     * @return null means that there is no meta
     */
    public static PackMeta unpackEncryptedExternal(File file, String packName, String pass) throws Exception {
        // The name comes from the caller; processEncryptedPack passes the system name read from
        // the encrypted meta.
        File targetDir = new File(getPath(packName, ASSET.PACK));
        checkPackDir(targetDir);
        ZipUtils.unpackAll(file.getAbsolutePath(), targetDir.getAbsolutePath(), pass);

        // meta is unzipped
        return PackMeta.getFromFile(getPath(packName, ExternalPack.ASSET.META));
    }

    /**
     * Unpacks all embedded packs from assets.
     */
    public static void unpackAllEmbedded() throws IOException {
        // Each bundled archive name has ".atp" removed and is installed without forcing; an
        // IOException from list propagates.
        String[] ss = StickmanApp.sInstance.getAssets().list("packs");
        for (String s : ss) {
            unpackEmbedded(s.replace(".atp", ""), false);
        }
    }

    /**
     * Unpacks an embedded pack from assets if its version is newer than the installed one,
     * or if enforced.
     */
    public static void unpackEmbedded(String packName, boolean enforce) {
        // Every failure is caught and printed, so one broken pack does not stop unpackAllEmbedded
        // from processing the rest.
        try {
            // clean cached stuff from the previous time
            FileUtils.cleanDirectory(StickmanApp.INTERNAL_UTIL);

            Log.d(TAG, "unpacking " + packName);

            String oldMetaFile = getPath(packName, ASSET.META);

            // The version is 0 when no installed meta exists or it is empty. JSON without a
            // version field leaves the default -1.
            int oldVersion = 0;
            if (new File(oldMetaFile).exists()) {
                PackMeta oldMeta = PackMeta.getFromFile(oldMetaFile);
                oldVersion = oldMeta == null ? 0 : oldMeta.version;
            }

            // read the new meta without unzipping the whole pack
            String assetsPath = "packs/" + packName + ".atp";

            InputStream is = StickmanApp.sInstance.getAssets().open(assetsPath);

            // produce new meta in .util folder
            File newMetaFile = ZipUtils.unpack(is, "meta.txt", StickmanApp.INTERNAL_UTIL);

            PackMeta newMeta = PackMeta.getFromFile(newMetaFile.getAbsolutePath());
            int newVersion = newMeta == null ? 0 : newMeta.version;

            // Example: installed 3 and bundled 3 is skipped, while bundled 4 is reinstalled. If
            // neither side has meta, 0 > 0 is false, so only enforce installs it.
            if (enforce || newVersion > oldVersion) {

                Log.e(TAG,
                        String.format("Updating pack %1$s versions %2$d -> %3$d", packName,
                                oldVersion, newVersion));

                // copy the pack to a temp file and then install it
                File tempPackFile = new File(StickmanApp.INTERNAL_UTIL, "~temp_pack_" + packName
                        + ".atp");
                // Delete then create leaves a fresh empty file for the asset copy.
                tempPackFile.delete();
                tempPackFile.createNewFile();

                IOUtils.copyFromAssets(StickmanApp.sInstance.getAssets(), assetsPath,
                        tempPackFile.getAbsolutePath());

                // don't forget to delete old one
                deletePack(packName);

                // The old directory is deleted by the given packName, but unpackExternal installs
                // under meta's system name when meta exists, which may be a different directory.
                unpackExternal(tempPackFile, packName);

            } else {
                Log.e(TAG, "Ignoring pack " + packName);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deletePack(String sysName) throws IOException {
        // getPath with null gives the pack directory, which is removed with its contents.
        FileUtils.deleteDirectory(new File(getPath(sysName, null)));
    }

    /**
     * Reloads the manifest and sends a local broadcast with action
     * "UnpackService.action_unpacking_ready" so listeners can refresh, then toasts the name and
     * version.
     */
    public static void onNewPackInstalled(PackMeta meta) {
        Manifest.getInstance().postLoad();
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(
                new Intent("UnpackService.action_unpacking_ready"));
        String msg = String.format(Locale.getDefault(), "Installed %s, version %d", meta.mSysName,
                meta.version);
        Toast.makeText(StickmanApp.sInstance, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same as onNewPackInstalled but without the broadcast.
     */
    public static void onPackDeleted(PackMeta meta) {
        Manifest.getInstance().postLoad();
        String msg = String.format(Locale.getDefault(), "Deleted %s, version %d", meta.mSysName,
                meta.version);
        Toast.makeText(StickmanApp.sInstance, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Field initializers act as defaults whenever the parsed JSON leaves a field unset: mSysName
     * stays ERROR_STATE and version stays -1.
     */
    public static class PackMeta {
        public static final String ERROR_STATE = "<error>";
        String mSysName = ERROR_STATE;
        String mHumanName = ERROR_STATE;
        int version = -1;
        String mAuthor = ERROR_STATE;

        /**
         * @return meta is NULL if meta.txt is empty
         */
        static PackMeta extractFromPack(String packPath) throws IOException {
            // A null result means meta.txt is absent; it is then treated like an empty file and
            // yields null.
            ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(packPath, "meta.txt");

            String smeta = bos == null ? "" : new String(bos.toByteArray());

            if (TextUtils.isEmpty(smeta)) {
                return null;
            }

            // Malformed JSON makes Gson throw; callers in the shown code catch Exception.
            return StickmanApp.sGson.fromJson(smeta, PackMeta.class);
        }

        static PackMeta getFromFile(String filePath) throws IOException {
            String smeta = IOUtils.getFileAsString(filePath);
            // An empty file yields null instead of a default-filled PackMeta.
            return TextUtils.isEmpty(smeta) ? null : StickmanApp.sGson.fromJson(smeta,
                    PackMeta.class);
        }
    }

    /**
     * Writes a copy of each ".ati" item of the pack, made by UnitDrawingScene.copyItem, into an
     * "opt" directory on external storage, which is emptied first.
     */
    public static void optimizePack(String pack) {
        final File srcDir = new File(ExternalPack.getPath(pack, ASSET.ITEMS));
        File[] items = srcDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".ati");
            }
        });

        File optDir = new File(Environment.getExternalStorageDirectory(), "opt");
        try {
            FileUtils.cleanDirectory(optDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        optDir.mkdirs();

        // With no items directory, the opt directory is still cleaned and created, but nothing is
        // written.
        if (items == null) {
            return;
        }

        for (File src : items) {

            Log.e("stickman.ExternalPack", "Optimizing: " + src.getName());

            File dst = new File(optDir, src.getName());
            try {
                // A failing item is printed and skipped, so the remaining items are still
                // processed.
                UnitDrawingScene.copyItem(src, dst, false, null);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
