package ru.prinoto.stickman.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lansatro.commons.utils.PrefUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import ru.prinoto.stickman.units.Manifest;

/**
 * Items granted as rewards or daily gifts
 */
public class ManifestUtils {

    private static final String PREF_REWARDS = "reward_items";
    private static final String PREF_LAST_GIFT_DAY = "reward_last_day";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** full names of the granted items */
    public static List<String> getRewardItems() {
        return new LinkedList<String>(PrefUtils.getStringSet(PREF_REWARDS));
    }

    /**
     * Once a day grants a random locked item of the pack
     * @return the granted items, empty if none is due
     */
    public static List<Manifest.Item> checkRandomRewards(Context ctx, String pack) {
        List<Manifest.Item> rewarded = new LinkedList<Manifest.Item>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        long today = System.currentTimeMillis() / DAY_MS;
        Manifest.Pack p = Manifest.getInstance().getPack(pack);
        if (p == null || prefs.getLong(PREF_LAST_GIFT_DAY, -1) == today) {
            return rewarded;
        }

        List<Manifest.Item> locked = p.getLockedItems();
        if (!locked.isEmpty()) {
            Manifest.Item gift = locked.get(new Random().nextInt(locked.size()));
            Set<String> granted = PrefUtils.getStringSet(PREF_REWARDS);
            granted.add(gift.makeFullName());
            PrefUtils.writeStringSet(PREF_REWARDS, granted);
            prefs.edit().putLong(PREF_LAST_GIFT_DAY, today).apply();
            // unlocks the granted items
            Manifest.getInstance().prepareAll();
            rewarded.add(gift);
        }
        return rewarded;
    }
}
