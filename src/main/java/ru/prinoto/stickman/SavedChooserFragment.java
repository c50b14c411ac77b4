/*
 * Lists saved scene archives from the app's save directory as a grid of thumbnails inside a dialog
 * fragment, and opens, plays, deletes or shares them. ScenesAdapter reads the matching ".ats" file
 * names, sorts them newest first, and fetches each thumbnail through an LruCache that decodes it
 * from inside the archive. A local broadcast with ACTION_SAVED, or a call to reload(), re-reads
 * the directory. Tapping an item loads the scene on an AsyncTask and then starts the editor, or
 * the preview in best mode. Outside best mode an extra tile opens the autosaved scene, so
 * mModeBest must be set before onViewCreated runs.
 */
package ru.prinoto.stickman;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class SavedChooserFragment extends DialogFragment {

    /**
     * Action of the local broadcast this fragment listens for; sending it makes the list re-read
     * the save directory.
     */
    public final static String ACTION_SAVED = "action_saved";

    static final int OPEN = 0;
    static final int DELETE = 1;
    static final int SHARE = 2;

    /**
     * Read once, when the class loads, through StickmanApp.sInstance, so that instance must exist
     * first; these sizes set the grid column width, the autosave tile size and the stub bitmap
     * size.
     */
    private static final int THUMB_WIDTH = (int)(StickmanApp.sInstance.getResources().getDimension(R.dimen.saved_scene_thumb_width));
    private static final int THUMB_HEIGHT = (int)(StickmanApp.sInstance.getResources().getDimension(R.dimen.saved_scene_thumb_height));

    private RecyclerView mList;
    private View mAutosavedWidget;
    /**
     * Created with the fragment rather than the view, so broadcasts and reload() can update it
     * before the RecyclerView exists.
     */
    private ScenesAdapter mAdapter = new ScenesAdapter();
    private GridLayoutManager mGridLayoutManager;

    /**
     * When true, only "best_" files are listed, the autosave tile is left out, the top padding is
     * zero and tapping an item plays the scene instead of opening it.
     */
    public boolean mModeBest = false;

    public SavedChooserFragment() {

    }

    public void reload() {
        mAdapter.update();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate and unregistered in onDestroy, so updates arrive for the
        // fragment's whole life, not only while its view exists.
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).registerReceiver(mMsgReceiver,
                new IntentFilter(ACTION_SAVED));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(StickmanApp.sInstance).unregisterReceiver(mMsgReceiver);
    }

    private BroadcastReceiver mMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) {
                mAdapter.update();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.saved_chooser2, null);
        return root;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        mList = new RecyclerView(getActivity());
        ((FrameLayout)view.findViewById(R.id.rv_container)).addView(mList);
        mGridLayoutManager = new GridLayoutManager(getActivity(), 1);
        mList.setLayoutManager(mGridLayoutManager);
        mList.setAdapter(mAdapter);

        // Span count waits for the first pre-draw, when the width is known; e.g. width 1000 px and
        // THUMB_WIDTH 300 give 3 columns and (1000 - 900) / 2 = 50 px padding per side, centring
        // the grid. The listener removes itself and returns false to skip this frame, so the next
        // one draws with the new layout.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int columnNum = view.getWidth() / THUMB_WIDTH;
                mGridLayoutManager.setSpanCount(columnNum);
                int gridPadding = (view.getWidth() - (THUMB_WIDTH * columnNum)) / 2;
                // Outside best mode the top padding leaves room for the autosave tile above the
                // grid.
                mList.setPadding(gridPadding, ScrProps.scale(mModeBest ? 0 : 100), gridPadding, 0);
                mAdapter.notifyDataSetChanged();
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });

        if (!mModeBest) {
            // Uses the same item layout as the grid cells and is sized to exactly one thumbnail.
            mAutosavedWidget = LayoutInflater.from(getActivity()).inflate(R.layout.saved_scenes_new, null);
            mAutosavedWidget.setBackgroundColor(getResources().getColor(com.lansatro.newvp.R.color.bright_green));

            ((FrameLayout) view.findViewById(R.id.autosaved_container)).addView(mAutosavedWidget);

            ImageView asThumb = (ImageView) mAutosavedWidget.findViewById(R.id.save_thumb);
            TextView asText = (TextView) mAutosavedWidget.findViewById(R.id.saved_label);
            asText.setText(R.string.autosaved);
            asText.setTypeface(mAdapter.mTypeface);

            asThumb.setScaleType(ImageView.ScaleType.FIT_XY);

            mAutosavedWidget.setLayoutParams(new FrameLayout.LayoutParams(THUMB_WIDTH, THUMB_HEIGHT));

            mAutosavedWidget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the fixed name "aaa_autosaved", which the adapter's filter excludes,
                    // so this scene never also appears in the list.
                    openSceneByName("aaa_autosaved");
                }
            });
        } else {
            // The title is only set when the fragment is shown as a dialog and EnvUtils.isTablet()
            // is true.
            if (getDialog() != null && EnvUtils.isTablet()) {
                getDialog().setTitle(R.string.some_best);
            }
        }

        reload();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Checked on every start, so the tile follows whether the autosave archive currently
        // exists; INVISIBLE keeps its space in the layout.
        if (mAutosavedWidget != null) {
            boolean autosavedExists = new File(StickmanApp.getSaveArchiveName("aaa_autosaved")).exists();
            mAutosavedWidget.setVisibility(autosavedExists ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @NonNull
    static String extractArchiveName(String aName) {
        return aName.replace(".ats", "");
    }

    /**
     * The long-click handler stores an item's position as its view tag; this turns such a position
     * back into the file name, extension included.
     */
    public String getNameByPosition(int pos) {
        return mAdapter.getItem(pos);
    }

    public void openSceneByName(String name) {
        // Both entry points log an analytics event and resolve the path with getSaveArchiveName;
        // only the autoplay flag differs.
        Analytics.event("content", "load_saved", name);
        openSceneByPath(StickmanApp.getSaveArchiveName(name), false);
    }

    public void playSceneByName(String name) {
        Analytics.event("content", "load_played", name);
        openSceneByPath(StickmanApp.getSaveArchiveName(name), true);
    }

    private void openSceneByPath(final String path, final boolean autoplay) {
        /*
         * Open a scene file.
         */
        new AsyncTask<String, Void, Exception>() {

            // Built when the task is constructed on the calling thread, shown in onPreExecute and
            // dismissed in onPostExecute on both success and failure.
            ProgressDialog mPd = new ProgressDialog(getActivity());

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mPd.setMessage(getString(R.string.loading));
                mPd.show();
            }

            @Override
            protected Exception doInBackground(String... strings) {
                try {
                    // Loading and fast-forwarding the current scene to its end run off the UI
                    // thread; any exception is returned rather than thrown so onPostExecute can
                    // report it on the UI thread.
                    SceneManager.getInstance().loadFromPath(strings[0]);
                    SceneManager.getInstance().getCurrentScene().ffToEnd();
                } catch (Exception e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception e) {
                if (e == null) {
                    if (autoplay) {
                        Intent i = new Intent(getActivity(), FullPreviewOld.class);
                        i.putExtra("credits", true);
                        i.putExtra("no_ads", true);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getActivity(), MainActivity2.class);
                        getActivity().startActivity(i);
                    }
                } else {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), com.lansatro.newvp.R.string.error, Toast.LENGTH_SHORT).show();
                }
                mPd.dismiss();
            }
        }.execute(path);
    }

    public void deleteScene(String name) {
        // Expects the file name with its extension, as getNameByPosition returns it, then re-reads
        // the directory so the list shows what remains.
        new File(StickmanApp.SAVED_DIR + "/" + name).delete();
        mAdapter.update();
    }

    public void share(String name) {
        // The name arrives with ".ats", which is stripped before getSaveArchiveName builds the
        // source path; the copy goes to APP_DIR under the original file name and is attached by a
        // file URI. A failed copy is only printed and the send chooser still opens.
        String fullpath = StickmanApp.getSaveArchiveName(extractArchiveName(name));

        String temppath = StickmanApp.APP_DIR + "/" + name;

        File targ = new File(temppath);

        try {
            targ.createNewFile();
            IOUtils.copy(new FileInputStream(new File(fullpath)), new FileOutputStream(targ));
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("application/x-zip-compressed");

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Animating Touch Saved");

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "extra text");

        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + temppath));

        startActivity(Intent.createChooser(emailIntent, "Send the file"));
    }

    class ScenesAdapter extends RecyclerView.Adapter<ScenesAdapter.ViewHolder> {

        /**
         * Raw file names, extension included, in display order.
         */
        private List<String> mScenes = new LinkedList<>();
        Typeface mTypeface = Fonts.getTypeface(2);
        private Drawable mStarDrawable;
        private LruCache<String, Bitmap> mCache;

        ScenesAdapter() {

            // Bounds are set explicitly because setCompoundDrawables draws with the drawable's
            // current bounds.
            Bitmap bm = BitmapFactory.decodeResource(StickmanApp.sInstance.getResources(), R.drawable.saved_chooser_star);
            mStarDrawable = new BitmapDrawable(StickmanApp.sInstance.getResources(), bm);
            mStarDrawable.setBounds(0, 0, bm.getWidth(), bm.getHeight());

            // Holds up to 100 thumbnails, since the default sizeOf counts each entry as one. On a
            // miss, get() calls create() on the caller's thread, here onBindViewHolder.
            mCache = new LruCache<String, Bitmap>(100) {

                private Bitmap mStub;

                {
                    // Thumbnail-sized stub returned when reading fails; LruCache stores it like
                    // any result, so a broken archive is not read again until evicted.
                    mStub = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Bitmap.Config.ALPHA_8);
                }

                @Override
                protected Bitmap create(String key) {
                    // do the long-running stuff here
                    File archFile = new File(StickmanApp.getSaveArchiveName(key));
                    Bitmap b;
                    try {
                        // Prefers the larger thumbnail inside the archive and falls back to
                        // "thumb.png".
                        if (ZipUtils.hasFile(archFile.getAbsolutePath(), "thumb_big.png")) {
                            b = ZipUtils.getBitmap(archFile, "thumb_big.png");
                        } else {
                            b = ZipUtils.getBitmap(archFile, "thumb.png");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        b = mStub;
                    }

                    return b;
                }
            };
        }


        /**
         * Rebuilds mScenes from the directory and refreshes every row.
         */
        public void update() {
            mScenes.clear();

            File dir = new File(StickmanApp.SAVED_DIR);
            String[] files = dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    boolean yes = true;
                    boolean no = false;
                    // E.g. "walk.ats" passes in normal mode only, "best_jump.ats" in best mode
                    // only, while "~tmp.ats", "aaa_autosaved.ats" and files without ".ats" never
                    // pass.
                    boolean commonOk = filename.endsWith(".ats") && !filename.startsWith("~") && !filename.startsWith("aaa_autosaved");
                    // The nested ternary equals commonOk && (mModeBest ==
                    // filename.startsWith("best_")).
                    return commonOk ? mModeBest == filename.startsWith("best_") ? yes : no : no;
                }
            });
            // File.list returns null when the directory is missing or cannot be read; an empty
            // array gives an empty list.
            if (files == null) {
                files = new String[0];
            }
            Arrays.sort(files, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    // Subtracts s1's modification time from s2's, both truncated to whole seconds,
                    // so newer archives sort first and ones saved in the same second compare
                    // equal.
                    return (int) (new File(StickmanApp.getSaveArchiveName(s2)).lastModified() / 1000 - new File(StickmanApp.getSaveArchiveName(s1)).lastModified() / 1000);
                }
            });

            mScenes.addAll(Arrays.asList(files));
            notifyDataSetChanged();
        }

        @Override
        public SavedChooserFragment.ScenesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View rootlay = LayoutInflater.from(getActivity()).inflate(R.layout.saved_scenes_new, null);

            ViewHolder h = new ViewHolder(rootlay);

            h.mThumb = (ImageView) rootlay.findViewById(R.id.save_thumb);
            h.mName = (TextView) rootlay.findViewById(R.id.saved_label);

            // Labels are hidden when BuildType.isKDDI() returns true.
            if (BuildType.isKDDI()) {
                h.mName.setVisibility(View.GONE);
            }

            return h;
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

            // The name without extension is both the shown label and the cache key, which create()
            // passes to getSaveArchiveName.
            final String name = extractArchiveName(getItem(position));

            viewHolder.mName.setTypeface(mTypeface);
            viewHolder.mName.setText(name);
            // The star follows the name's prefix, not mModeBest; in best mode every row has it
            // because the filter keeps only "best_" files.
            final boolean modeBest = name.startsWith("best_");
            viewHolder.mName.setCompoundDrawables(modeBest ? mStarDrawable : null, null, null, null);
            viewHolder.mThumb.setScaleType(ImageView.ScaleType.FIT_XY);

            // A cache miss decodes the thumbnail from the archive during this call.
            Bitmap b = mCache.get(name);
            viewHolder.mThumb.setImageBitmap(b);

            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The position from this bind is stored as the tag, and the view is registered
                    // before the menu opens so the activity's context-menu callbacks receive it.
                    view.setTag(position);
                    getActivity().registerForContextMenu(view);
                    getActivity().openContextMenu(view);
                    return true;
                }
            });

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Best scenes go to the preview through playSceneByName; all others open in
                    // the editor.
                    if (modeBest) {
                        playSceneByName(name);
                    } else {
                        openSceneByName(name);
                    }
                }
            });

        }

        public String getItem(int position) {
            return mScenes.get(position);
        }

        @Override
        public int getItemCount() {
            return mScenes.size();
        }

        /**
         * Fields are filled in onCreateViewHolder rather than in the constructor.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView mName;
            ImageView mThumb;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
