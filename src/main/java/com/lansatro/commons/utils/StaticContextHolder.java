/*
 * Static Context slot that RTCounter reads when its class loads.
 */
package com.lansatro.commons.utils;

import android.content.Context;

public class StaticContextHolder {

    public static Context mCtx;
}
