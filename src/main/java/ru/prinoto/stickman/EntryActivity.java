/*
 * Imports a file handed to this activity through its intent's data URI. The content is copied into
 * a single staging file, "~temp" in the internal util directory, and then classified by which
 * entries the zip archive contains. It is then installed as a custom item, a saved scene, a pack
 * or a background. Every install path writes into a fixed directory only after checkInDir confirms
 * the target sits directly inside it. onCreate calls finish on every path, including errors.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Set;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.SceneMetadata;

public class EntryActivity extends Activity {
    
    private static final String TAG = "EntryActivity";

    /**
     * Result of getType; ERROR means none of the known marker entries was found, and onCreate then
     * finishes without installing anything.
     */
    public enum TYPE {
        ERROR, ITEM, SAVED, PACK, BG
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();

        // Without a data URI there is no content to import.
        if (uri == null) {
            finish();
            return;
        }

        // Any failure below ends in the catch block: an unreadable URI, content that is not a zip,
        // or a destination rejected by checkInDir.
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            // The fixed name means every import shares one staging file; deleting and recreating
            // it guarantees the file exists and is fresh before the copy.
            File tempFile = new File(StickmanApp.INTERNAL_UTIL, "~temp");
            tempFile.delete();
            tempFile.createNewFile();

            // The stream is written to disk so the zip helpers can open it by path; getType and
            // the process methods all read this same file.
            IOUtils.copyLarge(is, new FileOutputStream(tempFile));
            switch (getType(tempFile)) {
                case SAVED:
                    processSaved(tempFile);
                    UIUtils.niceToast(StickmanApp.sInstance, R.string.scene_copied, 1);
                    break;
                case ITEM:
                    processItem(tempFile);
                    UIUtils.niceToast(StickmanApp.sInstance, R.string.item_copied, 1);
                    break;
                // No toast here: processPack reports through onNewPackInstalled, or with its own
                // "Meta error" toast.
                case PACK:
                    processPack(tempFile);
                    break;
                case BG:
                    processBg(tempFile);
                    UIUtils.niceToast(StickmanApp.sInstance, R.string.bg_copied, 1);
                    break;
                default:
                    finish();
                    return;
            }
            finish();

        } catch (Exception e) {
            // The failure is only printed; the activity closes without telling the user.
            e.printStackTrace();
            finish();
            return;
        }
    }

    private void processBg(File tempFile) throws IOException {
        // The name comes from the intent URI, not from the archive, and every ".atb" occurrence is
        // removed; for example "sunset.atb" is stored as "sunset.zip".
        String name = getIntent().getData().getLastPathSegment().replace(".atb", "");
        File dst = new File(StickmanApp.CUSTOM_BG_DIR, name + ".zip");
        // checkInDir throws if the name resolves outside CUSTOM_BG_DIR, for example a segment such
        // as "../x".
        checkInDir(new File(StickmanApp.CUSTOM_BG_DIR, "."), dst);
        FileUtils.copyFile(tempFile, dst, true);
        Toast.makeText(this, "background has been saved", Toast.LENGTH_SHORT).show();
    }

    /**
     * Static, so it can run without this activity. A null meta means meta.txt is empty or absent,
     * and ERROR_STATE means the JSON left mSysName at its default; in both cases nothing is
     * unpacked.
     */
    public static void processPack(File tempFile) throws Exception {
        ExternalPack.PackMeta meta = ExternalPack.PackMeta.extractFromPack(tempFile.getAbsolutePath());

        if (meta == null || ExternalPack.PackMeta.ERROR_STATE.equals(meta.mSysName)) {
            Toast.makeText(StickmanApp.sInstance, "Meta error", Toast.LENGTH_SHORT).show();
            return;
        }

        // unpackExternal re-reads meta.txt itself and unpacks under the same system name.
        ExternalPack.unpackExternal(tempFile, meta.mSysName);
        ExternalPack.onNewPackInstalled(meta);
    }

    /**
     * Extracts only meta.txt with the password into INTERNAL_UTIL to learn the system name, then
     * unpacks the whole archive under it; a null meta throws.
     */
    public static void processEncryptedPack(File arch, String password) throws Exception {
        File metaFile = ZipUtils.unpackEncrypted(arch.getAbsolutePath(), "meta.txt",
                StickmanApp.INTERNAL_UTIL, password);

        ExternalPack.PackMeta meta = ExternalPack.PackMeta.getFromFile(metaFile.getAbsolutePath());

        if (meta == null)
            throw new IllegalStateException("Cannot read meta");

        Log.d(TAG, "Got enc meta " + meta.toString());

        ExternalPack.unpackEncryptedExternal(arch, meta.mSysName, password);
        ExternalPack.onNewPackInstalled(meta);
    }

    private void processItem(File tempFile) throws IOException {
        // The staging file is named "~temp", so without a ".name" entry getName falls back to
        // "~temp".
        String realname = getName(tempFile.getAbsolutePath());
        File dest = new File(StickmanApp.getCustomItemsDir(), realname + ".ati");
        checkInDir(new File(StickmanApp.getCustomItemsDir(), "."), dest);
        FileUtils.copyFile(tempFile, dest, true);
        // The staging file is removed only after a successful copy; on failure it stays until the
        // next import recreates it.
        tempFile.delete();
        // Refreshes the custom pack so the new item is known before ItemPreview opens.
        Manifest.getInstance().updateCustomPack();

        Intent i = new Intent(this, ItemPreview.class);
        // ItemPreview gets the bare item name, without ".ati".
        i.putExtra("item", realname);
        startActivity(i);
        finish();
    }

    /**
     * Returns "<error>" when the zip cannot be scanned. Otherwise it returns the first ".name"
     * entry with ".name" stripped, whichever the set yields first if there are several, or else
     * the file name up to its first dot: "/x/robot.v2.ati" gives "robot".
     */
    public static String getName(String path) {
        Set<String> set;
        try {
            set = ZipUtils.findWithExtension(path, ".name");
        } catch (IOException e) {
            e.printStackTrace();
            return "<error>";
        }

        // the name comes from the ".name" entry, otherwise from the file name
        return set.size() != 0 ? set.iterator().next().replace(".name", "") :
                new File(path).getName().split("\\.")[0];
    }

    private void processSaved(File tempFile) throws IOException {
        String path = tempFile.getAbsolutePath();

        // Fallback name used when there is no metadata.txt or it has no name. nextInt can be
        // negative, so a name such as "-12345" is possible.
        String sceneName = "" + new Random().nextInt();
        if (ZipUtils.hasFile(path, "metadata.txt")) {
            ByteArrayOutputStream mbos = ZipUtils.fetchFileAsByteArray(path, "metadata.txt");
            // Decoded with the platform default charset.
            String smeta = new String(mbos.toByteArray());
            Log.d("Read metadata", smeta);
            SceneMetadata metadata = SceneMetadata.create(smeta);
            if (metadata.mName != null) {
                sceneName = metadata.mName;
            }
        }

        File dest = new File(StickmanApp.SAVED_DIR, sceneName + ".ats");
        checkInDir(new File(StickmanApp.SAVED_DIR, "."), dest);
        FileUtils.copyFile(tempFile, dest, true);
        tempFile.delete();

        // The preview receives the absolute path of the copied ".ats" file; onCreate finishes this
        // activity afterwards.
        Intent i = new Intent(this, FullPreviewOld.class);
        i.putExtra("full_path", dest.getAbsolutePath());
        startActivity(i);
    }

    /**
     * Both paths are canonicalized, and new File(dir, ".") resolves to dir itself. Only files
     * whose canonical parent is exactly dir pass, so names resolving into a subdirectory or
     * outside it throw IOException.
     */
    private static void checkInDir(File dir, File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        if (parent == null || !parent.equals(dir.getCanonicalFile())) {
            throw new IOException("Invalid file name: " + file.getName());
        }
    }

    /**
     * Checks run in a fixed order, so an archive holding both a ".name" entry and "manifest.xml"
     * is an ITEM. Each check reopens the archive by path, and a non-zip file makes the zip helpers
     * throw here.
     */
    private TYPE getType(File file) throws IOException {
        if (!ZipUtils.findWithExtension(file.getAbsolutePath(), ".name").isEmpty()
                || ZipUtils.hasFile(file.getAbsolutePath(), "assets.xml")) {
            return TYPE.ITEM;
        }

        if (ZipUtils.hasFile(file.getAbsolutePath(), "manifest.xml")) {
            return TYPE.PACK;
        }

        if (ZipUtils.hasFile(file.getAbsolutePath(), "model.xml")) {
            return TYPE.SAVED;
        }

        if (ZipUtils.hasFile(file.getAbsolutePath(), "bg.svg")
                || ZipUtils.hasFile(file.getAbsolutePath(), "bg.jpg")
                || ZipUtils.hasFile(file.getAbsolutePath(), "bg.png")) {
            return TYPE.BG;
        }

        return TYPE.ERROR;
    }
}
