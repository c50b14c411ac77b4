/*
 * Process-wide editor state shared through sInstance: which model is being edited, plus file
 * locations read from the launching Intent. getStack picks the stack in priority order: the
 * background's commands, then the bone's active frame, then a plain stack, and throws when none is
 * set. setBackground clears the bone, and it and setBgMode both post EventBus events so listeners
 * can refresh. Intent extra keys used between screens are defined here as constants.
 */
package ru.prinoto.stickman.editor2.vector;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.events.EditorStateUpdated;
import ru.prinoto.stickman.editor2.events.ModelUpdated;

public class State {

    public static final String EXTRA_BONEPIC_ID = "edge_id";
    public static final String EXTRA_SVG_PATH = "svg_path";
    public static final String EXTRA_BONEPIC_LENGTH = "edge_length";
    public static final String EXTRA_XPAD = "xpad";
    public static final String EXTRA_YPAD = "ypad";
    public static final String EXTRA_EDGE_BUNDLE = "edge_bundle";
    public static final String EXTRA_PICTURE_ARCHIVE_MANIFEST = "pic_archive_manifest";
    public static final String EXTRA_PICTURE_ARCHIVE = "pic_archive";
    public static final String EXTRA_META = "meta";

    public static final String EXTRA_ONION_PATH = "onion_path";
    public static final String EXTRA_BG_COLOR = "bg_color_extra";
    public static final String EXTRA_EDIT_BG_PATH = "edit_bg_path";
    public static final String EXTRA_EDIT_BG_NAME = "edit_bg_name";
    public static final String EXTRA_TEMP_DIR = "temp_dir";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_BG = "draw_bg";
    public static final String EXTRA_NAME = "name";
    /**
     * Same key string as EXTRA_PATH, so both names address one extra.
     */
    public static final String EXTRA_BM_PATH = "path";

    public static final String ACTION_BG_COLOR = "bg_color";


    public static final State sInstance = new State();

    public VectorBone mBone;
    public Bg2 mBackground;
    public CommandStack mPureStack;
    public boolean mBgMode = false;

    public String mBgPath;
    public String mBgName;
    public File mDir;
    public String mMeta;

    public void init(Intent extras) {
        // Goes through setBgMode, so init also posts EditorStateUpdated.
        setBgMode(extras.getBooleanExtra(EXTRA_BG, false));
        mBgPath = extras.getStringExtra(State.EXTRA_EDIT_BG_PATH);
        mBgName = extras.getStringExtra(State.EXTRA_EDIT_BG_NAME);
        String dir = extras.getStringExtra(State.EXTRA_TEMP_DIR);
        // A missing or empty temp dir falls back to AppStatic.EXTERNAL_UTIL_DIR.
        if (TextUtils.isEmpty(dir)) {
            dir = AppStatic.EXTERNAL_UTIL_DIR;
        }
        mDir = new File(dir);
    }

    public void setBgMode(boolean on) {
        mBgMode = on;
        EventBus.getDefault().post(new EditorStateUpdated());
    }

    public void initPureStack() {
        mPureStack = new CommandStack();
    }

    public CommandStack getStack() {
        if (mBackground != null) {
            return mBackground.mCommands;
        }
        else if (mBone != null) {
            // In bone mode the stack belongs to the active frame, so changing frames changes the
            // stack every caller sees.
            return mBone.activeFrame().mCommands;
        }
        else if (mPureStack != null) {
            return mPureStack;
        }
        else {
            throw new IllegalStateException();
        }
    }

    public void setBackground(Bg2 background) {
        this.mBackground = background;
        this.mBone = null;
        EventBus.getDefault().post(new ModelUpdated(true));
    }

    public int getFillColor() {
        // Without a background the fill is transparent, so bone and plain-stack drawings get no
        // backdrop colour.
        return mBackground == null ? Color.TRANSPARENT : mBackground.mFillColor;
    }
}
