package com.lansatro.commons.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class PrefUtils {

    private static final String FIRST_INSTALLED_VERSION = "first_installed_version";

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
    }

    public static boolean getBoolean(String key, boolean def) {
        return getPrefs().getBoolean(key, def);
    }

    public static void writeBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public static void writeString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public static Set<String> getStringSet(String key) {
        return new HashSet<String>(getPrefs().getStringSet(key, new HashSet<String>()));
    }

    public static void writeStringSet(String key, Set<String> value) {
        getPrefs().edit().putStringSet(key, new HashSet<String>(value)).apply();
    }

    public static void recordFirstInstalledVersion() {
        SharedPreferences prefs = getPrefs();
        if (!prefs.contains(FIRST_INSTALLED_VERSION)) {
            prefs.edit().putInt(FIRST_INSTALLED_VERSION, EnvUtils.getVersionCode()).apply();
        }
    }

    public static int getFirstInstalledVersion() {
        return getPrefs().getInt(FIRST_INSTALLED_VERSION, 0);
    }

    public static boolean isCancelled(String key) {
        return getPrefs().getBoolean(key + ".cancelled", false);
    }

    public static int increment(String key) {
        int count = getPrefs().getInt(key + ".count", 0) + 1;
        getPrefs().edit().putInt(key + ".count", count).apply();
        return count;
    }

    public static void cancel(String key) {
        getPrefs().edit().putBoolean(key + ".cancelled", true).apply();
    }
}
