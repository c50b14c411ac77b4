/*
 * Holds one shared colour constant, packed into an ARGB int.
 */
package ru.prinoto.stickman.utils;

public class Palette {

    public static final int MAJOR_COLOR_PALE = 0xffc8c8c8;
}
