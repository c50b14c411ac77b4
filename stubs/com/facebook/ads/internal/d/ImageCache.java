// Stand-in for Facebook Audience Network internals (com.facebook.ads.internal.d): a disk cache of ad images, kept in
// the app's cache dir under a name made from the URL.
package com.facebook.ads.internal.d;

import android.content.Context;

import java.io.File;

public class ImageCache {

    private static ImageCache sInstance;

    private final File mDir;

    private ImageCache(Context context) {
        mDir = new File(context.getCacheDir(), "fb_images");
    }

    public static synchronized ImageCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageCache(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Downloads the URL unless it is cached; throws UncheckedIOException when it cannot. */
    public void add(String url) {
        VideoCache.download(url, VideoCache.file(mDir, url));
    }
}
