/*
 * Shows every background from SceneManager.getAllBackgrounds() as a grid of thumbnails, and lets
 * the user apply one to the current scene, draw a new one, pick a photo or choose a solid colour.
 * A private HandlerThread does the slow work: message 2 reloads and sorts the list, and message 1
 * turns a chosen background into a scene-sized "usermade:" archive and announces it with a
 * "bg_changed" local broadcast. Results reach the grid through mUIHandler and the
 * "bg_thumb_loaded" broadcast, and both refresh the adapter and hide the progress bar. The worker
 * starts in the constructor and quits in onDestroy.
 */
package ru.prinoto.stickman.background;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import com.animation.animator.videocreator.R;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.BackgroundBitmapsHeap;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.utils.IntentConnections;

/**
 *
 * Здесь задается в текущей сцене фон какой угодно из ранее сделанных
 *  * создание фона - рисование, добавление из галереи
 */
public class BgChooserFragment extends DialogFragment {

    private static final String TAG = "BgChooserFragment";

    /**
     * Side of each thumbnail cell in pixels. onPreDraw also divides the view width by it to get
     * the column count.
     */
    private static int THUMB_SIZE = ScrProps.scale(90);

    /**
     * Request code for the gallery pick, value 1; onActivityResult branches on it.
     */
    public static int PICK_IMG = 1 << 0;

    /**
     * Request code for the vector editor, value 4; edit() from the context menu reuses it.
     */
    public static int DRAW_IMG = 1 << 2;

    private ProgressDialog mProgressDialog;

    private GridLayoutManager mGridLayoutManager;

    private SceneManager mSceneManager = SceneManager.getInstance();

    private final BackgroundsAdapter mAdapter = new BackgroundsAdapter();

    /**
     * Holds 3 only until the first pre-draw replaces it with width / THUMB_SIZE.
     */
    private int mColumnNum = 3;

    /**
     * Progress bar shown while the thumbnail cache is empty; every adapter refresh hides it.
     */
    private ProgressBar mEmptyView;

