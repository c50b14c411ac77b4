/*
 * Detects which related host package is installed and moves purchases from it. isStickmanInstalled
 * checks the paid package first, then the free package and its version code. sendMigrateIAPRequest
 * sends an explicit broadcast to a receiver class in the free package. migrateFromPaid runs the
 * unlock callback only when this app's signature matches the paid package's.
 */
package ru.prinoto.stickman.editor2.utils;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.lansatro.commons.utils.StaticContextHolder;

public class IAPUtils {
	
	private static final String TAG = "skeleton.IAPUtils";

	public enum STICKMAN_STATE {
		FREE,
		PAID,
		TOO_OLD,
		NONE
	};
	
	public static final String STICKMAN_PAID_PKG = "com.lansatro.animation";
	public static final String STICKMAN_FREE_PKG = "ru.prinoto.stickman";
	
	public static final String STICKMAN_IAP_PULL_FILTER = "ru.prinoto.stickman.utils.IAPReceiver"; // free
	public static final String STICKMAN_IAP_PULL_ACTIVITY = "ru.prinoto.stickman.utils.RestoreIAPActivity";
	
	public static final String REQUEST_BROADCAST = "ru.prinoto.stickman.iap.request";
	public static final String ANSWER_BROADCAST = "ru.prinoto.stickman.iap.answer";
	
	public static final String EXTRA_IAPS = "iaps";
	
	public static STICKMAN_STATE isStickmanInstalled() {
		PackageManager pm = StaticContextHolder.mCtx.getPackageManager();
		try {
			// Getting any PackageInfo means the paid package is installed. The metadata itself is
			// not read.
			PackageInfo packageInfo = pm.getPackageInfo(STICKMAN_PAID_PKG, PackageManager.GET_META_DATA);
			// if no exception, the stickman is paid one
			return STICKMAN_STATE.PAID;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "no paid version");
		}
		
		try {
			PackageInfo packageInfo = pm.getPackageInfo(STICKMAN_FREE_PKG, PackageManager.GET_META_DATA);
			// A free package with versionCode 104 reports TOO_OLD, while 105 or higher reports
			// FREE.
			if (packageInfo.versionCode < 105) {
				return STICKMAN_STATE.TOO_OLD;
			} else {
				return STICKMAN_STATE.FREE;    	
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "no free version");
		}
		return STICKMAN_STATE.NONE;
	}
	
	public static void sendMigrateIAPRequest() {
		Intent i = new Intent(REQUEST_BROADCAST);
		// setClassName makes the broadcast explicit, aimed at the named receiver class inside the
		// free package.
		i.setClassName(IAPUtils.STICKMAN_FREE_PKG, IAPUtils.STICKMAN_IAP_PULL_FILTER);
		StaticContextHolder.mCtx.sendBroadcast(i);
	}
	
	public static boolean migrateFromPaid(Runnable r) {
		PackageManager pkgManager = StaticContextHolder.mCtx.getPackageManager();
		// checkSignatures returns SIGNATURE_MATCH only when both packages are installed and their
		// signatures match, so an absent paid package gives false.
		boolean fromPaid = pkgManager.checkSignatures(StaticContextHolder.mCtx.getPackageName(),
		                          STICKMAN_PAID_PKG) == PackageManager.SIGNATURE_MATCH;
		
		if (fromPaid) {
			Toast.makeText(StaticContextHolder.mCtx, "unlocked via paid version", Toast.LENGTH_SHORT).show();
			// The callback runs synchronously on the caller's thread, right after the toast is
			// shown.
			r.run();
			return true;
		}
		return false;
	}
}
