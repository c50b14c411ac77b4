/*
 * File extensions for item files and background archives.
 */
package com.lansatro.commons.utils;

public class Formats {

    public static final String EXT_ITEM = ".ati";
    public static final String EXT_BG = ".zip";
}
