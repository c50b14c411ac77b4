/*
 * Holds one background being edited: its name, fill colour, command stack, optional starting
 * bitmap, rendered result and thumbnail; empty() gives a timestamp-named background with a fresh,
 * empty command stack.
 */
package ru.prinoto.stickman.editor2.vector;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Background representation
 *
 */
public class Bg2 {

    public static final int[] THUMB_SIZE = new int[] {196, 196};

    public String mName;

    public Bitmap mResultBitmap;
    public Bitmap mThumb;
    public int mFillColor = Color.WHITE;

    public CommandStack mCommands;
    public Bitmap mInitialBitmap;

    private Bg2() {
    }

    public static Bg2 empty() {
        Bg2 bg = new Bg2();
        bg.mName = "bg" + System.currentTimeMillis();
        bg.mCommands = new CommandStack();
        return bg;
    }

}
