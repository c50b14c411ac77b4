/*
 * Builds the editor's landing screen: a horizontal strip of templates unpacked from a bundled raw
 * archive, a slots fragment listing saved items, a "new" button container and a purchase offer.
 * Every path into the editor starts SkeletonActivity, with action "new" for a blank item or "load"
 * plus either a "load_path" or a "load_template" extra. Purchase state is read from
 * Stuff.sPurchasesInterface into mUnlocked in onCreate and again whenever an activity returns a
 * result. The template adapter reads mUnlocked on each bind to decide which thumbnails are drawn
 * pale with a lock, so a refresh must notify the adapter to take effect.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.GraphicUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.Stuff;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.fingerpaint.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.utils.IntentConnections;

public class EditorLandingActivity extends BaseActivity {

    public static final String ACTION_RESTORED_BACKUP = "restored";
    public static final String EXTRA_RESTORED_BACKUP = "extra_restored";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UIUtils.basicWindowSetup(this);

        setContentView(R.layout.landing_editor);

        // Runs before mTemplatesAdapter exists, so it only sets mUnlocked and skips the notify;
        // the first binds read that value.
        updateTemplatesState();
        
        // getDimension returns pixels as a float, and the cast drops the fraction, e.g. 96.6
        // becomes 96.
        TEMPLATES_COL_WIDTH = (int) getResources().getDimension(R.dimen.template_icon_size);


        // The constructor synchronously unpacks the bundled template archive when its version is
        // newer than the installed one, then lists the templates, all before the strip is
        // attached.
        mTemplatesAdapter = new TemplatesAdapter();

        mGridTemplates = new RecyclerView(this);

        ((FrameLayout)findViewById(R.id.rv_container)).addView(mGridTemplates, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mGridTemplates.setAdapter(mTemplatesAdapter);
        mGridTemplates.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // mSlots must be set here because onStart and onActivityResult call into it without a null
        // check.
        mSlots = (SlotsFragment) getFragmentManager().findFragmentById(R.id.open_item_frag);
        final File initDir = new File(AppStatic.CUSTOM_ITEMS_DIR);
        final File initRODir = new File(AppStatic.CUSTOM_ITEMS_DIR_RO);

        // Of the four callbacks only onItemClick acts. It resolves the clicked file name against
        // the writable custom-items directory, not the read-only one.
        mSlots.setup(initDir, initRODir, new SlotsFragment.OnSlotClickListener() {
            @Override
            public void onSlotLongClick(int slotNumber) {
            }

            @Override
            public void onSlotClick(int slotNumber) {
            }

            @Override
            public void onItemClick(int slotNumber, String author, String fname) {
                Intent i = new Intent(EditorLandingActivity.this, SkeletonActivity.class);
                i.setAction("load");
                i.putExtra("load_path", new File(initDir, fname).getAbsolutePath());
                startActivity(i);
            }

            @Override
            public void onItemLongClick(int slotNumber, String fname, String author) {
            }
        }, true);
        // Refreshed here and again in onStart, which runs right after onCreate, so the slots are
        // loaded twice on first launch.
        mSlots.update();

        Button btnNew = (Button) findViewById(R.id.land_editor_new);
        // clicks are handled by the surrounding container
        btnNew.setFocusable(false);
        // The button is made non-clickable so that taps fall through to newBtnCont, whose listener
        // starts the blank editor.
        btnNew.setClickable(false);
        // On phones the label is cleared, leaving only whatever the layout gives the button
        // besides its text.
        if (!EnvUtils.isTablet()) btnNew.setText("");

        View newBtnCont = findViewById(R.id.land_editor_new_cont);

        newBtnCont.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Analytics.event("constructor", "constructor_from_scratch", "");
                Intent i = new Intent(EditorLandingActivity.this, SkeletonActivity.class);
                i.setAction("new");
                startActivity(i);
            }

        });

        Button offer = (Button) findViewById(R.id.offer_purchase);
        offer.setText(Html.fromHtml(getString(R.string.offer_full_slots)));
        offer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Request code 0 is never checked: onActivityResult refreshes purchase state for
                // any result, whatever its code or outcome.
                startActivityForResult(IntentConnections.purchase(), 0);
            }

        });

        // check for backup restoration result
        if (ACTION_RESTORED_BACKUP.equals(getIntent().getAction())) {
            // The extra is absent, and this returns null, when the intent carries the action but
            // no list, so nothing is added.
            List<String> restored = getIntent().getStringArrayListExtra(EXTRA_RESTORED_BACKUP);
            if (restored != null) {
                mSlots.addFilledSlots(restored);
            }
        }

        Analytics.screenView("editorMenu");
    }

    /**
     * Called from a template thumbnail's click with its file name, e.g. "snowman.ati", which
     * SkeletonActivity receives as "load_template".
     */
    public void openTemplate(String name) {
        Analytics.event("constructor", "constructor_template_chosen", name);
        Intent i = new Intent(EditorLandingActivity.this, SkeletonActivity.class);
        i.setAction("load");
        i.putExtra("load_template", name);
        startActivity(i);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-reads the slots each time the screen becomes visible again, e.g. after returning from
        // SkeletonActivity.
        mSlots.update();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        updateTemplatesState();

        mSlots.updatePurchasesState();
    }

    /**
     * When no purchases interface is set, mUnlocked keeps its last value, which starts false, so
     * templates outside the free set stay locked.
     */
    private void updateTemplatesState() {
        if (Stuff.sPurchasesInterface != null) {
            mUnlocked = Stuff.sPurchasesInterface.isUnlocked("");
            if (mTemplatesAdapter != null) mTemplatesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each menu item carries the same Intent holding the view's tag as "name". This lets
     * onContextItemSelected recover which item was pressed; a view without a tag would fail on
     * toString.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        Intent info = new Intent();
        info.putExtra("name", view.getTag().toString());

        MenuItem itemDel = menu.add(0, 0, 0, getString(R.string.delete));
        itemDel.setIntent(info);

        MenuItem itemCopy = menu.add(0, 1, 0, getString(R.string.copy));
        itemCopy.setIntent(info);

        MenuItem itemShare = menu.add(0, 2, 0, getString(R.string.share));
        itemShare.setIntent(info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Reads back the tag string stored in onCreateContextMenu; the item id from menu.add
        // selects the action.
        String fname = item.getIntent().getStringExtra("name");
        switch (item.getItemId()) {
            case 0:
                mSlots.delete(fname);
                return true;
            case 1:
                mSlots.copy(fname);
                return true;
            case 2:
                mSlots.share(fname);
                return true;
            case 3:
                mSlots.rename(fname);
                return true;
            default:
                return true;
        }
    }

    /**
     * Lists the ".ati" files in the templates directory as thumbnails. mUnlockedTemplates is a
     * fixed set of names that stay usable without a purchase.
     */
    private class TemplatesAdapter extends RecyclerView.Adapter<TemplatesAdapter.ViewHolder> {

        private File mTemplatesDir;
        private List<String> mTemplates;
        private HashSet<String> mUnlockedTemplates;

        private TemplatesAdapter() {
            mTemplatesDir = new File(AppStatic.TEMPLATES_DIR);
            mTemplates = new LinkedList<>();
            mUnlockedTemplates = new HashSet<>();

            copyTemplatesIfNeeded();
            update();

            // Filled after update(), which is fine because the set is only read when rows are
            // bound.
            mUnlockedTemplates.add("aaa_sword.ati");
            mUnlockedTemplates.add("ab_simple.ati");
            mUnlockedTemplates.add("color2.ati");
            mUnlockedTemplates.add("snowman.ati");
            mUnlockedTemplates.add("naked.ati");
            mUnlockedTemplates.add("stone_dummy.ati");
        }

        private boolean needToUnpack() {
            boolean templateDirIsOk = mTemplatesDir.exists() && mTemplatesDir.isDirectory();
            if (templateDirIsOk) {
                File[] localFiles = mTemplatesDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.getName().endsWith(".version");
                    }
                });
                if (localFiles != null && localFiles.length != 0) {
                    // version file is named like "<number>.version"
                    int localVersion = Integer.parseInt(localFiles[0].getName().replace(".version", ""));
                    Log.i("Editor templates", "local: "+localVersion);

                    int archiveVersion = 0;

                    InputStream in = getResources().openRawResource(R.raw.templates);
                    try {
                        Set<String> archiveFiles = ZipUtils.findWithExtension(in, ".version");
                        if (!archiveFiles.isEmpty()) {
                            archiveVersion = Integer.parseInt(archiveFiles.iterator().next().replace(".version", ""));
                            Log.i("Editor templates", "archive: "+archiveVersion);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    } finally {
                        IOUtils.closeQuietly(in);
                    }

                    return archiveVersion > localVersion;
                }
            }
            return true;
        }

        /**
         * Compares the integer in the archive's "version.txt" with the one in the templates
         * directory, where a missing file counts as 0. For example, bundled 5 against installed 4
         * unpacks, while 5 against 5 skips. An exception after newVersion was read, e.g. an
         * unreadable installed file, resets oldVersion to 0 and forces an unpack. If reading the
         * bundled version fails, both stay 0 and the copy is skipped.
         */
        private void copyTemplatesIfNeeded() {
            // read bundled and installed versions
            int newVersion = 0;
            int oldVersion = 0;
            InputStream in = null;
            try {
                in = EditorLandingActivity.this.getResources().openRawResource(R.raw.templates);
                ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(in, "version.txt");
                Scanner sc = new Scanner(bos.toString());
                newVersion = sc.nextInt();

                File verFile = new File(mTemplatesDir, "version.txt");
                if (!verFile.exists()) {
                    oldVersion = 0;
                } else {
                    sc = new Scanner(verFile);
                    oldVersion = sc.nextInt();
                }
            } catch (Exception e) {
                e.printStackTrace();
                oldVersion = 0;
            } finally {
                IOUtils.closeQuietly(in);
            }

            if (newVersion <= oldVersion) {
                Log.d("templates", "skipping "+newVersion + " " + oldVersion);
                return;
            }

            if (!mTemplatesDir.exists()) {
                mTemplatesDir.mkdirs();
            }

            // The raw resource is written to a real file first because ZipUtils.unpackAll takes
            // paths. The temporary copy is deleted only when unpacking succeeds.
            File copy = new File(mTemplatesDir, "templates.zip");

            in = EditorLandingActivity.this.getResources().openRawResource(R.raw.templates);
            try {
                FileOutputStream out = new FileOutputStream(copy);
                IOUtils.copyLarge(in, out);

                ZipUtils.unpackAll(copy.getAbsolutePath(), mTemplatesDir.getAbsolutePath());

                copy.delete();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(in);
            }

        }

        /**
         * Rebuilds the list from the directory each call. Only ".ati" names are kept, so
         * "version.txt" and similar files are excluded. A missing directory makes list() return
         * null and leaves the list empty; the order is whatever File.list returns.
         */
        private void update() {
            mTemplates.clear();
            try {
                String[] files = mTemplatesDir.list();
                if (files != null) {
                    for(String f: files) {
                        if (f.endsWith(".ati")) {
                            mTemplates.add(f);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated with a null parent, so the layout's root params are dropped; the minimum
            // sizes set in onBindViewHolder then keep each cell square.
            View lay = LayoutInflater.from(EditorLandingActivity.this).inflate(
                    R.layout.template_item, null);

            ViewHolder holder = new ViewHolder(lay);
            holder.mImg = (ImageView) lay.findViewById(R.id.template_icon);
            holder.mLock = (ImageView) lay.findViewById(R.id.template_lock);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            viewHolder.itemView.setMinimumHeight(TEMPLATES_COL_WIDTH);
            viewHolder.itemView.setMinimumWidth(TEMPLATES_COL_WIDTH);
            viewHolder.mLock.setMinimumHeight(TEMPLATES_COL_WIDTH);
            viewHolder.mLock.setMinimumWidth(TEMPLATES_COL_WIDTH);

            final String name = mTemplates.get(i);
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // On phones the thumbnail decodes at half size in each dimension, e.g. 256x256
                // becomes 128x128, a quarter of the pixels.
                if (!EnvUtils.isTablet()) {
                    opts.inSampleSize = 2;
                }
                // Each ".ati" file is opened as an archive and its "thumb.png" entry is decoded.
                Bitmap bm = ZipUtils.getBitmap(mTemplatesDir + "/" + name, "thumb.png", opts);

                // For example, with mUnlocked false, "snowman.ati" is drawn normally but any name
                // outside the fixed set gets the lock and the pale filter; with mUnlocked true
                // nothing is locked.
                boolean locked = !mUnlocked && !mUnlockedTemplates.contains(name);

                viewHolder.mImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                viewHolder.mImg.setImageBitmap(bm);
                viewHolder.mImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openTemplate(name);
                    }
                });
                viewHolder.mLock.setVisibility(locked ? View.VISIBLE : View.GONE);
                viewHolder.mImg.setColorFilter(locked ? GraphicUtils.sPaleFilter : null);

            } catch (Exception e) {
                // Any failure while binding leaves the holder showing whatever a previous bind set
                // on it, since a recycled view is not reset.
                e.printStackTrace();
            }
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getItemCount() {
            return mTemplates.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            ImageView mImg, mLock;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    private RecyclerView mGridTemplates;
    private TemplatesAdapter mTemplatesAdapter;
    /**
     * Pixel size used as both the minimum width and minimum height of each template cell and its
     * lock overlay.
     */
    private int TEMPLATES_COL_WIDTH;

    /**
     * True when the purchases interface reports the app unlocked; read by the adapter on every
     * bind.
     */
    private boolean mUnlocked;
    private SlotsFragment mSlots;
}
