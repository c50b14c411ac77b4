/*
 * Turns the current editing state into a saved background. screenshot renders the stack, without
 * the tool overlay, into a fresh bitmap the size of the drawer's primary bitmap. getBgResult fills
 * the state's background with that render, a square thumbnail and, when asked, a copy of the stack
 * headed by a full-canvas rectangle in the fill colour. doCreateBg picks the target file and name,
 * builds the result, writes it through SaveTools and returns an Intent carrying the path and name.
 */
package ru.prinoto.stickman.editor2.vector;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.fingerpaint.SaveTools;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

public class ManagerTools {

    private static final String TAG = "ManagerTools";

    public static Bitmap screenshot() {
        CommandsManager commandsManager = CommandsManager.sInstance;

        // The copy only supplies a mutable bitmap of matching size; it is erased at once, so none
        // of the primary bitmap's pixels carry over.
        Bitmap bm = commandsManager.mCommandDrawer.mPrimaryBitmap.copy(Config.ARGB_8888, true);
        bm.eraseColor(Color.TRANSPARENT);

        Canvas c = new Canvas(bm);
        commandsManager.mCommandDrawer.drawCommandsOnly(commandsManager, c);
        return bm;
    }

    public static Bg2 getBgResult(CommandsManager commandsManager, boolean renderScreen, boolean renderCommands) {
        // The state's background must be non-null here, as its fields are written directly.
        Bg2 bg = commandsManager.getState().mBackground;
        if (renderScreen) {
            bg.mResultBitmap = screenshot();
        }

        // thumbnail
        int[] size = commandsManager.getCanvasSize();
        // Scales the canvas's shorter side to the thumbnail width; e.g. a 1080x1920 canvas and a
        // 196 thumbnail give 196/1080, about 0.181, so the longer side overflows and is cropped.
        float scale = (float) SaveTools.Bg.THUMB_SIZE[0] / Math.min(size[0], size[1]);
        Matrix m = new Matrix();
        m.setScale(scale, scale);

        bg.mThumb = Bitmap.createBitmap(SaveTools.Bg.THUMB_SIZE[0], SaveTools.Bg.THUMB_SIZE[1], Config.ARGB_8888);
        Canvas c = new Canvas(bg.mThumb);
        // Enables bitmap filtering so the downscaled image is smoothed.
        c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
        // The background colour goes down first, behind the rendered image.
        bg.mThumb.eraseColor(bg.mFillColor);
        // Without a stored result, a fresh screenshot is drawn instead.
        c.drawBitmap(bg.mResultBitmap == null ? screenshot() : bg.mResultBitmap, m, null);

        if (renderCommands) {
            bg.mCommands = commandsManager.stack().copy();

            // A closed, unstroked rectangle over the whole canvas, filled with the background
            // colour, is inserted at index 0 so it paints beneath every other saved command.
            BezierCurve bgRect = new BezierCurve();
            bgRect.addPoint(new BezierPoint(0, 0));
            bgRect.addPoint(new BezierPoint(size[0], 0));
            bgRect.addPoint(new BezierPoint(size[0], size[1]));
            bgRect.addPoint(new BezierPoint(0, size[1]));
            bgRect.setClosed(true);
            bgRect.mFillColor = commandsManager.getState().mBackground.mFillColor;
            bgRect.mStrokeColor = 0;
            bgRect.mStrokeWidth = 0;

            BezierCommand bgComm = new BezierCommand(bgRect);
            bgComm.mName = "background";

            bg.mCommands.add(0, bgComm);
        }

        return bg;
    }

    public static Intent doCreateBg(CommandsManager commandsManager) throws IOException {
        State state = commandsManager.getState();
        if (state.mBackground == null) {
            throw new IllegalStateException();
        }

        String name;
        File dst;

        // Editing an existing background writes to its stored path under its stored name;
        // otherwise a timestamped .zip is created in the state's directory.
        if (!TextUtils.isEmpty(state.mBgPath)) {
            name = state.mBgName;
            dst = new File(state.mBgPath);
            Log.d(TAG, "Saving bg " + state.mBgName + " to " + state.mBgPath);
        } else {
            name = "" + System.currentTimeMillis();
            dst = new File(state.mDir, name + ".zip");
            dst.getParentFile().mkdirs();
        }

        Bg2 bg = getBgResult(commandsManager, true, true);
        // Covers a null or empty stored name from the edit branch.
        if (TextUtils.isEmpty(name)) {
            name = "bg" + System.currentTimeMillis();
        }

        SaveTools.saveStickmanBg2(bg, dst);

        Intent intent = new Intent();
        // EXTRA_BM_PATH has the same key string as EXTRA_PATH.
        intent.putExtra(State.EXTRA_BM_PATH, dst.getAbsolutePath());
        intent.putExtra(State.EXTRA_NAME, name);
        Log.d(TAG, "Created bg " + name + " to " + dst.getAbsolutePath());
        return intent;
    }
}
