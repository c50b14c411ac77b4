/*
 * Tracks help hints in the default shared preferences. A key's presence marks a hint as seen,
 * counters are stored per key, and a stored flag switches all help off.
 */
package ru.prinoto.stickman.editor2.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lansatro.commons.utils.StaticContextHolder;

public class HelpUtils {
	private static final boolean ENFORCE = false;
	private static final String SETT_OFF = "sett_off";
	private static final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
	
	public static boolean ON = true;

	static {
		// ON is read once when the class loads. turnOff() writes the flag but does not change ON
		// in the running process.
		ON = !sPrefs.contains(SETT_OFF);
	}

	public static boolean isFirstTime(String msg) {
		return !sPrefs.contains(msg);
	}

	public static void commitFirstTime(String msg) {
		sPrefs.edit().putBoolean(msg, true).commit();
	}

	public static int increaseEventNumber(String msg) {
		int num = sPrefs.getInt(msg, 0);
		num += 1;
		// commit() writes synchronously, so the returned count is already stored. The first call
		// for a key returns 1.
		sPrefs.edit().putInt(msg, num).commit();
		return num;
	}

	public static void turnOff() {
		sPrefs.edit().putBoolean(SETT_OFF, true).commit();
	}
}
