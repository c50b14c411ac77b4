// Stand-in for Facebook Audience Network internals (com.facebook.ads.internal.d): a disk cache of ad videos, kept in
// the app's cache dir under a name made from the URL.
package com.facebook.ads.internal.d;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VideoCache {

    private static VideoCache sInstance;

    private final File mDir;

    private VideoCache(Context context) {
        mDir = new File(context.getCacheDir(), "fb_videos");
    }

    public static synchronized VideoCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VideoCache(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Downloads the URL unless it is cached; throws UncheckedIOException when it cannot. */
    public void add(String url) {
        download(url, file(mDir, url));
    }

    /** The cached file of the URL, or null. */
    public String getPath(String url) {
        File f = file(mDir, url);
        return f.exists() ? f.getAbsolutePath() : null;
    }

    static File file(File dir, String url) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return new File(dir, String.format("%032x", new BigInteger(1, md5)));
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void download(String url, File dst) {
        if (dst.exists()) {
            return;
        }
        dst.getParentFile().mkdirs();
        File tmp = new File(dst.getPath() + ".part");
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            tmp.delete();
            throw new UncheckedIOException(e);
        }
        tmp.renameTo(dst);
    }
}
