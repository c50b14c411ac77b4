package ru.prinoto.stickman.share.gif;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an endlessly looping GIF89a animation, one 256-colour palette per frame.
 * The palette takes the most frequent colours (reduced to 5 bits a channel);
 * pixels are LZW-compressed.
 */
public class AnimatedGifEncoder {

	private int mWidth, mHeight;
	private boolean mSizeSet;
	private int mDelay; // 1/100 s
	private int mSample = 10; // every n-th pixel is counted for the palette
	private OutputStream mOut;
	private boolean mStarted;
	private boolean mFirstFrame = true;

	public void setQuality(int quality) {
		mSample = Math.max(1, quality);
	}

	public void setFrameRate(float fps) {
		if (fps != 0f) {
			mDelay = Math.round(100f / fps);
		}
	}

	public void setSize(int w, int h) {
		if (mStarted && !mFirstFrame) {
			return;
		}
		mWidth = w < 1 ? 320 : w;
		mHeight = h < 1 ? 240 : h;
		mSizeSet = true;
	}

	public boolean start(OutputStream os) {
		if (os == null) {
			return false;
		}
		mOut = os;
		mFirstFrame = true;
		try {
			writeString("GIF89a");
		} catch (IOException e) {
			return false;
		}
		mStarted = true;
		return true;
	}

