/*
 * Each static method returns a new explicit Intent aimed at one of the app's activities, with the
 * extras that activity reads. None of them starts anything itself. THIS_PACKAGE is read from
 * StaticContextHolder when the class initializes. editVectorBackground reuses drawVectorBackground
 * and adds a path and a name.
 */
package ru.prinoto.stickman.utils;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import checkout.app.PurchaseActivity3;

import com.google.drive.CreateBackupActivity;
import com.google.drive.RestoreBackupActivity;
import com.lansatro.commons.utils.StaticContextHolder;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.VectorCropActivity;
import ru.prinoto.stickman.editor2.VectorEditor;
import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.skeleton.EditorLandingActivity;
import ru.prinoto.stickman.editor2.skeleton.SkeletonActivity;
import ru.prinoto.stickman.units.Manifest;

/**
 * Builds intents that start the app's activities.
 */
public class IntentConnections {

    /**
     * Resolved once, at class initialization, so StaticContextHolder.mCtx must already be set when
     * this class is first used.
     */
    private static final String THIS_PACKAGE = StaticContextHolder.mCtx.getPackageName();

    /**
     * edgeLenght and optId go into a nested Bundle under "edge_bundle", not into top-level extras.
     * The camera flag is top-level and is added only when true. A null optTargetDir leaves its key
     * out.
     */
    public static Intent vectorCrop(int edgeLenght,
                                    boolean captureFromCamera,
                                    String optTargetDir, int optId) {
        // prepare an intent
        Intent i = new Intent();
        i.setClassName(THIS_PACKAGE, VectorCropActivity.class.getName());
        if (captureFromCamera) {
            i.putExtra("extra_from_camera", true);
        }

        Bundle xtrs = new Bundle();
        xtrs.putInt("edge_length", edgeLenght);
        xtrs.putInt("edge_id", optId);
        if (optTargetDir != null) {
            xtrs.putString("extra_target_dir", optTargetDir);
        }
        i.putExtra("edge_bundle", xtrs);

        return i;
    }

    public static Intent drawVectorBackground() {
        // Action "edit_bg". The experimental-features setting picks VectorEditor when on and
        // FingerPaint otherwise, and both receive the same draw_bg and temp_dir extras.
        Intent i = new Intent("edit_bg");
        if (StickmanApp.getSettings().mExperimentalFeatures) {
            i.setClassName(THIS_PACKAGE, VectorEditor.class.getName());
            i.putExtra("draw_bg", true);
            i.putExtra("temp_dir", StickmanApp.CUSTOM_BG_DIR);
        } else {
            // goto ru.prinoto.stickman.editor2.fingerpaint.FingerPaint directly
            i.setClassName(THIS_PACKAGE, FingerPaint.class.getName());
            i.putExtra("draw_bg", true);
            i.putExtra("temp_dir", StickmanApp.CUSTOM_BG_DIR);
        }
        return i;
    }

    public static Intent editVectorBackground(String name, String path) {
        Intent i = drawVectorBackground();
        // Both branches add the same two extras, so the result differs only by the target class
        // that drawVectorBackground chose.
        if (StickmanApp.getSettings().mExperimentalFeatures) {
            i.putExtra("edit_bg_path", path);
            i.putExtra("edit_bg_name", name);
        } else {
            i.putExtra("edit_bg_path", path);
            i.putExtra("edit_bg_name", name);
        }
        return i;
    }

    /**
     * Open Items Editor activity, and load the given item if found in manifest. The action is "load".
     * If the item is not found in manifest, the generic Editor landing Activity is opened
     */
    public static Intent itemsEditor(String itemToEdit) {
        Intent i = new Intent();
        // Null or empty names, and names that findItemByFullName does not resolve, fall through to
        // the landing activity.
        if (!TextUtils.isEmpty(itemToEdit)) {
            Manifest.Item item = Manifest.getInstance().findItemByFullName(itemToEdit);
            if (item != null) {
                i.setClassName(THIS_PACKAGE, SkeletonActivity.class.getName());
                i.setAction("load");
                // bitmaps_only is always true here, and load_path is the item's full path from the
                // manifest.
                i.putExtra("bitmaps_only", true);
                i.putExtra("load_path", item.getFullPath());
                return i;
            }
        }
        i.setClassName(THIS_PACKAGE, EditorLandingActivity.class.getName());
        return i;
    }

    public static Intent purchase() {
        Intent intent = new Intent();
        intent.setClassName(THIS_PACKAGE, PurchaseActivity3.class.getName());
        return intent;
    }

    public static Intent createBackup() {
        Intent intent = new Intent();
        // Targets the class through the application instance, not THIS_PACKAGE. Backup and restore
        // both set local_only to true.
        intent.setClass(StickmanApp.sInstance, CreateBackupActivity.class);
        intent.putExtra("local_only", true);
        return intent;
    }

    public static Intent restoreBackup() {
        Intent intent = new Intent();
        intent.setClass(StickmanApp.sInstance, RestoreBackupActivity.class);
        intent.putExtra("local_only", true);
        return intent;
    }

}
