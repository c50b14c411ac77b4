/*
 * Shows a dialog of numbered slots and lets the user pick, add, copy, share or delete them through
 * an OnSlotClickListener and the public methods. Each slot holds either the name of a .ati archive
 * in the init dir or nothing. The slot list lives in the inner adapter. After each load its first
 * entry is a "+" marker for the add button. The other entries are saved to default
 * SharedPreferences as a JSON array of "index:name" strings, with "-" for an empty slot. Each edit
 * saves that config and then either redraws the list or reloads it from the saved config, so the
 * two stay in step. setup must run before anything is listed, because loading does nothing while
 * the init dir is null.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.CommonDialog;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.Stuff;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.prinoto.stickman.editor2.AppStatic;

/**
 * Saved items + slots
 */
public class SlotsFragment extends DialogFragment {
    private static final String TAG = "SlotsFragment";
    /**
     * initDir holds the slot files; initRODir, if set, receives a copy of a deleted file whose item is still in use
     */
    private File mInitDir, mInitRODir;

    public static final int ACTION_DELETE = 0, ACTION_COPY = 1, ACTION_SHARE = 2, ACTION_RENAME = 3;

    /**
     * Receives slot and item clicks; every call site checks it for null, so clicks are ignored
     * until setup supplies one.
     */
    private OnSlotClickListener mCallback;
    private RecyclerView mGrid;


    /**
     * Built during field initialization, while mInitDir is still null, so the update in its
     * constructor loads nothing; slots appear only after setup or update runs with a directory
     * set.
     */
    SlotsAdapter mAdapter = new SlotsAdapter();

    /**
     * Preference key under which the slot list is stored; it is not final, so a caller may change
     * it before the first load.
     */
    public String PREF_SLOTS_CONFIG = "slots_config";

    /**
     * In read mode empty slots are disabled, filled slots show their more button, and the plus
     * button is hidden for unlocked users unless mForceAddSlot is set.
     */
    public boolean mReadMode = true;
    /**
     * Starts true and is changed only by updatePurchasesState, and only when a purchases interface
     * exists; while false, the plus button and copy send the user to the purchase screen instead
     * of adding a slot.
     */
    private boolean mUnlocked = true;
    public boolean mForceAddSlot = false;

    private static final int FREE_SLOTS_NUMBER = 4000;

    /**
     * Width of the dialog content captured on the first pre-draw; while it is 0, bound items fall
     * back to MATCH_PARENT.
     */
    int mDialogWidth = 0;

    /**
     * Positions passed to these methods are adapter positions, which count the "+" entry at 0, so
     * the first real slot is 1.
     */
    public interface OnSlotClickListener {

