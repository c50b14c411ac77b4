package ru.prinoto.stickman.share.gif;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.gifdecoder.GifDecoder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * An AnimationDrawable with the frames of a GIF file (decoded by Glide's GifDecoder).
 * With inline the frames are all decoded at once, else the first one at once and the rest in a thread.
 */
public class GifAnimationDrawable extends AnimationDrawable {

	private final GifDecoder mDecoder = new GifDecoder(new GifDecoder.BitmapProvider() {
		@Override
		public Bitmap obtain(int width, int height, Bitmap.Config config) {
			return Bitmap.createBitmap(width, height, config);
		}

		@Override
		public void release(Bitmap bitmap) {
			// frames stay in the animation
		}
	});

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mPost;

	private final Runnable mLoader = new Runnable() {
		@Override
		public void run() {
			for (int i = 1; i < mDecoder.getFrameCount(); i++) {
				mDecoder.advance();
				final Bitmap frame = mDecoder.getNextFrame();
				final int delay = mDecoder.getDelay(i);
				if (!mPost) {
					addFrame(new BitmapDrawable(frame), delay);
					continue;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						addFrame(new BitmapDrawable(frame), delay);
					}
				});
			}
		}
	};

	public GifAnimationDrawable(File f, boolean inline) throws IOException {
		if (mDecoder.read(Files.readAllBytes(f.toPath())) != GifDecoder.STATUS_OK
				|| mDecoder.getFrameCount() < 1) {
			throw new IOException("cannot decode GIF " + f);
		}
		mDecoder.resetFrameIndex(); // read() leaves the index at 0, advance() must come to frame 0
		mDecoder.advance();
		addFrame(new BitmapDrawable(mDecoder.getNextFrame()), mDecoder.getDelay(0));
		setVisible(true, true);

		if (inline) {
			mLoader.run();
		} else {
			mPost = true;
			new Thread(mLoader).start();
		}
	}
}
