package com.lansatro.commons.utils;

import android.graphics.Typeface;
import android.widget.TextView;

public class Fonts {

    // no font files are shipped: FontFragment offers the system's families, which getByName makes
    public static boolean sUseFonts = true;

    public static Typeface getTypeface(int index) {
        switch (index) {
            case 2:
            case 3:
                return Typeface.DEFAULT_BOLD;
            default:
                return Typeface.DEFAULT;
        }
    }

    public static void setFont(TextView tv, int index) {
        tv.setTypeface(getTypeface(index));
    }

    public static Typeface getByName(String name) {
        return Typeface.create(name, Typeface.NORMAL);
    }
}