        /**
         * Item click: small slot item
         */
        public void onSlotClick(int pos);
        public void onSlotLongClick(int pos);
        /**
         * Item click: big custom/library object
         */
        public void onItemClick(int pos, String author, String sysName);
        public void onItemLongClick(int pos, String author, String sysName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the unlocked flag before any view holder is built, since the plus button's icon
        // and click action depend on it.
        updatePurchasesState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the list itself is added into this layout in onViewCreated.
        return LayoutInflater.from(getActivity()).inflate(R.layout.slots_save_dialog, null);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // The list is created in code and placed in the rv_container frame, filling it.
        mGrid = new RecyclerView(getActivity());
        mGrid.setAdapter(mAdapter);

        boolean tablet = EnvUtils.isTablet();
        int columnNum = 1;
        GridLayoutManager man = new GridLayoutManager(getActivity(), columnNum, LinearLayoutManager.VERTICAL, false);
        if (tablet) {
            // On tablets a span lookup is installed, but it returns 1 for every view type, the
            // same as the single column.
            man.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    switch (mAdapter.getItemViewType(position)) {
                    default:
                        return 1;
                    }
                }
            });
        }

        mGrid.setLayoutManager(man);
        ((FrameLayout)view.findViewById(R.id.rv_container)).addView(mGrid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Runs once: it records the measured width for onBindViewHolder, removes itself, and
        // returns false, which cancels this one draw pass.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mDialogWidth = view.getWidth();
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.choose_slot);
        return dialog;
    }


    /**
     * Supplies the directories, listener and mode, then reloads the adapter. initRODir may be
     * null, in which case delete keeps no copy of an in-use item.
     */
    public void setup(File initDir, @Nullable File initRODir, OnSlotClickListener callback, boolean readOnly) {
        mCallback = callback;
        mInitDir = initDir;
        mInitRODir = initRODir;
        mReadMode = readOnly;
        if (mAdapter != null)
            mAdapter.update();
    }

    public void update() {
        mAdapter.update();
    }

    /**
     * Puts a file name into a slot and saves the slots config
     */
    public void onSlotChanged(int slotNumber, String name) {
        // slotNumber is an adapter position counted with "+" at 0. The list is saved before the
        // redraw, and the scene, when present, then refreshes its custom items.
        mAdapter.mSlots.set(slotNumber, name);
        mAdapter.commitSlotsConfig();
        mAdapter.notifyDataSetChanged();
        if (Stuff.sSceneInterface != null)
            Stuff.sSceneInterface.updateCustomItems();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result, including a cancelled purchase, rechecks the unlocked state.
        updatePurchasesState();
    }

    public void updatePurchasesState() {
        if (Stuff.sPurchasesInterface != null) {
            // Only a positive answer triggers a reload of the slots.
            mUnlocked = Stuff.sPurchasesInterface.isUnlocked("");
            if (mUnlocked) {
                update();
            }
        }
    }

    public void rename(String fname) {

    }

    /**
     * Copies the archive to the external util directory and offers that copy through a send
     * chooser as application/zip; a failure in the copy or in starting the chooser shows an error
     * toast instead.
     */
    public void share(String fname) {
		try {
			File src = new File(mInitDir, fname);
			File dst = new File(AppStatic.EXTERNAL_UTIL_DIR, fname);
			UnitDrawingScene.copyItem(src, dst, true, null);
			
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(dst));
			shareIntent.setType("application/zip");
			startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
		}
    }

    public void delete(String fname) {
        File victim = new File(mInitDir, fname);
        if (!victim.exists()) {
            Log.d(TAG, "no such file: " + fname);
        } else {
            UnitMeta meta = CustomUnitIO.loadMeta(victim.getAbsolutePath());
            String sysName = fname.replace(".ati", ""); // the catalogue names custom items by file (Manifest.updateCustomPack)
            String fullItemName = "@:" + sysName;
            Log.w(TAG, "Deleting " + fullItemName);

            // An item counts as in use only when a scene interface exists and reports the
            // "@:"-prefixed name; for example, "item_5.ati" is checked as "@:item_5".
            boolean isUsed = Stuff.sSceneInterface != null && Stuff.sSceneInterface.isItemInUse(fullItemName);
            // When in use and a read-only directory is set, the file is copied there first; if
            // that copy fails the method returns and nothing is deleted.
            if (isUsed && mInitRODir != null) {
                Log.w(TAG, "Item " + fullItemName + " is in use");
                try {
                    FileUtils.copyFile(new File(mInitDir, fname), new File(mInitRODir, fname), true);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            victim.delete();
            // The slot holding this file name is cleared and the config saved through
            // onSlotChanged.
            this.onSlotChanged(mAdapter.mSlots.indexOf(fname), "");
        }
    }

    /**
     * Copies an item into the first free slot, asking for the copy's name
     */
    public void copy(final String sysName) {
        // The first empty entry wins; the "+" entry at 0 is never empty, so it is passed over.
        int availableIndex = -1;
        for (int i=0;i < mAdapter.mSlots.size(); i++) {
            String val = mAdapter.mSlots.get(i);
            if (TextUtils.isEmpty(val)) {
                availableIndex = i;
                break;
            }
        }

        // With no empty slot, an unlocked user gets a new slot appended at the end, while a locked
        // user falls through to the purchase screen.
        if (availableIndex == -1 && mUnlocked) {
            availableIndex = mAdapter.addSlot();
        }

        //ask to purchase
        if (availableIndex == -1) {
            Intent intent = new Intent();
            intent.setClassName(getActivity().getPackageName(), "checkout.app.PurchaseActivity3");
            // Request code 0; onActivityResult rechecks the unlocked state whatever comes back.
            startActivityForResult(intent, 0);
        } else {
            // The suggested name is the item's meta name, or the file name without .ati, plus
            // "_copy"; for example, a nameless "tree.ati" offers "tree_copy".
            String pureSysName = sysName.replace(".ati", "");
            File file = new File(AppStatic.CUSTOM_ITEMS_DIR, sysName);
            UnitMeta meta = CustomUnitIO.loadMeta(file.getAbsolutePath());
            String offeredName = (TextUtils.isEmpty(meta.name) ? pureSysName : meta.name) + "_copy";

            // Captured for the dialog callback, which runs only after the user confirms a name.
            final int index = availableIndex;
            CommonDialog.askForInput(offeredName, new CommonDialog.PromptDialogCallback() {
                @Override
                public void perform(String enteredName) {
                    File src = new File(mInitDir, sysName);
                    // The copy's file name comes from the current time in milliseconds; the
                    // entered name is passed to copyItem rather than used as the file name.
                    String generatedName = "item_" + System.currentTimeMillis();
                    File dst = new File(mInitDir, generatedName + ".ati");
                    try {
                        UnitDrawingScene.copyItem(src, dst, true, enteredName);
                        onSlotChanged(index, dst.getName());
                    } catch (Exception e) {
                        // A failed copy is only logged, and the chosen slot stays empty.
                        e.printStackTrace();
                    }
                }

                @Override
                public boolean hasWarning(String s) {
                    return false;
                }
            }, getActivity(), getString(R.string.copy), false);
        }
    }

    public void makeSlotsFromInitDir() {
        mAdapter.makeSlotsFromInitDir();
    }

    public void addFilledSlots(List<String> restored) {
        mAdapter.addFilledSlots(restored);
    }

    /**
     * Holds the slot list and renders each entry by its value: a file name gives a full item, an
     * empty string an empty slot button, and "+" the add button.
     */
    private class SlotsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private SlotsAdapter() {
            super();
            update();
        }

        private static final String PLUS_SUB = "+";
        private static final int TYPE_FULL = 0,
                TYPE_EMPTY = 1,
                TYPE_ADD = 2;

        private List<String> allFiles;

        /**
         * After each load, entry 0 is "+"; the other entries are .ati file names in mInitDir, or
         * "" for an empty slot.
         */
        private List<String> mSlots = new LinkedList<String>();

        /**
         * Thumbnails keyed by file name, kept for the adapter's lifetime; nothing in this class
         * removes entries.
         */
        private Map<String, Bitmap> mCachedBitmaps = new HashMap<String, Bitmap>();

        public void update() {
            // A missing or empty stored config is built from the directory and saved at once;
            // otherwise the saved layout is used. Either way "+" is then inserted at 0 and the
            // list redrawn.
            if (mInitDir != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
                String config = prefs.getString(PREF_SLOTS_CONFIG, "");
                if (TextUtils.isEmpty(config)) {
                    readSlotsFromInitDir();//synchronously
                    commitSlotsConfig();
                } else {
                    stringToSlots(config);
                }
                mSlots.add(0, PLUS_SUB);
                notifyDataSetChanged();
            }
        }


        /**
         * Find an empty slot and return its index, can be used for adding
         * @return -1 if no vacant slots was found
         */
        private int findVacantIndex() {
            // Returns an adapter position, since "+" stays in the list while searching.
            for (int i = 0; i < mSlots.size(); i++) {
                String slot = mSlots.get(i);
                if (PLUS_SUB.equals(slot))
                    continue;

                if (TextUtils.isEmpty(slot))
                    return i;
            }
            return -1;
        }

        /**
         * Rebuilds the slots from the files in the init dir and saves the config
         */
        private void makeSlotsFromInitDir() {
            // Discards the saved layout and rebuilds it from the directory listing, then saves it.
            readSlotsFromInitDir();
            mSlots.add(0, PLUS_SUB);
            commitSlotsConfig();
            notifyDataSetChanged();
        }

        /**
         * Save references to ati files within pref store
         */
        private void commitSlotsConfig() {
            // Committed synchronously, so the following reload in addSlot or addFilledSlots reads
            // the new value.
            String conf = slotsToString();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
            prefs.edit().putString(PREF_SLOTS_CONFIG, conf).commit();

            Log.i("slots", "saving config" + conf);
        }

        private String slotsToString() {
            List<String> copy = new LinkedList<>();
            for (String mSlot : mSlots) {
                // "+" is dropped when saving, so stored indexes are one less than adapter
                // positions.
                if (mSlot.equals("+"))
                    continue;
                copy.add(mSlot);
            }

            // For example, ["+", "a.ati", ""] is stored as ["0:a.ati","1:-"].
            String[] arr = new String[copy.size()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = i + ":" + (TextUtils.isEmpty(copy.get(i)) ? "-" : copy.get(i));
            }
            return Stuff.sGson.toJson(arr, String[].class);
        }

        private void readSlotsFromInitDir() {
            mSlots.clear();
            String[] files = mInitDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Only .ati files count, and names starting with "~" are left out.
                    return filename.endsWith(".ati") && !filename.startsWith("~");
                }
            });


            // At least four slots are made, and files fill the first positions in listing order:
            // two files give [f1, f2, "", ""], and six files give six filled slots.
            int initialNumber = 4;

            if (files == null || files.length == 0) {
                for (int i = 0; i < initialNumber; i++) {
                    mSlots.add("");
                }
            } else {
                initialNumber = Math.max(initialNumber, files.length);
                for (int i = 0; i < initialNumber; i++) {
                    mSlots.add("");
                }
                for (int i = 0; i < files.length; i++) {
                    mSlots.set(i, files[i]);
                }
            }
        }

        /**
         * Rebuilds the list from the saved JSON. It makes one empty slot per stored entry, and
         * then each "N:name" puts name at index N.
         */
        private void stringToSlots(String string) {
            mSlots.clear();

            Pattern pat = Pattern.compile("([0-9]+):(.+)");
            String[] array = Stuff.sGson.fromJson(string, String[].class);

            for (String s : array) {
                mSlots.add(""); //pre-fill empty slots
            }

            for (String str : array) {
                Matcher m = pat.matcher(str);
                if (m.find()) {
                    int ind = Integer.parseInt(m.group(1));
                    String name = m.group(2);
                    // "-" marks an empty slot, which stays empty.
                    if ("-".equals(name) || TextUtils.isEmpty(name)) {
                        continue;
                    }
                    // A name whose file is gone from mInitDir is logged and its slot stays empty;
                    // for example, ["0:a.ati","1:gone.ati"] gives ["a.ati", ""] when only a.ati
                    // exists.
                    if (new File(mInitDir, name).exists()) {
                    mSlots.set(ind, name);//place in proper index
                    } else {
                        Log.e("slot", "no such file: " + name);
                    }
                }
            }
        }

        /**
         * Adds an empty slot
         * @return index
         */
        private int addSlot() {
            // Appends an empty slot, saves, then reloads through update, which rereads the config
            // and reinserts "+". The returned last index is the new slot's adapter position:
            // ["+","a"] becomes ["+","a",""] and 2 is returned.
            mSlots.add("");
            commitSlotsConfig();
            mAdapter.update();
            return mSlots.size() - 1;
        }

        /**
         * Adds items from external dir to first vacant slots
         * @param files file names within the init dir
         * @return index of the last slot
         */
        public int addFilledSlots(List<String> files) {
            // Names already in a slot are skipped. Each new name takes the first empty slot, or is
            // appended when none is left, and the list is then saved and reloaded.
            for (String file : files) {
                if (!mSlots.contains(file)) {
                    int index = findVacantIndex();
                    if (index == -1) {
                        mSlots.add(file);
                    } else {
                        mSlots.set(index, file);
                    }
                }
            }
            commitSlotsConfig();
            mAdapter.update();
            // This is the last adapter position, which is not necessarily where the last file
            // went.
            return mSlots.size() - 1;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            RecyclerView.ViewHolder holder = null;
            // Margins match those set again in onBindViewHolder, where the width is also fixed.
            ViewGroup.MarginLayoutParams pars = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pars.setMargins(0, 10, 10, 0);
            LayoutInflater inf = LayoutInflater.from(getActivity());
            if (i == TYPE_FULL) {
                View lay = inf.inflate(R.layout.saved_slot_items, null);
                lay.setLayoutParams(pars);
                FullViewHolder fullHolder = new FullViewHolder(lay);
                holder = fullHolder;
                fullHolder.mLabel = (TextView) lay.findViewById(R.id.saved_label);
                fullHolder.mModified = (TextView) lay.findViewById(R.id.modified);
                fullHolder.mThumb = (ImageView) lay.findViewById(R.id.save_thumb);
                fullHolder.mMore = (ImageButton) lay.findViewById(R.id.item_more);
            } else if (i == TYPE_EMPTY) {
                Button btn = new Button(getActivity());
                if (mReadMode) {//in read mode, disable empty slots clicks
                    btn.setEnabled(false);
                    btn.setAlpha(0.4f);
                }
                btn.setBackgroundResource(R.drawable.grey_btn_color);
                btn.setTextColor(getResources().getColor(R.color.light_grey));
                btn.setLayoutParams(pars);
                EmptyViewHolder emptyHolder = new EmptyViewHolder(btn);
                holder = emptyHolder;
                emptyHolder.mBtn = btn;
            } else if (i == TYPE_ADD) {
                final Button btn = (Button) inf.inflate(R.layout.slots_plus, null);
                // The icon shows a lock when the user is not unlocked at creation time.
                Drawable dr = getResources().getDrawable(mUnlocked ? R.drawable.white_plus : R.drawable.locked_white_plus);
                btn.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Locked: logs which mode opened the purchase screen and starts it.
                        // Unlocked: adds an empty slot.
                        if (!mUnlocked) {
                            Analytics.event("purchase", "purchase_screen_opened", mReadMode ? "from_open_slots" : "from_save_slots");
                            Intent intent = new Intent();
                            intent.setClassName(getActivity().getPackageName(), "checkout.app.PurchaseActivity3");
                            startActivityForResult(intent, 0);
                        } else {
                            mAdapter.addSlot();
                        }
                    }
                });
                AddViewHolder addHolder = new AddViewHolder(btn);
                holder = addHolder;
                addHolder.mBtn = btn;
                // Hidden only for unlocked users in read mode without mForceAddSlot; a locked user
                // still sees it as the way to the purchase screen.
                if (mReadMode && mUnlocked && !mForceAddSlot)
                    btn.setVisibility(View.GONE);

            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
            // Width is the captured dialog width once known, else MATCH_PARENT.
            ViewGroup.MarginLayoutParams pars = new ViewGroup.MarginLayoutParams(mDialogWidth == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : mDialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            pars.setMargins(0, 10, 10, 0);
            viewHolder.itemView.setLayoutParams(pars);

            if (viewHolder instanceof EmptyViewHolder) {
                EmptyViewHolder h = (EmptyViewHolder)viewHolder;
                // The label is the adapter position, so with "+" at 0 the first slot reads "-- 1
                // --".
                h.mBtn.setText(String.format(Locale.getDefault(), "-- %d --", i));
                h.mBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCallback != null)
                            mCallback.onSlotClick(i);
                    }
                });
                h.mBtn.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (mCallback != null)
                            mCallback.onSlotLongClick(i);
                        return true;
                    }
                });
            } else if (viewHolder instanceof FullViewHolder) {
                FullViewHolder h = (FullViewHolder)viewHolder;
                Bitmap thumbBm = null;
                String sysName = mSlots.get(i);
                // The thumbnail comes from the cache, or else from the archive's thumb.png entry.
                if (mCachedBitmaps.containsKey(sysName))
                    thumbBm = mCachedBitmaps.get(sysName);

                final File archFile = new File(mInitDir, sysName);
                if (thumbBm == null) {
                    try {
                        thumbBm = ZipUtils.getBitmap(archFile, "thumb.png");
                        mCachedBitmaps.put(sysName, thumbBm);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On a read error a blank 90x90 bitmap is shown but not cached, so the
                        // next bind tries the archive again.
                        thumbBm = Bitmap.createBitmap(90, 90, Bitmap.Config.RGB_565);
                    }
                }
                h.mThumb.setImageBitmap(thumbBm);

                // Shows the file's modification date; it is replaced below by the author when the
                // meta names one.
                Date date = new Date(archFile.lastModified());
                String fdate = DateFormat.getDateFormat(StaticContextHolder.mCtx).format(date);
                h.mModified.setText(getString(R.string.saved_date) + " " + fdate);

                UnitMeta meta = CustomUnitIO.loadMeta(archFile.getAbsolutePath());
                String displayName;
                int color = Color.WHITE;
                // The label is the meta name or the file name without .ati. A pack other than "@"
                // turns it green and prefixes it, so pack "x" and name "tree" show "x:tree".
                if (TextUtils.isEmpty(meta.name)) {
                    displayName = sysName.replace(".ati", "");
                } else {
                    displayName = meta.name;
                }

                if (!"@".equals(meta.pack) && !TextUtils.isEmpty(meta.pack)) {
                    color = Color.GREEN;
                    displayName = meta.pack + ":" + displayName;
                }

                h.mLabel.setTextColor(color);
                h.mLabel.setText(displayName);

                if (!TextUtils.isEmpty(meta.author)) {
                    h.mModified.setText(getString(R.string.author) + ": " +  meta.author);
                }
                String finalAuthor = meta.author;

                // Clicks report the adapter position with the author and file name read at bind
                // time.
                h.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCallback != null)
                            mCallback.onItemClick(i, finalAuthor, sysName);
                    }
                });

                h.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (mCallback != null)
                            mCallback.onItemLongClick(i, finalAuthor, sysName);
                        return true;
                    }
                });

                final String finalSysName = sysName;
                // In read mode the more button opens the activity's context menu anchored on it,
                // with the file name set as the anchor's tag; otherwise the button is hidden.
                if (mReadMode) {
                    h.mMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showMoreContextMenu(h.mMore, finalSysName, i);
                        }
                    });
                } else {
                    h.mMore.setVisibility(View.GONE);
                }


            }
        }

        private void showMoreContextMenu(View anchor, String name, int pos) {
            anchor.setTag(name);
            getActivity().registerForContextMenu(anchor);
            getActivity().openContextMenu(anchor);
        }

        @Override
        public int getItemCount() {
            return mSlots.size();
        }

        @Override
        public int getItemViewType(int position) {
            String item = mSlots.get(position);
            // "" is an empty slot and "+" the add button; any other value is a file name shown as
            // a full item.
            return TextUtils.isEmpty(item) ? TYPE_EMPTY : PLUS_SUB.equals(item) ? TYPE_ADD : TYPE_FULL;
        }

        class FullViewHolder extends RecyclerView.ViewHolder {
            TextView mLabel;
            ImageView mThumb;
            TextView mModified;
            ImageButton mMore;

            public FullViewHolder(View itemView) {
                super(itemView);
            }
        }

        class EmptyViewHolder extends RecyclerView.ViewHolder {
            Button mBtn;
            public EmptyViewHolder(View itemView) {
                super(itemView);
            }
        }

        class AddViewHolder extends RecyclerView.ViewHolder {
            Button mBtn;
            public AddViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Entries that are neither empty nor "+", in slot order.
         */
        private List<String> getFilledSlots() {
            List<String> files = new LinkedList<String>();
            for (String slot : mSlots) {
                if (TextUtils.isEmpty(slot) || PLUS_SUB.equals(slot))
                    continue;
                files.add(slot);
            }
            return files;
        }
    }

    /**
     * Get slot's sysname
     */
    public String getFileNameFromSlot(int slotNumber) {
        // slotNumber is an adapter position, so the result can be "+" at 0 or "" for an empty
        // slot.
        return mAdapter.mSlots.get(slotNumber);
    }

    /**
     * Each filled slot resolved against mInitDir, in slot order; whether the files exist is not
     * checked here.
     */
    public List<File> getAllFiles() {
        List<File> files = new LinkedList<File>();
        for (String slot : mAdapter.getFilledSlots()) {
            File file = new File(mInitDir, slot);
            files.add(file);
        }
        return files;
    }

}
