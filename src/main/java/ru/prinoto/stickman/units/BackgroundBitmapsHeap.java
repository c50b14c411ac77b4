/*
 * A process-wide memory cache of full-size background pictures, keyed by background string and
 * limited by bytes.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded backgrounds, by background string
 */
public class BackgroundBitmapsHeap extends LruCache<String, Bitmap> {

	/**
	 * The budget is an eighth of the heap, capped at 32 MiB. For example, a 128 MiB heap gives 16
	 * MiB, enough for two 1080x1920 ARGB_8888 pictures of about 8.3 MB each.
	 */
	private static BackgroundBitmapsHeap sInstance = new BackgroundBitmapsHeap(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32 * 1024 * 1024));

	public static BackgroundBitmapsHeap getInstance() {
		return sInstance;
	}

	private BackgroundBitmapsHeap(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Measured in bytes to match the byte budget given to the constructor.
		return value.getByteCount();
	}
}
