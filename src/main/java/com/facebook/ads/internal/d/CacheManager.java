/*
 * Collects image and video URLs as deferred cache tasks, then runs each queued batch in the
 * background and reports the result through an optional callback. The queue methods append to
 * pendingTasks, and downloadAll snapshots and clears that list. A single-thread executor shared by
 * all instances hands each batch to a shared five-thread pool and waits for it, so one batch's
 * waiting finishes before the next batch is submitted.
 */
package com.facebook.ads.internal.d;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CacheManager {

	private static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
	private static final ExecutorService threadPool = Executors.newFixedThreadPool(5);
	private static final String TAG = CacheManager.class.getSimpleName();
	private final List<Callable<Boolean>> pendingTasks;
	private final ImageCache imageCache;
	private final VideoCache videoCache;
	/**
	 * new Handler() binds to the Looper of the thread that builds this manager, so callbacks run
	 * on that thread, and that thread must have a Looper.
	 */
	private final Handler handler = new Handler();

	public CacheManager(Context context) {
		imageCache = ImageCache.getInstance(context);
		videoCache = VideoCache.getInstance(context);
		pendingTasks = new ArrayList<>();
	}

	public void downloadAll(@Nullable final CacheCallback callback) {
		// Copying the list before it is cleared below means later queue calls start a new batch
		// and leave this one unchanged.
		final ArrayList<Callable<Boolean>> tasks = new ArrayList<>(pendingTasks);
		singleThreadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final List<Future<Boolean>> futures = new ArrayList<>(tasks.size());
				for (final Callable<Boolean> task : tasks) {
					final Future<Boolean> future = threadPool.submit(task);
					futures.add(future);
				}

				// The first failed or interrupted wait ends the loop and reports failure once,
				// while tasks already submitted keep running in the pool. An empty batch goes
				// straight to onSuccess.
				try {
					for (final Future<Boolean> future : futures) {
						future.get();
					}
				} catch (final InterruptedException | ExecutionException e) {
					Log.e(TAG, "Exception while executing cache downloads.", e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (callback != null) {
								callback.onFailure();
							}
						}
					});
					return;
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onSuccess();
						}
					}
				});
			}
		});
		pendingTasks.clear();
	}

	public void queueImage(final String url) {
		pendingTasks.add(new ImageCacheTask(url));
	}

	public void queueVideo(final String url) {
		pendingTasks.add(new VideoCacheTask(url));
	}

	public String getVideoPath(String url) {
		return videoCache.getPath(url);
	}

	private class VideoCacheTask implements Callable {

		private final String url;

		public VideoCacheTask(String url) {
			super();
			this.url = url;
		}

		/**
		 * This always returns true, so success only means that add returned without throwing.
		 */
		public Boolean cacheVideo() {
			videoCache.add(url);
			return true;
		}

		@Override
		public Object call() {
			return cacheVideo();
		}
	}

	private class ImageCacheTask implements Callable {

		private final String url;

		public ImageCacheTask(String url) {
			super();
			this.url = url;
		}

		public Boolean cacheImage() {
			imageCache.add(url);
			return true;
		}

		@Override
		public Object call() {
			return cacheImage();
		}
	}
}
