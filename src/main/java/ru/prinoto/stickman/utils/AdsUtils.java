/*
 * Decides whether ads are suppressed and spaces out interstitials by keeping the time of the last
 * one in default shared preferences. hideAds gates shouldLoadInterstitial. onInterstitialShown
 * writes the timestamp that shouldLoadInterstitial reads, so it has to be called after each
 * interstitial for the spacing to hold.
 */
package ru.prinoto.stickman.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;

import ru.prinoto.stickman.StickmanApp;

public class AdsUtils {

    /**
     * An empty product id makes isUnlocked match any stored row, so ads are hidden for the paid
     * build or as soon as any purchase exists.
     */
    public static boolean hideAds() {
        return BuildType.isGPlayPaid() ||
                DbUtils.isUnlocked(StickmanApp.sInstance, "");
    }

    private static final String INTERST_TIMESTAMP = "interstitial";
    private static final long DEFAULT_PERIOD = 150; // sec
    // note that shouldLoadInterstitial will be true only
    // if enough DEFAULT_PERIOD has expired

    /**
     * @return true if ads are not hidden and DEFAULT_PERIOD expired since the last interstitial
     */
    public static boolean shouldLoadInterstitial() {
        boolean result = false;
        if (!AdsUtils.hideAds()) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);
            // A missing timestamp reads as 0, so the elapsed time is huge and the first check
            // passes.
            long intertimestamp = sharedPref.getLong(INTERST_TIMESTAMP, 0);
            long timeout = (System.currentTimeMillis() - intertimestamp) / 1000;
            Log.d("interst left: ", "" + (DEFAULT_PERIOD - timeout));
            // Strictly greater and truncated to whole seconds: 150 900 ms since the last
            // interstitial gives 150 and no load, while 151 000 ms gives 151 and a load.
            if (timeout > DEFAULT_PERIOD) {
                result = true;
            }
        }
        return result;
    }

    public static void onInterstitialShown(boolean fromWorks) {
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);
        sharedPref.edit().putLong(INTERST_TIMESTAMP, System.currentTimeMillis()).apply();
        if (fromWorks) {
            Analytics.event("ad3", "on_interstitial", "");
        }
    }
}
