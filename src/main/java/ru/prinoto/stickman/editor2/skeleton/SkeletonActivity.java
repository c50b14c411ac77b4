/*
 * Hosts the skeleton editor, where toolbar buttons drive an EditView and a BonesGalleryFragment
 * that both work on the scene from UnitDrawingScene.getInstance(). The intent action picks how
 * editing starts: ACTION_LOAD reads a file or template and ACTION_NEW clears the scene. A local
 * broadcast receiver later takes in new bone pictures and further load requests. Saving goes
 * through CustomUnitIO, either straight back to the source file in bitmaps-only mode, which hands
 * a result to the caller, or through a slots fragment and SaveDialog. After each button click the
 * editor is redrawn and the button states are recomputed from the current selection and the undo
 * history.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.github.mrengineer13.snackbar.SnackBar;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.CommonDialog;
import com.lansatro.commons.utils.DevTools;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.Stuff;
import com.lansatro.fingerpaint.R;

import java.io.File;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.help.EditorHelpDialog;
import ru.prinoto.stickman.editor2.utils.SaveDialog;

/**
 * Handles every toolbar click itself through onClick, which compares the clicked view id against
 * the layout ids wired up in onCreate.
 */
public class SkeletonActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Action strings below serve both as the starting intent action and as local broadcast
     * actions; the EXTRA_ keys name the values read from those intents.
     */
    public static final String ACTION_NEW_BONEPIC = "bonepic";
    public static final String ACTION_NEW = "new";
    public static final String ACTION_LOAD = "load";
    public static final String EXTRA_EDITED_ITEM = "edited_bm";
    public static final String EXTRA_EDIT_BITMAPS_ONLY = "bitmaps_only";
    public static final String EXTRA_TEMP_DIR = "temp_dir";
    public static final String EXTRA_LOAD_TEMPLATE = "load_template";
    public static final String EXTRA_LOAD_PATH = "load_path";

    /**
     * Set only by processLoad when the intent carries EXTRA_LOAD_PATH; bitmaps-only saving writes
     * back to these, so that mode needs a path-based load first.
     */
    private String mSrcPath, mSrcName;

    /**
     * Taken once when the activity is built; other methods call getInstance() again instead of
     * using this field.
     */
    private UnitDrawingScene mDrawingScene = UnitDrawingScene.getInstance();

    private EditView mEditor;
    private BonesGalleryFragment mBonesFragment;

    private ImageButton mOpenSidebar, mUndo, mUp, mDown, mDelete, mProps;
    private Button mSave, mPreview, mHelp, mReset;

    /**
     * Writable directory for saves, undo backups and previews, plus a read-only directory that is
     * only handed to the slots fragment.
     */
    private File mInitDir, mInitRODir;
    private DrawerLayout mDrawerLayout;

    public static final String PREF_FIRST_LAUNCH = "SkeletonActivity.firstLaunch";
    private boolean mIsFirstLaunch = false;
    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.skeleton);

        mEditor = (EditView) findViewById(R.id.editor_view);
        mOpenSidebar = (ImageButton) findViewById(R.id.open_sidebar);
        mUndo = (ImageButton) findViewById(R.id.editor_undo);
        mUp = (ImageButton) findViewById(R.id.editor_move_up);
        mDown = (ImageButton) findViewById(R.id.editor_move_down);
        mReset = (Button) findViewById(R.id.editor_reset);
        mDelete = (ImageButton) findViewById(R.id.editor_delete_node);
        mSave = (Button) findViewById(R.id.editor_save);
        mPreview = (Button) findViewById(R.id.editor_preview);
        mHelp = (Button) findViewById(R.id.editor_help);
        mProps = (ImageButton) findViewById(R.id.editor_node_props);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.editor_drawer_layout);

        mOpenSidebar.setOnClickListener(this);
        mUndo.setOnClickListener(this);
        mUp.setOnClickListener(this);
        mDown.setOnClickListener(this);
        mSave.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        mPreview.setOnClickListener(this);
        mProps.setOnClickListener(this);
        mReset.setOnClickListener(this);

        if (BuildType.isKDDI()) {
            mHelp.setVisibility(View.GONE);
        } else {
            mHelp.setOnClickListener(this);
        }

        mReset.setTypeface(Fonts.getTypeface(2));
        mPreview.setTypeface(Fonts.getTypeface(2));
        mSave.setTypeface(Fonts.getTypeface(2));

        // Keeps the gallery highlight in step with the editor's selection; -1 clears the
        // highlight.
        mEditor.setOnSelectedCallback(new EditView.SelectedCallback() {

            @Override
            public void onUnselected() {
                mBonesFragment.highlight(-1);
                updateButtons();
            }

            @Override
            public void onSelected(EditPoint sel) {
                // A base point gets no highlight; any other point highlights the picture of the
                // edge above it.
                if (sel.isBase()) {
                    mBonesFragment.highlight(-1);
                } else {
                    mBonesFragment.highlight(mEditor.unit().getUpperEdgeOf(sel).getPictureId());
                }
                updateButtons();
            }

        });

        mBonesFragment = (BonesGalleryFragment) getSupportFragmentManager().findFragmentById(R.id.bones_list);
        mBonesFragment.init(mEditor);

        // Any other action, or none, leaves the shared scene exactly as it was before this
        // activity started.
        if (ACTION_LOAD.equals(getIntent().getAction())) {
            processLoad(getIntent());
        } else if (ACTION_NEW.equals(getIntent().getAction())) {
            reset();
        }

        // Centering runs after the load or reset so it works on the final geometry; any failure is
        // only logged and never stops startup.
        try {
            mEditor.moveUnitToCenter();
            mEditor.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returning true consumes every touch on the button bar, so those touches never reach the
        // views beneath it.
        findViewById(R.id.editor_main_btns).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        updateButtons();

        // Registered here and unregistered in onDestroy, so broadcasts arrive only while this
        // activity exists.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NEW_BONEPIC);
        filter.addAction(ACTION_LOAD);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);

        if (getIntent().hasExtra(EXTRA_TEMP_DIR)) {
            // Sets a static field in BitmapUtils, so the temp directory also applies to code
            // outside this activity.
            BitmapUtils.sUtilDir = new File(getIntent().getStringExtra(EXTRA_TEMP_DIR));
        }

        mInitDir = new File(AppStatic.CUSTOM_ITEMS_DIR);
        mInitRODir = new File(AppStatic.CUSTOM_ITEMS_DIR_RO);

        boolean bmOnly = getIntent().getBooleanExtra(EXTRA_EDIT_BITMAPS_ONLY, false);
        // Bitmaps-only mode hides delete and props and greys out reset, leaving only picture
        // editing and reordering.
        if (bmOnly) {
            mEditor.mEditBitmapsOnly = true;
            mBonesFragment.setBitmapsOnlyMode();
            mDelete.setVisibility(View.INVISIBLE);
            mProps.setVisibility(View.INVISIBLE);
            mReset.setEnabled(false);
            mReset.setAlpha(0.35f);
        } else {
            // show the short tutorial on the first launch
            if (mPreferences.getLong(PREF_FIRST_LAUNCH, 0) == 0) {
                mIsFirstLaunch = true;
                SharedPreferences.Editor ed = mPreferences.edit();
                ed.putLong(PREF_FIRST_LAUNCH, System.currentTimeMillis());
                ed.apply();

                showHelp(true);
            }
        }

        Analytics.screenView("skeleton");
    }

    private void showHelp(boolean shortTut) {
        // The short tutorial is a dialog fragment tagged "help"; the tag check keeps a second copy
        // from stacking when one is already showing.
        if (shortTut) {
            EditorHelpDialog help = new EditorHelpDialog();
            if (getSupportFragmentManager().findFragmentByTag("help") == null) {
                help.show(getSupportFragmentManager(), "help");
            }
        } else {
            Stuff.sWidgetsInterface.showTutorials(this);
        }
    }

    private void processLoad(Intent intent) {
        // A path load records the source; for "/x/robot.ati" mSrcName becomes "robot". Template
        // loads leave mSrcPath and mSrcName untouched.
        if (intent.hasExtra(EXTRA_LOAD_PATH)) {
            mSrcPath = intent.getStringExtra(EXTRA_LOAD_PATH);
            mSrcName = new File(mSrcPath).getName().replace(".ati", "");
            doLoad(mSrcPath);
        } else if (intent.hasExtra(EXTRA_LOAD_TEMPLATE)) {
            doLoadTemplate(intent.getStringExtra(EXTRA_LOAD_TEMPLATE));
        }
    }


    /**
     * Recomputes the enabled state of the edit buttons; it is called after every click and every
     * selection change.
     */
    private void updateButtons() {
        EditUnit unit = UnitDrawingScene.getInstance().unit();
        EditPoint sel = mEditor.getSelectedPoint();
        // With nothing selected, all selection-based actions are disabled; undo is still set
        // below.
        if (sel == null) {
            mUp.setEnabled(false);
            mDown.setEnabled(false);
            mDelete.setEnabled(false);
            mProps.setEnabled(false);
        } else {
            // Moving up or down applies to the edge above the selected point, so its position in
            // the drawing order decides whether each direction is allowed.
            EditEdge e = unit.getUpperEdgeOf(sel);
            mUp.setEnabled(unit.canMoveOrder(e, true));
            mDown.setEnabled(unit.canMoveOrder(e, false));

            // The base point can never be deleted; every other point can.
            mDelete.setEnabled(sel.isBase() ? false : true);
            mProps.setEnabled(true);
        }
        mUndo.setEnabled(UnitDrawingScene.getInstance().hasUndo());
    }

    @Override
    public void onClick(View v) {
        EditUnit unit = mEditor.unit();

        if (v.getId() == R.id.open_sidebar) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
        else if (v.getId() == R.id.editor_undo) {
            // Selection is cleared after undo so no point from before the undo stays selected.
            mDrawingScene.undo();
            mEditor.resetSelection();
        }
        else if (v.getId() == R.id.editor_move_up) {
            // Reordering uses the editor's active edge, while updateButtons checks the upper edge
            // of the selected point.
            EditEdge e = mEditor.getActiveEdge();
            unit.doMoveOrder(e, true);
        }
        else if (v.getId() == R.id.editor_move_down) {
            EditEdge e = mEditor.getActiveEdge();
            unit.doMoveOrder(e, false);
        }
        else if (v.getId() == R.id.editor_save) {
            // Save and preview need at least two points (see readyToSave); with fewer, a toast
            // asks for more points.
            if (readyToSave()) {
                // Bitmaps-only mode saves over the loaded source under its own name and returns
                // that name with RESULT_OK. A failure returns RESULT_CANCELED, and the activity
                // finishes either way.
                if (mEditor.mEditBitmapsOnly) {
                    try {
                        CustomUnitIO.save(UnitDrawingScene.getInstance(), mSrcPath,
                                mSrcName, "@", mEditor.makeThumb(90), true);

                        Intent data = new Intent();
                        data.putExtra(EXTRA_EDITED_ITEM, mSrcName);
                        setResult(RESULT_OK, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        setResult(RESULT_CANCELED);
                    }
                    finish();
                } else {
                    // The analytics event label is the edge count as text, for example "5".
                    Analytics.event("constructor", "save_item", ""
                            + unit.mEdges.size());
                    showSaveDialog();
                    mDrawerLayout.closeDrawers();
                }
            } else {
                Toast.makeText(this, getString(R.string.add_more_points), Toast.LENGTH_LONG).show();
            }
        }
        else if (v.getId() == R.id.editor_delete_node) {
            mEditor.deleteSelected();
        }
        else if (v.getId() == R.id.editor_preview) {
            if (readyToSave()) {
                mDrawerLayout.closeDrawers();
                preview();
            } else {
                Toast.makeText(this, getString(R.string.add_more_points), Toast.LENGTH_LONG).show();
            }
        }
        else if (v.getId() == R.id.editor_node_props) {
            editSelectedPoint();
            mDrawerLayout.closeDrawers();
        }
        else if (v.getId() == R.id.editor_reset) {
            // The backup has to be written before reset() clears the scene; an empty or one-point
            // scene is reset without a backup.
            if (readyToSave())
                regret();
            reset();
            mDrawerLayout.closeDrawers();
        }
        else if (v.getId() == R.id.editor_help) {
            showHelp(false);
        }

        // Runs after every branch, including ones that changed nothing, so the drawing and the
        // button states always reflect the latest click.
        mEditor.invalidate();

        updateButtons();

    }

    /**
     * Clears the scene first, then the editor and gallery state, then re-centers on the now-empty
     * unit.
     */
    private void reset() {
        UnitDrawingScene.getInstance().reset();
        mEditor.reset();
        mBonesFragment.update();
        mEditor.moveUnitToCenter();
    }

    /**
     * Saves the current unit to "~undo.ati" in the writable directory, with no thumbnail. If that
     * save fails it returns early and shows no snackbar, so nothing is offered for restore.
     */
    private void regret() {
        String path;
        try {
            File name = new File(mInitDir, "~undo.ati");
            path = name.getAbsolutePath();
            CustomUnitIO.save(UnitDrawingScene.getInstance(), path, "~undo", "@", null, true);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        final String finalPath = path;
        // The snackbar's action reloads the backup file through doLoad, which replaces whatever
        // was drawn since the reset.
        new SnackBar.Builder(this)
                .withMessage(getString(R.string.was_reset))
                .withBackgroundColorId(R.color.sb__snack_bkgnd)
                .withActionMessage(getString(R.string.undo).toUpperCase())
                .withDuration((short) 5000)
                .withOnClickListener(new SnackBar.OnMessageClickListener() {
                    @Override
                    public void onMessageClick(Parcelable parcelable) {
                        doLoad(finalPath);
                    }
                })
                .withVisibilityChangeListener(new SnackBar.OnVisibilityChangeListener() {
                    @Override
                    public void onShow(int i) {

                    }

                    @Override
                    public void onHide(int i) {

                    }
                })
                .withStyle(SnackBar.Style.CONFIRM)
                .show();

    }

    /**
     * The editor is reset before loading so no selection survives from the earlier unit. Errors
     * show a short toast, and the scene may then be only partly loaded.
     */
    private void doLoad(String path) {
        try {
            mEditor.reset();
            CustomUnitIO.loadItemFromPath(path, UnitDrawingScene.getInstance());
            mBonesFragment.update();
            mEditor.moveUnitToCenter();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Template names are resolved inside AppStatic.TEMPLATES_DIR. On a non-tablet the loaded unit
     * is scaled to 0.6, so a 100-unit span becomes 60, and the gallery is refreshed.
     */
    public void doLoadTemplate(String name) {
        File template = new File(AppStatic.TEMPLATES_DIR, name);
        doLoad(template.getAbsolutePath());

        if (!EnvUtils.isTablet()) {
            UnitDrawingScene.getInstance().scale(0.6f);
            mBonesFragment.update();
        }
    }

    private void showSaveDialog() {
        final SlotsFragment slotsFrag = new SlotsFragment();
        // Write mode: picking a slot leads to naming and saving rather than opening an item.
        slotsFrag.mReadMode = false;

        final SaveDialog.OnNameSelected onSaveNameSelected = new SaveDialog.OnNameSelected() {
            @Override
            public void onNameSelected(String name, String systemName, String author, String pack, int slotNumber) {
                try {
                    // The user's name, author and pack are written into the unit's metadata before
                    // saving, so they are stored with the file.
                    UnitMeta meta = UnitDrawingScene.getInstance().unit().mMeta;
                    meta.author = author;
                    meta.name = name;
                    meta.pack = pack;

                    // For systemName "robot" the file is "<mInitDir>/robot.ati".
                    String fname = systemName + ".ati";
                    String path = new File(mInitDir, fname).getAbsolutePath();
                    // Looked up before saving, so the slot's old file name is known even after the
                    // new file exists.
                    String fileToDel = slotsFrag.getFileNameFromSlot(slotNumber);

                    // The thumbnail is taken before optimizeBitmaps changes the bitmaps, and both
                    // happen before the save.
                    Bitmap thumb = mEditor.makeThumb(90);
                    UnitDrawingScene.getInstance().optimizeBitmaps();
                    CustomUnitIO.save(UnitDrawingScene.getInstance(), path, systemName, pack, thumb, true);
                    // If the slot held "old.ati" and the new file is "robot.ati", the old file is
                    // deleted. If the names match, the old file was just overwritten and is kept.
                    if (!TextUtils.isEmpty(fileToDel) && !fileToDel.equals(fname)) {
                        slotsFrag.delete(fileToDel);
                    }
                    Toast.makeText(SkeletonActivity.this, getString(R.string.item_saved) + " " + name, Toast.LENGTH_LONG).show();
                    slotsFrag.onSlotChanged(slotNumber, fname);
                    // Clearing both tweaked flags lets back close the editor without asking for
                    // confirmation until the next edit.
                    mBonesFragment.mTweaked = false;
                    mEditor.mTweaked = false;
                    mEditor.invalidate();
                    mBonesFragment.update();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SkeletonActivity.this, R.string.save_error, Toast.LENGTH_LONG).show();
                    DevTools.sendStacktrace(SkeletonActivity.this, e);
                }
            }
        };

        SlotsFragment.OnSlotClickListener itemClickListener = new SlotsFragment.OnSlotClickListener() {

            // Tapping an occupied slot first asks before overwriting, then opens SaveDialog with
            // false as the last argument.
            @Override
            public void onItemClick(final int slotNumber, String file, String auth) {
                AlertDialog.Builder b = new AlertDialog.Builder(SkeletonActivity.this);
                b.setMessage(R.string.override_ask);
                b.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SaveDialog.show(SkeletonActivity.this, mInitDir, onSaveNameSelected, null, slotNumber, false);
                    }
                });
                b.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog d = b.create();
                d.show();
            }

            @Override
            public void onItemLongClick(final int slotNumber, String file, String auth) {
                // On some build types a long press on an occupied slot does nothing; otherwise it
                // follows the same confirm path, passing true instead.
                if (!BuildType.isKDDI()) {
                    AlertDialog.Builder b = new AlertDialog.Builder(SkeletonActivity.this);
                    b.setMessage(R.string.override_ask);
                    b.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            SaveDialog.show(SkeletonActivity.this, mInitDir, onSaveNameSelected, null, slotNumber, true);
                        }
                    });
                    b.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog d = b.create();
                    d.show();
                }
            }

            // Empty slots open SaveDialog directly, with no overwrite prompt.
            @Override
            public void onSlotClick(int slotNumber) {
                SaveDialog.show(SkeletonActivity.this, mInitDir, onSaveNameSelected, null, slotNumber, false);
            }

            @Override
            public void onSlotLongClick(int slotNumber) {
                SaveDialog.show(SkeletonActivity.this, mInitDir, onSaveNameSelected, null, slotNumber, true);
            }
        };

        // The fragment is shown with the platform fragment manager, while the help dialog uses the
        // support one.
        slotsFrag.setup(mInitDir, mInitRODir, itemClickListener, false);
        slotsFrag.show(getFragmentManager(), "slots");
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Writes "~preview.ati" with a thumbnail and false as the last save argument. It then starts
     * the preview activity by class name, passing the file path under "path", and errors are only
     * logged.
     */
    private void preview() {
        try {
            File name = new File(mInitDir, "~preview.ati");
            String path = name.getAbsolutePath();
            CustomUnitIO.save(UnitDrawingScene.getInstance(), path,
                    "~preview", "@", mEditor.makeThumb(90), false);
            Intent i = new Intent();
            i.setClassName(StaticContextHolder.mCtx.getPackageName(), "ru.prinoto.stickman.ItemPreview");
            i.putExtra("path", path);
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no selection nothing opens; on dismiss the editor redraws so edits made in the dialog
     * appear.
     */
    private void editSelectedPoint() {
        EditPoint sel = mEditor.getSelectedPoint();
        if (sel != null) {
            EditPointDialog dial = new EditPointDialog(this, sel);
            dial.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mEditor.invalidate();
                }
            });
            dial.show();
        }
    }

    /**
     * For example, one point gives false and two or more give true; edge count plays no part.
     */
    private boolean readyToSave() {
        EditUnit unit = UnitDrawingScene.getInstance().unit();
        return (unit.mPoints.size() >= 2);
    }

    @Override
    public void onBackPressed() {
        // With no unsaved change, back closes at once. Otherwise the activity closes only when
        // askClosingConfirmation returns false; a true result means back is not passed on here.
        if (mBonesFragment.mTweaked || mEditor.mTweaked) {
            if (!CommonDialog.askClosingConfirmation(this, "skeleton")) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new bone picture comes as a bundle under "pic_archive", holding the archive path,
            // its manifest and the target edge id (default -1).
            if (ACTION_NEW_BONEPIC.equals(intent.getAction())) {
                Bundle b = intent.getBundleExtra("pic_archive");
                String path = b.getString("pic_archive");
                String manifest = b.getString("pic_archive_manifest");
                int id = b.getInt("edge_id", -1);

                try {
                    // If no picture exists yet for that id, an empty one is created first so there
                    // is always a target to unpack into.
                    BonePicture p = mDrawingScene.getPictureById(id, false);
                    if (p == null)
                        p = UnitDrawingScene.getInstance().
                                createEmptyPicture(id, true);
                    CustomUnitIO.unpackBonePictureData(p, manifest, path);
                    // After unpacking, the gallery is refreshed, the unit's assets are updated and
                    // the editor is redrawn, so the new picture shows right away.
                    mBonesFragment.update();
                    UnitDrawingScene.getInstance().unit().updateAssets();
                    mEditor.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SkeletonActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                }
            } else if (ACTION_LOAD.equals(intent.getAction())){
                processLoad(intent);
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // instance state is intentionally not saved
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // instance state is intentionally not restored
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        Intent i = new Intent();
        // The long-pressed view's tag must be an Integer id; it travels in an intent attached to
        // each menu item and is read back in onContextItemSelected.
        i.putExtra("id", ((Integer) view.getTag()).intValue());

        // In bitmaps-only mode only the edit entry (item id 1) is offered; attach (0) and copy (2)
        // are left out.
        if (!mEditor.mEditBitmapsOnly) {
            MenuItem itemDel = menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.attach_edge));
            itemDel.setIntent(i);
        }

        MenuItem itemCopy = menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.edit));
        itemCopy.setIntent(i);

        if (!mEditor.mEditBitmapsOnly) {
            MenuItem itemShare = menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.copy));
            itemShare.setIntent(i);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent i = item.getIntent();
        // The id falls back to -1 if the item carries no extra; the menu item id picks attach,
        // edit or copy on the gallery fragment.
        int id = i.getIntExtra("id", -1);
        switch (item.getItemId()) {
            case 0:
                mBonesFragment.attach(id);
                break;
            case 1:
                mBonesFragment.edit(id);
                break;
            case 2:
                mBonesFragment.copy(id);
                break;
        }
        // Returns true even for ids other than 0 to 2, so every context item counts as handled
        // here.
        return true;
    }

}
