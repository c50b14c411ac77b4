package ru.prinoto.stickman.share.gif;

/**
 * Writes an endlessly looping GIF89a animation. The encoder is Glide's (served), which has every member
 * the export calls.
 */
public class AnimatedGifEncoder extends com.bumptech.glide.gifencoder.AnimatedGifEncoder {

	public AnimatedGifEncoder() {
		setRepeat(0);
	}
}
