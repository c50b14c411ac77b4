/*
 * Keeps the last seen app version code in preferences and, on a change, which version it came from
 * and when.
 */
package ru.prinoto.stickman.utils;

import android.content.SharedPreferences;

import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.PrefUtils;

public class UpdatesData {

    private static final String LAST_VERSION = "updates_last_version";
    private static final String UPDATED_FROM = "updates_from_version";
    private static final String UPDATED_AT = "updates_time";

    /** Remembers the version that runs now and, when it changed, the one it was updated from. */
    public static void recordUpdate() {
        SharedPreferences prefs = PrefUtils.getPrefs();
        int current = EnvUtils.getVersionCode();
        // 0 stands for a first run, with no version recorded yet.
        int last = prefs.getInt(LAST_VERSION, 0);
        if (last == current) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit().putInt(LAST_VERSION, current);
        // A fresh install stores only the current version. An update from 41 to 42 also stores 41
        // and the current time.
        if (last != 0) {
            editor.putInt(UPDATED_FROM, last).putLong(UPDATED_AT, System.currentTimeMillis());
        }
        editor.apply();
    }
}
