/*
 * App-wide flags, limits and integer codes kept in an interface, so classes that implement it can
 * use them unqualified. Most are compile-time constants. USE_VOICE_REC, USE_FEATURE_SHARE,
 * DIM_COLOR, CENSORSHIP and NO_VIOLENCE are computed when the interface is first initialized.
 * USE_VOICE_REC needs StickmanApp.sInstance by then.
 */
package ru.prinoto.stickman.utils;

import android.content.pm.PackageManager;
import android.graphics.Color;

import com.lansatro.commons.utils.BuildType;

import ru.prinoto.stickman.StickmanApp;

public interface Constants {

    public static final boolean DEBUG = false;

    public static final boolean FREE = false;
    public static final boolean USE_CAMERA = false;
    public static final boolean USE_CLOUD_BACKUP = false;
    public static final boolean USE_FIREBASE_CHANNELS = true;
    public static final boolean USE_FIREBASE_EXPANSION = false;

    public static final boolean USE_CLOSE_BTNS_FRAGS = true;

    public static final boolean USE_EXPANSION = false;
    /**
     * Evaluated once, when the interface is initialized. It asks the package manager whether a
     * microphone exists, and StickmanApp.sInstance must be non-null at that moment.
     */
    public static final boolean USE_VOICE_REC = StickmanApp.sInstance.getPackageManager().
            hasSystemFeature(PackageManager.FEATURE_MICROPHONE );
    public static final boolean USE_FEATURE_SHARE = BuildType.isGplayFree() || BuildType.isGPlayPaid();
    public static final boolean USE_FEATURE_RECORD_VOICE = true;

    /**
     * Different development setups
     */
    public static final boolean KDDI_DEBUG_FLAG = false;

    /**
     * Some business logic
     */
    public static final int MAX_ITEMS_UNLOCKED_PER_DAY = 5;

    /**
     * Time units in seconds: 60, 60 × 60 and 24 × 60 × 60.
     */
    public static final long MIN_IN_SEC = 60;
    public static final long HOUR_IN_SEC = 3600;
    public static final long DAY_IN_SEC = 86400;


    /**
     * ARGB colour string: alpha 0x88, about 53% opaque, over a very dark grey.
     */
    public static final int DIM_COLOR = Color.parseColor("#88111111");

    /**
     * Other
     */
    public static final boolean CENSORSHIP = !BuildType.isAmazon();
    public static final boolean NO_VIOLENCE = BuildType.isKDDI();

    /**
     * Context menu ids use 0 to 12 and 18, and the EDITOR_ codes use 13 to 17, so every one of
     * these codes is distinct.
     */
    public static final int CTX_MENU_EDIT_NODES = 0;
    public static final int CTX_MENU_TRANSFORM = 1;
    public static final int CTX_MENU_EDIT = 2;
    public static final int CTX_MENU_FLIP = 3;
    public static final int CTX_MENU_DETACH_FROM_MASTER = 4;
    public static final int CTX_MENU_DETACH_SLAVE = 5;
    public static final int CTX_MENU_DELETE = 6;
    public static final int CTX_MENU_SAY = 7;
    public static final int CTX_MENU_FACE = 8;
    public static final int CTX_REARRANGE_UP = 9;
    public static final int CTX_REARRANGE_DOWN = 10;
    public static final int CTX_REARRANGE = 11;
    public static final int CTX_PROPERTIES = 12;
    public static final int CTX_EDIT_TEXTURE = 18;

    public static final int EDITOR_DEL_POINT = 13;
    public static final int EDITOR_ADD_POINT = 14;
    public static final int EDITOR_EDIT_POINT = 15;
    public static final int EDITOR_RESET_EDGE = 16;
    public static final int EDITOR_DEL_EDGE = 17;

    public static enum MenuType {
        EDIT
    }


}
