/*
 * Keeps track of one-time tips in the default shared preferences. A tip id should be shown until
 * onShown stores a key for it, and turnOff suppresses every tip. Both onShown and turnOff also
 * send an analytics event.
 */
package ru.prinoto.stickman;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lansatro.commons.utils.Analytics;

public class TipsList {

    public static final int MAIN_NEXT_FRAME = 1001;
    public static final int MAIN_PLAY = 1002;
    public static final int MAIN_INSERT = 1003;
    public static final int MAIN_PROPS = 1004;
    public static final String TURN_OFF = "mo_more_tips";
    private static final String TIP_PREF = "tips_shown_";


    /**
     * Initialized when the class loads, from StickmanApp.sInstance, so this class must not be used
     * before the application's onCreate has run.
     */
    private static SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);

    public static boolean shouldShow(int id) {
        // Only whether a key exists is checked, never its value; e.g. id 1002 is hidden once
        // "tips_shown_1002" is stored.
        return !sPrefs.contains(TURN_OFF) && !sPrefs.contains(TIP_PREF + id);
    }

    public static void onShown(int id) {
        sPrefs.edit().putBoolean(TIP_PREF + id, true).apply();
        Analytics.event("tips", "shown", ""+id);
    }

    public static void turnOff() {
        sPrefs.edit().putBoolean(TURN_OFF, true).apply();
        Analytics.event("tips", "turn_off", "");
    }
}
