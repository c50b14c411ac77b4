package com.lansatro.commons.utils;

import android.text.TextUtils;

import java.util.Locale;

public class CountryPolicy {

    // the community packs come from a Russian social network group
    private static final String COMMUNITY_COUNTRY = "RU";

    private static String sCountry;

    public interface ICountry {
        void onCountryDetermined(String iso);
        void onCountryFailed();
    }

    public static void getCountryAsync(ICountry callback) {
        String iso = Locale.getDefault().getCountry();
        if (TextUtils.isEmpty(iso)) {
            callback.onCountryFailed();
        } else {
            sCountry = iso;
            callback.onCountryDetermined(iso);
        }
    }

    public static boolean hideCommunityPack() {
        String country = sCountry != null ? sCountry : Locale.getDefault().getCountry();
        return !COMMUNITY_COUNTRY.equalsIgnoreCase(country);
    }
}