    /**
     * Bound to the looper of the thread that constructs the fragment. Every message, whatever its
     * what, refreshes the grid, so update() can queue the list swap and then this refresh in order
     * on the same queue.
     */
    private Handler mUIHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            mAdapter.notifyDataSetChanged();
            mEmptyView.setVisibility(View.GONE);
            return true;
        }
    });

    /**
     * Registered only between onResume and onPause, so broadcasts sent while the fragment is
     * paused do not refresh the grid.
     */
    private BroadcastReceiver mThumbLoadedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.notifyDataSetChanged();
            mEmptyView.setVisibility(View.GONE);
        }
    };

    /**
     * Field initializers run before the constructor body, so mUpdatesThread already exists here
     * even though it is declared further down.
     */
    public BgChooserFragment() {
        mUpdatesThread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bg_chooser, null);
    }
    
    // Always on the same HandlerThread
    private UpdatesThread mUpdatesThread = new UpdatesThread("updates");

    /**
     * mHandler is created on the worker once its looper is ready. Until then both async methods
     * drop the request without queuing it.
     */
    private class UpdatesThread extends HandlerThread {
        private Handler mHandler;

        UpdatesThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            // what 1 applies the background string in obj; what 2 reloads the adapter list. Both
            // run on this worker thread, in the order they were sent.
            mHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        processBg(msg.obj.toString());
                    } else if (msg.what == 2) {
                        mAdapter.update();
                    }
                }
            };
        }

        void processBgAsync(String bgString) {
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(1);
                msg.obj = bgString;
                msg.sendToTarget();
            }
        }

        void updateAdapterAsync() {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(2);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the list each time the dialog starts, so backgrounds added or deleted elsewhere
        // appear.
        mUpdatesThread.updateAdapterAsync();
    }

    /**
     * May be called from the worker thread, so the dialog is touched only on the UI thread; it
     * does nothing once the fragment is detached. Showing is skipped if a dialog is already up,
     * and hiding is skipped if none is showing.
     */
    private void postProgressDialog(final boolean on) {
        Activity host = getActivity();
        if (host == null) {
            return;
        }
        host.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (on && (mProgressDialog == null || !mProgressDialog.isShowing())) {
                    mProgressDialog = ProgressDialog.show(BgChooserFragment.this.getActivity(), null, BgChooserFragment.this.getString(com.lansatro.fingerpaint.R.string.preparing));
                } else if (!on && mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        mEmptyView = (ProgressBar) view.findViewById(com.animation.animator.videocreator.R.id.bg_chooser_progress);
        // The spinner is visible only when no thumbnail has been cached yet.
        mEmptyView.setVisibility(BackgroundUtils.sAsyncThumbsCache.size() == 0 ? View.VISIBLE :
                View.GONE);

        RecyclerView rv = new RecyclerView(getActivity());
        mGridLayoutManager = new GridLayoutManager(getActivity(), mColumnNum);
        rv.setLayoutManager(mGridLayoutManager);
        rv.setAdapter(mAdapter);

        final FrameLayout cont = (FrameLayout) view.findViewById(com.animation.animator.videocreator.R.id.rv_cont);
        cont.addView(rv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Width is known only at layout time. Example: width 1000 and THUMB_SIZE 90 give 11
        // columns and a remainder of 10, so 5 px of padding on each side centres the grid.
        // Returning false cancels this draw pass so the next one uses the new span count, and
        // removing the listener makes this run once.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                mColumnNum = view.getWidth() / THUMB_SIZE;
                int padding = (view.getWidth() % THUMB_SIZE)/2;
                cont.setPadding(padding, 0, padding, 0);
                mGridLayoutManager.setSpanCount(mColumnNum);
                mAdapter.notifyDataSetChanged();
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });

        // Only tablets keep a title; onCreateDialog strips it on phones.
        if (getDialog() != null && EnvUtils.isTablet()) {
            getDialog().setTitle(com.animation.animator.videocreator.R.string.choose_bg);
        }

        view.findViewById(com.animation.animator.videocreator.R.id.bg_draw).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = IntentConnections.drawVectorBackground();
                startActivityForResult(i, DRAW_IMG);
            }
        });

        view.findViewById(com.animation.animator.videocreator.R.id.bg_pick).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                pickFromPhotos();
            }
        });

        view.findViewById(com.animation.animator.videocreator.R.id.bg_solid).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((BgAnimatorActivity2) getActivity()).pickSolidColor();
                // Dismisses right away; the host activity handles the colour choice.
                BgChooserFragment.this.dismiss();
            }
        });

        // Keeps this instance, and so its worker thread and adapter, across configuration changes.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Phones get a dialog without a title bar, which pairs with the tablet-only title set in
        // onViewCreated.
        if (!EnvUtils.isTablet()) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // The dialog closes only through its own buttons or a background pick, not by an outside
        // tap.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void pickFromPhotos() {
        Analytics.event("bg", "make_own", "");
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        // The result comes back in onActivityResult under PICK_IMG.
        startActivityForResult(i, PICK_IMG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mThumbLoadedReceiver, new IntentFilter("bg_thumb_loaded"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mThumbLoadedReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers and editors leave everything unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == PICK_IMG) {
            // A picked photo is only added to the list; the user still has to tap it to apply it.
            String bgString = savePickedImageAsBg(data.getData());
            if (bgString != null) {
                mUpdatesThread.updateAdapterAsync();
            }

        } else if (requestCode == DRAW_IMG) {
            // The editor must return an existing file in "path" and a non-empty "name"; otherwise
            // an error toast is shown.
            boolean checkFile = new File(data.getStringExtra("path")).exists();
            String name = data.getStringExtra("name");
            if (checkFile && !TextUtils.isEmpty(name)) {
                String bgString = "usermade:" + name;
                // An edited drawing keeps its name, so its old thumbnail and decoded bitmaps are
                // dropped before the refresh and reprocessing. Otherwise the stale image would
                // still show.
                BackgroundUtils.sAsyncThumbsCache.remove(bgString); // clean cache
                BackgroundBitmapsHeap.getInstance().evictAll();
                mUIHandler.sendEmptyMessage(0);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("bg_thumb_loaded"));
                // Both requests go to the same worker queue, so the list reloads before the
                // drawing is applied to the scene.
                mUpdatesThread.updateAdapterAsync();
                mUpdatesThread.processBgAsync(bgString);
            } else {
                Toast.makeText(getActivity(), getString(com.lansatro.newvp.R.string.error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Decodes the image sized for the current scene and stores it as a JPEG archive named after
     * the current time in milliseconds. Returns the archive's background string, or null after an
     * error toast if decoding fails.
     */
    private String savePickedImageAsBg(Uri uri) {
        String s = null;
        int width = mSceneManager.getCurrentScene().mSize.w;
        int height = mSceneManager.getCurrentScene().mSize.h;
        Bitmap bm = BitmapUtils.getReasonableBitmap(uri, width, height, Bitmap.Config.ARGB_8888);
        if (bm == null) {
            Toast.makeText(getActivity(), com.lansatro.newvp.R.string.error, Toast.LENGTH_SHORT).show();
        } else {
            String generatedName = "" + System.currentTimeMillis();
            s = BackgroundUtils.wrapBitmapIntoArchive(bm, null, generatedName, false, Bitmap.CompressFormat.JPEG);
        }
        return s;
    }

    class BackgroundsAdapter extends RecyclerView.Adapter<BackgroundsAdapter.ViewHolder> {

        /**
         * Replaced only by the Runnable posted to mUIHandler in update(), so it changes on that
         * handler's thread.
         */
        private List<String> mBgs = new LinkedList<String>();

        /**
         * Runs on the worker thread. It sorts user-made backgrounds first, then embedded, then
         * pack, then any other type. For example, pack, usermade, embedded becomes usermade,
         * embedded, pack.
         */
        public void update() {
            final List<String> bgs = SceneManager.getAllBackgrounds();
            Collections.sort(bgs, new Comparator<String>() {
                @Override
                public int compare(String bg1, String bg2) {
                    return val(bg1) - val(bg2);
                }

                private int val(String bg) {
                    BackgroundData.BG_TYPE type = BackgroundData.getBgType(bg);
                    switch (type) {
                        case BG_USER_MADE:
                            return 0;
                        case BG_EMBEDDED:
                            return 1;
                        case BG_PACK:
                            return 2;
                        default:
                            return 3;
                    }
                }
            });
            // The swap is posted before the refresh message on the same queue, so
            // notifyDataSetChanged always sees the new list.
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBgs = bgs;
                }
            });
            mUIHandler.sendEmptyMessage(0);
        }

        public String getItem(int position) {
            return mBgs.get(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            final ImageView view = new ImageView(getActivity());
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);

            ViewHolder h = new ViewHolder(view);
            h.mThumb = view;
            return h;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            final String bgString = getItem(position);
            // Thumbnails come only from the async cache. A missing one leaves the cell empty until
            // a "bg_thumb_loaded" broadcast triggers another rebind.
            final Bitmap thumb = BackgroundUtils.sAsyncThumbsCache.get(bgString);
            viewHolder.mThumb.setImageBitmap(thumb);
            // Cell size follows THUMB_SIZE, but the 5 px margins are not scaled.
            ViewGroup.MarginLayoutParams pars = new ViewGroup.MarginLayoutParams(THUMB_SIZE, THUMB_SIZE);
            pars.setMargins(5, 5, 5, 5);
            viewHolder.mThumb.setLayoutParams(pars);
            // Applying the background happens on the worker thread, so the tap returns at once.
            viewHolder.mThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mUpdatesThread.processBgAsync(bgString);
                    Analytics.event("bg", "pick", bgString);
                }
            });

            // Only user-made and pack backgrounds get a long-press menu.
            if (BackgroundData.getBgType(bgString) == BackgroundData.BG_TYPE.BG_USER_MADE ||
                BackgroundData.getBgType(bgString) == BackgroundData.BG_TYPE.BG_PACK) {
                viewHolder.mThumb.setOnCreateContextMenuListener(new ContextMenuListener(bgString));
            } else {
                // recycled views must not keep the menu of a previous background
                viewHolder.mThumb.setOnCreateContextMenuListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return mBgs.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView mThumb;
            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Called on the worker thread for message 1. Each known type is converted to a scene-sized
     * "usermade:" background; any other type passes through unchanged. An empty result shows a
     * toast, and a valid one is broadcast as the new background. The progress dialog wraps the
     * whole step.
     */
    void processBg(String bgString) {
        postProgressDialog(true);
        String bgRes = bgString;

        SceneSize size = mSceneManager.getCurrentScene().mSize;
        // resize and put into usermade, it handles "usermade" name type
        switch(BackgroundData.getBgType(bgString)) {
            case BG_USER_MADE:
                bgRes = processUsermade(bgString, size.w, size.h);
                break;
            case BG_EMBEDDED:
                bgRes = processEmbeddedBg(bgString, size.w, size.h);
                break;
            case BG_PACK:
                bgRes = processPackBg(bgString, size.w, size.h);
                break;
        }
        if (TextUtils.isEmpty(bgRes)) {
            Toast.makeText(StickmanApp.sInstance, "Cannot process the background " + bgString, Toast.LENGTH_LONG).show();
        } else {
            selectedBgBroadcast(bgRes);
            LocalBroadcastManager.getInstance(StickmanApp.sInstance)
                    .sendBroadcast(new Intent("bg_thumb_loaded"));
        }
        postProgressDialog(false);
    }

    /**
     * Only vector archives, which contain bg.svg, are rasterized at scene size into a new PNG
     * archive. Example: own name "tree" at 1280x720 gives "tree_1280x720". Raster archives return
     * the input string, and any exception returns null, which processBg turns into a toast.
     */
    private static String processUsermade(String bgString, int sceneWidth, int sceneHeight) {
        String readOnlyBgString = bgString;
        try {
            String ownName = Scene.extractOwnName(bgString);
            String filePath = BackgroundData.makePathToUsermade(ownName);
            boolean isVector = ZipUtils.hasFile(filePath, "bg.svg");
            if (isVector) { // usermade vector
                String rastName = ownName + "_" + sceneWidth + "x" + sceneHeight;
                Bitmap bitmap = BitmapUtils.rasterizeSvgFromString(ZipUtils.fetchFileAsByteArray(
                        filePath, "bg.svg").toString("UTF-8"), sceneWidth, sceneHeight, Color.WHITE);
                readOnlyBgString =
                        BackgroundUtils.wrapBitmapIntoArchive(bitmap, null, rastName,
                                true, Bitmap.CompressFormat.PNG);

                // The rasterized archive may reuse an earlier name, so its cached thumbnail and
                // decoded bitmap are removed to force a reload.
                BackgroundUtils.sAsyncThumbsCache.remove(readOnlyBgString); // clean thumbs cache
                BackgroundBitmapsHeap.getInstance().remove(readOnlyBgString); // clean uncompressed bitmaps
            } // else leave as it is
        } catch (Exception e) {
            e.printStackTrace();
            readOnlyBgString = null;
        }
        return readOnlyBgString;
    }

    /**
     * Copies the pack archive into the custom folder under a scene-size-specific name, unless it
     * is already cached. Example: scene "city", own "park", 800x600 gives
     * "usermade:city_park_800x600". The "usermade:" name is returned whether or not a copy was
     * made.
     */
    private static String processPackBg(String bgString, int sceneWidth, int sceneHeight) {
        String sceneName = Scene.extractSceneName(bgString);
        String ownName = Scene.extractOwnName(bgString);
        String rastName = sceneName + "_" + ownName + "_" + sceneWidth + "x" + sceneHeight;
        String fullCachedName = "usermade:" + rastName;
        if (!BackgroundUtils.isCached(rastName)) {
            String src = BackgroundData.pathToExternalPackZip(bgString);
            BackgroundUtils.copyArchiveToCustomsDir(src, rastName, true);
        }
        return fullCachedName;
    }

    /**
     * Scene "common" is read as bg.svg from assets and rasterized; any other scene scales its
     * bg.png. The result is stored with its thumbnail under the same name pattern as pack
     * backgrounds. Cached names skip all work, a loading exception returns null, and the return
     * value of wrapBitmapIntoArchive is not checked.
     */
    public static String processEmbeddedBg(String bgString, int sceneWidth, int sceneHeight) {
        String sceneName = Scene.extractSceneName(bgString);
        String ownName = Scene.extractOwnName(bgString);
        String rastName = sceneName + "_" + ownName + "_" + sceneWidth + "x" + sceneHeight;
        String fullCachedName = "usermade:" + rastName;

        if (!BackgroundUtils.isCached(rastName)) {
            Bitmap bitmap;
            Bitmap thumb;
            try {
                boolean isVector = "common".equals(Scene.extractSceneName(bgString));
                if (isVector) {
                    bitmap = BitmapUtils.rasterizeSvgFromAssets(BackgroundData.makePathToOwn(sceneName, ownName) + "/bg.svg", sceneWidth, sceneHeight, Color.WHITE);
                } else {
                    String path = BackgroundData.makePathToOwn(sceneName, ownName) + "/bg.png";
                    bitmap = BitmapUtils.getReasonableBitmapFromAssets(path, sceneWidth, sceneHeight, Bitmap.Config.ARGB_8888);
                }
                thumb = BackgroundData.getThumb(bgString, null);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            BackgroundUtils.wrapBitmapIntoArchive(bitmap, thumb, rastName, true, Bitmap.CompressFormat.PNG);
        }
        return fullCachedName;
    }

    /**
     * Left empty, so nothing is saved and super is not called; the retained instance keeps the
     * state instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {}

    /**
     * One listener per bound cell. EDIT, DELETE, SHARE and INFO serve as both menu item ids and
     * switch labels.
     */
    private class ContextMenuListener implements View.OnCreateContextMenuListener {
        String mBgString;

        private final int EDIT = 0;

        private final int DELETE = 1;

        private final int SHARE = 2;

        private final int INFO = 3;

        ContextMenuListener(String bgString) {
            mBgString = bgString;
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            boolean usermade = BackgroundData.getBgType(mBgString) == BackgroundData.BG_TYPE.BG_USER_MADE;
            boolean fromPack = BackgroundData.getBgType(mBgString) == BackgroundData.BG_TYPE.BG_PACK;

            // Returns an empty menu for other types, matching the check in onBindViewHolder.
            if (!usermade && !fromPack) {
                return;
            }

            // could edit only usermade backgrounds without a .jpg inside, drawn in the vector editor (bg.svg)
            boolean editable = false;
            // Edit is offered only for user-made archives that hold bg.svg and no .jpg. An
            // IOException while reading the archive leaves editable false.
            if (usermade) {
                try {
                    editable = ZipUtils.findWithExtension(BackgroundData.makePathToUsermade(mBgString), ".jpg").isEmpty()
                            && ZipUtils.hasFile(BackgroundData.makePathToUsermade(mBgString), "bg.svg");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (editable) {
                contextMenu.add(0, EDIT, 0, com.animation.animator.videocreator.R.string.edit);
            }
            // User-made backgrounds get delete and share; pack backgrounds get only info.
            if (usermade) {
                contextMenu.add(0, DELETE, 0, com.animation.animator.videocreator.R.string.delete);
                contextMenu.add(0, SHARE, 0, com.animation.animator.videocreator.R.string.share);
            } else {
                contextMenu.add(0, INFO, 0, com.animation.animator.videocreator.R.string.info);
            }

            // Returning true marks the click as handled.
            MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case EDIT:
                            edit();
                            break;
                        case DELETE:
                            delete();
                            break;
                        case SHARE:
                            share();
                            break;
                        case INFO:
                            info();
                            break;

                    }

                    return true;
                }
            };

            // Every item added above gets the shared listener.
            int n = contextMenu.size();
            for (int i = 0; i < n; ++i) {
                contextMenu.getItem(i).setOnMenuItemClickListener(listener);
            }
        }

        /**
         * Shows the author from the background's metadata, or "No data" when there is none.
         */
        private void info() {
            BackgroundUtils.BgMeta meta = BackgroundUtils.getMeta(mBgString);
            StringBuilder b = new StringBuilder();
            if (meta == null) {
                b.append("No data");
            } else {
                b.append(getActivity().getString(com.animation.animator.videocreator.R.string.author)).append(" ").append(meta.author);
            }
            Toast.makeText(getActivity(), b.toString(), Toast.LENGTH_LONG).show();
        }

        private void edit() {
            Intent i = IntentConnections.editVectorBackground(Scene.extractOwnName(mBgString),
                    BackgroundData.makePathToUsermade(mBgString));
            // The editor's result comes back through the DRAW_IMG branch of onActivityResult,
            // which clears the caches and applies the edited drawing.
            startActivityForResult(i, DRAW_IMG);
        }

        private void delete() {
            File bgFile = new File(BackgroundData.makePathToUsermade(mBgString));
            // The result of delete() is ignored; the list reload that follows reflects whatever is
            // on disk.
            bgFile.delete();
            mUpdatesThread.updateAdapterAsync();
            Log.d(TAG, "Deleted " + mBgString);
        }

        /**
         * Copies the archive to the external folder as "<own name>.atb" and offers it to other
         * apps as application/zip through a file Uri. A copy failure shows an error toast.
         */
        private void share() {
            File bgFile = new File(BackgroundData.makePathToUsermade(mBgString));
            String ownName = Scene.extractOwnName(mBgString);
            File dst = new File(StickmanApp.EXTERNAL_UTIL, ownName + ".atb");
            try {
                FileUtils.copyFile(bgFile, dst, true);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(dst));
                shareIntent.setType("application/zip");
                startActivity(Intent.createChooser(shareIntent, getResources().getText(com.animation.animator.videocreator.R.string.share)));
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), com.lansatro.newvp.R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Receivers find the new background string under "bg_string", inside the bundle stored in
     * "bg_changed_bundle".
     */
    private static void selectedBgBroadcast(String bg) {
        Intent i = new Intent("bg_changed");
        Bundle xtrs = new Bundle();
        xtrs.putString("bg_string", bg);
        i.putExtra("bg_changed_bundle", xtrs);

        LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // Quitting drops any messages the worker has not yet handled.
        mUpdatesThread.quit();
        super.onDestroy();
    }
}
