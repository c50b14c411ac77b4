/*
 * Gives one random UUID per install, made on first request and kept in preferences.
 */
package ru.prinoto.stickman.utils;

import android.content.SharedPreferences;

import com.lansatro.commons.utils.PrefUtils;

import java.util.UUID;

public class UuidUtils {

    private static final String PREF_UUID = "install_uuid";

    /**
     * Synchronized so that two threads cannot each make and store a different id.
     */
    public static synchronized String getUUID() {
        SharedPreferences prefs = PrefUtils.getPrefs();
        String uuid = prefs.getString(PREF_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit() writes synchronously, so the id is on disk before it is returned.
            prefs.edit().putString(PREF_UUID, uuid).commit();
        }
        return uuid;
    }
}
