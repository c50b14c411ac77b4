/*
 * Process-wide static holders: storage directory paths built from the external storage root when
 * the class loads, an action string, a bitmap callback, and a result bitmap with its border path
 * that any code can read or assign.
 */
package ru.prinoto.stickman.editor2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.os.Environment;

public class AppStatic {
    public static final String ACTION_MAKE_FACE = "action_make_face";

	public static String APP_DIR = Environment.getExternalStorageDirectory() + "/AnimatingTouch";
	public static String CUSTOM_ITEMS_DIR = APP_DIR;
	public static String CUSTOM_ITEMS_DIR_RO = APP_DIR;
	/**
	 * INTERNAL_UTIL_DIR has no initializer, so it is null until some code assigns it.
	 */
	public static String INTERNAL_UTIL_DIR;
	public static String EXTERNAL_UTIL_DIR = Environment.getExternalStorageDirectory() + "/AnimatingTouch/util";
    public static String TEMPLATES_DIR = Environment.getExternalStorageDirectory() + "/at_templates";

	public static IBitmapCallback mBitmapCallback;
	public static Bitmap sResult;
	public static Path sResultBorder;

    public static interface IBitmapCallback {
		public Intent onBitmapReady(Bitmap bm);
	}


}
