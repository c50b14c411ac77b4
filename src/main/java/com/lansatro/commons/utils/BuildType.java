/*
 * Maps a build flavor string to one of four private build kinds and answers which kind is active
 * through static checks. init must run before the checks mean anything.
 */
package com.lansatro.commons.utils;

import java.util.HashMap;

public class BuildType {

    public static BuildName sBuildName;

    public static void init(String flavor) {
        // An unknown or null flavor gets null from the map, so every is-check then returns false.
        sBuildName = new HashMap<String, BuildName>()
        {{
            put("amazon", BuildName.AMAZON);
            put("gplay", BuildName.GPLAY);
            put("gplay_paid", BuildName.GPLAY_PAID);
            put("kddi", BuildName.KDDI);
        }}.get(flavor);
    }

    public static boolean isGplayFree() {
        return sBuildName == BuildName.GPLAY;
    }

    public static boolean isAmazon() {
        return sBuildName == BuildName.AMAZON;
    }

    public static boolean isKDDI() {
        return sBuildName == BuildName.KDDI;
    }

    public static boolean isGPlayPaid() {
        return sBuildName == BuildName.GPLAY_PAID;
    }

    private enum BuildName {
        GPLAY,
        GPLAY_PAID,
        AMAZON,
        KDDI
    }
}
