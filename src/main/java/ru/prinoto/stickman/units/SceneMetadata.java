/*
 * Keeps the descriptive fields stored alongside a scene and converts them to and from JSON with
 * the app's shared Gson instance. It can also read that JSON from a metadata entry inside a zip
 * archive.
 */
package ru.prinoto.stickman.units;

import android.content.pm.PackageManager;

import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ru.prinoto.stickman.StickmanApp;

public class SceneMetadata {

    public int mContentVersion;
    public String mAppVersion;
    public String mAppName;
    public long mCreatedAt;
    public String mName;
    public String mAuthor;

    @Override
    public String toString() {
        return StickmanApp.sGson.toJson(this);
    }

    public static SceneMetadata create(String src) {
        SceneMetadata result = StickmanApp.sGson.fromJson(src, SceneMetadata.class);
        return result;
    }

    public static SceneMetadata loadFromFile(String filepath) throws IOException {
        ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(filepath, "metadata.txt");
        // A missing or empty metadata entry gives null rather than an exception.
        if (bos == null || bos.size() == 0)
            return null;

        // Decoded with the platform default charset.
        String smeta = new String(bos.toByteArray());
        return StickmanApp.sGson.fromJson(smeta, SceneMetadata.class);
    }

    /**
     * Update metadata according to current app version
     * and date time
     */
    public void update(Scene s) {
        // The fields are written on the given scene's metadata, not on this instance.
        s.mMetadata.mCreatedAt = System.currentTimeMillis();
        s.mMetadata.mAppName = s.getContext().getPackageName();
        try {
            s.mMetadata.mAppVersion = s.getContext().getPackageManager().getPackageInfo(s.mMetadata.mAppName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