	public boolean addFrame(Bitmap frame) {
		if (frame == null || !mStarted) {
			return false;
		}
		try {
			if (!mSizeSet) {
				setSize(frame.getWidth(), frame.getHeight());
			}
			Bitmap bm = frame;
			if (bm.getWidth() != mWidth || bm.getHeight() != mHeight) {
				bm = Bitmap.createScaledBitmap(frame, mWidth, mHeight, true);
			}
			int[] pixels = new int[mWidth * mHeight];
			bm.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
			if (bm != frame) {
				bm.recycle();
			}

			if (mFirstFrame) {
				writeScreenDescriptor();
				writeLoopExtension();
			}
			int[] palette = new int[256];
			byte[] indexed = quantize(pixels, palette);
			writeGraphicControl();
			writeImageDescriptor();
			for (int c : palette) {
				mOut.write((c >> 16) & 0xff);
				mOut.write((c >> 8) & 0xff);
				mOut.write(c & 0xff);
			}
			writeLzw(indexed);
			mFirstFrame = false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public boolean finish() {
		if (!mStarted) {
			return false;
		}
		mStarted = false;
		try {
			mOut.write(0x3b); // trailer
			mOut.flush();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/** Fills palette (rgb) and returns the palette index of every pixel. */
	private byte[] quantize(int[] pixels, int[] palette) {
		int[] count = new int[32768];
		int[] sumR = new int[32768], sumG = new int[32768], sumB = new int[32768];
		for (int i = 0; i < pixels.length; i += mSample) {
			int p = pixels[i];
			int k = key(p);
			count[k]++;
			sumR[k] += (p >> 16) & 0xff;
			sumG[k] += (p >> 8) & 0xff;
			sumB[k] += p & 0xff;
		}
		int used = 0;
		long[] order = new long[32768];
		for (int k = 0; k < 32768; k++) {
			if (count[k] > 0) {
				order[used++] = ((long) count[k] << 15) | k;
			}
		}
		Arrays.sort(order, 0, used);
		int colours = Math.min(256, used);
		for (int i = 0; i < colours; i++) {
			int k = (int) (order[used - 1 - i] & 0x7fff);
			int n = count[k];
			palette[i] = ((sumR[k] / n) << 16) | ((sumG[k] / n) << 8) | (sumB[k] / n);
		}

		int[] map = count; // reused: palette index + 1 of every reduced colour, 0 = not known yet
		Arrays.fill(map, 0);
		byte[] indexed = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int k = key(pixels[i]);
			if (map[k] == 0) {
				map[k] = nearest(k, palette, Math.max(1, colours)) + 1;
			}
			indexed[i] = (byte) (map[k] - 1);
		}
		return indexed;
	}

	private static int key(int p) {
		return ((p >> 9) & 0x7c00) | ((p >> 6) & 0x3e0) | ((p >> 3) & 0x1f);
	}

	private static int nearest(int k, int[] palette, int colours) {
		int r = ((k >> 10) << 3) | 4, g = (((k >> 5) & 0x1f) << 3) | 4, b = ((k & 0x1f) << 3) | 4;
		int best = 0, bestDist = Integer.MAX_VALUE;
		for (int i = 0; i < colours; i++) {
			int c = palette[i];
			int dr = ((c >> 16) & 0xff) - r, dg = ((c >> 8) & 0xff) - g, db = (c & 0xff) - b;
			int d = dr * dr + dg * dg + db * db;
			if (d < bestDist) {
				bestDist = d;
				best = i;
			}
		}
		return best;
	}

	private void writeScreenDescriptor() throws IOException {
		writeShort(mWidth);
		writeShort(mHeight);
		mOut.write(0x70); // no global colour table, 8 bit colour resolution
		mOut.write(0); // background colour index
		mOut.write(0); // pixel aspect ratio
	}

	private void writeLoopExtension() throws IOException {
		mOut.write(0x21);
		mOut.write(0xff);
		mOut.write(11);
		writeString("NETSCAPE2.0");
		mOut.write(3);
		mOut.write(1);
		writeShort(0); // loop forever
		mOut.write(0);
	}

	private void writeGraphicControl() throws IOException {
		mOut.write(0x21);
		mOut.write(0xf9);
		mOut.write(4);
		mOut.write(0); // no disposal, no transparency
		writeShort(mDelay);
		mOut.write(0);
		mOut.write(0);
	}

	private void writeImageDescriptor() throws IOException {
		mOut.write(0x2c);
		writeShort(0);
		writeShort(0);
		writeShort(mWidth);
		writeShort(mHeight);
		mOut.write(0x87); // local colour table of 256 entries
	}

	private static final int MAX_CODES = 4096;
	private static final int HASH_SIZE = 16384;

	private int mBits, mBitCount, mBlockLen;
	private final byte[] mBlock = new byte[255];

	private void writeLzw(byte[] data) throws IOException {
		final int clear = 256, end = 257;
		int[] hashKeys = new int[HASH_SIZE]; // key + 1, 0 = empty
		int[] hashCodes = new int[HASH_SIZE];
		int codeSize = 9, next = end + 1;
		mBits = 0;
		mBitCount = 0;
		mBlockLen = 0;

		mOut.write(8); // minimum code size
		putCode(clear, codeSize);
		int prefix = data[0] & 0xff;
		for (int i = 1; i < data.length; i++) {
			int c = data[i] & 0xff;
			int key = (prefix << 8) | c;
			int h = ((key * 0x9e3779b1) >>> 18) & (HASH_SIZE - 1);
			while (hashKeys[h] != 0 && hashKeys[h] != key + 1) {
				h = (h + 1) & (HASH_SIZE - 1);
			}
			if (hashKeys[h] != 0) {
				prefix = hashCodes[h];
				continue;
			}
			putCode(prefix, codeSize);
			if (next < MAX_CODES) {
				hashKeys[h] = key + 1;
				hashCodes[h] = next++;
				if (next > (1 << codeSize) && codeSize < 12) {
					codeSize++;
				}
			} else {
				putCode(clear, codeSize);
				Arrays.fill(hashKeys, 0);
				codeSize = 9;
				next = end + 1;
			}
			prefix = c;
		}
		putCode(prefix, codeSize);
		putCode(end, codeSize);
		if (mBitCount > 0) {
			putByte(mBits & 0xff);
		}
		if (mBlockLen > 0) {
			mOut.write(mBlockLen);
			mOut.write(mBlock, 0, mBlockLen);
		}
		mOut.write(0); // block terminator
	}

	private void putCode(int code, int size) throws IOException {
		mBits |= code << mBitCount;
		mBitCount += size;
		while (mBitCount >= 8) {
			putByte(mBits & 0xff);
			mBits >>>= 8;
			mBitCount -= 8;
		}
	}

	private void putByte(int b) throws IOException {
		mBlock[mBlockLen++] = (byte) b;
		if (mBlockLen == mBlock.length) {
			mOut.write(mBlockLen);
			mOut.write(mBlock, 0, mBlockLen);
			mBlockLen = 0;
		}
	}

	private void writeShort(int v) throws IOException {
		mOut.write(v & 0xff);
		mOut.write((v >> 8) & 0xff);
	}

	private void writeString(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			mOut.write((byte) s.charAt(i));
		}
	}
}
