/*
 * Global editor settings: stroke width bounds, the fixed host app choice, mutable feature flags,
 * and colours read from resources when the class loads.
 */
package ru.prinoto.stickman.editor2.utils;

import android.content.res.Resources;

import com.lansatro.commons.R;
import com.lansatro.commons.utils.StaticContextHolder;

public class Constants {
	public static final float MAX_STROKE_WIDTH = 30;
	public static final float MIN_STROKE_WIDTH = 5;
	
	public static enum HOST_APP {
		RIGID,
		STICKMAN
	}
	public static final HOST_APP sHostApp = HOST_APP.STICKMAN;
	
	public static boolean SCALE_BORDER = true;
	public static boolean KEEP_RATIO = true;
	public static boolean NO_CONTROL_POINTS = false;
	public static boolean NO_SMOOTHING = true;
	
	/**
	 * Resources come from a static context at class load, so that context must be set before
	 * Constants is first used.
	 */
	private static Resources sRes = StaticContextHolder.mCtx.getResources();
	public static int CROP_BEZIER_COLOR = sRes.getColor(R.color.bright_orange);
	public static int VAR_SPEED_BEZIER_COLOR = sRes.getColor(R.color.bright_blue);
	public static int VIRT_INVISIBLE = sRes.getColor(R.color.virt_invisible);
}
