/*
 * Shows a horizontal strip of background thumbnails and starts MainActivity2 with a freshly loaded
 * scene when the new-cartoon button is tapped. onViewCreated builds the RecyclerView in code,
 * attaches a BackgroundsAdapter and calls reload, which raises mAllowedToLoad so that binding
 * actually draws thumbnails. Tapping a thumbnail stores its name in the adapter's mActive and
 * rebinds every item to move the highlight. doLoad later reads mActive to pass the chosen
 * background to the new activity and to Analytics. Scene loading runs in an AsyncTask off the main
 * thread, and the intent is built and started in onPostExecute on the main thread.
 */
package ru.prinoto.stickman.widgets;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import com.animation.animator.videocreator.R;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.DevTools;
import com.lansatro.commons.utils.ScrProps;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.background.BackgroundUtils;
import ru.prinoto.stickman.units.Manifest;

public class HexFragment2 extends DialogFragment {

    /**
     * Read once, when the class loads, from the application instance's resources, so
     * StickmanApp.sInstance must already be set by then; it gives both the thumbnail bitmap size
     * and the item view size.
     */
    private static int THUMB_SIZE = (int) StickmanApp.sInstance.getResources().getDimension(R.dimen.hex_thumb_size);


    private RecyclerView mBgsList;
    private RecyclerView mPacksList;
    private BackgroundsAdapter mBgsAdapter;
    private PacksAdapter mPacksAdapter;

    private LinearLayoutManager mLayoutManager;
    private GridLayoutManager mGridLayoutManager;

    /**
     * Gate checked by BackgroundsAdapter.onBindViewHolder: while false, a bind leaves the view
     * with no bitmap, size, listener or highlight.
     */
    public boolean mAllowedToLoad = false;

    /**
     * Sets the flag before notifying, so the rebind that follows draws thumbnails; before
     * onViewCreated the adapter is null and only the flag changes, and onViewCreated's own call to
     * reload draws them.
     */
    public void reload() {
        mAllowedToLoad = true;
        if (mBgsAdapter != null) {
            mBgsAdapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the XML root's layout params are not resolved against a
        // container.
        return inflater.inflate(com.animation.animator.videocreator.R.layout.hex_fragment2, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The list is created in code and added into the fragment_cont FrameLayout with
        // wrap-content size.
        mBgsList = new RecyclerView(getActivity());
        LinearLayout.LayoutParams pars1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((FrameLayout)view.findViewById(com.animation.animator.videocreator.R.id.fragment_cont)).addView(mBgsList, pars1);

        // Horizontal with reverseLayout true, so items are laid out from the end; position 0, the
        // blank entry, sits at the right edge in a left-to-right layout.
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, true);
        mGridLayoutManager = new GridLayoutManager(getActivity(), 3);
        mBgsList.setLayoutManager(mLayoutManager);
        mBgsAdapter = new BackgroundsAdapter();
        mBgsList.setAdapter(mBgsAdapter);
        // Lets RecyclerView skip re-measuring itself when the adapter's contents change, as they
        // do on every thumbnail tap.
        mBgsList.setHasFixedSize(true);

        Button newCartoon = (Button) view.findViewById(com.animation.animator.videocreator.R.id.landing_new_cartoon);
        newCartoon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false loads an empty scene and shows no progress dialog.
                doLoad(false);
            }
        });

        reload();
    }

    /**
     * firstLaunch picks the intro tutorial or an empty scene and decides whether a progress dialog
     * is shown. Whenever the activity is still attached, the intent is started, even if loading
     * failed.
     */
    public void doLoad(final boolean firstLaunch) {

        new AsyncTask<Void, Void, Exception>() {

            // Stays null when firstLaunch is false or dialog creation threw, which the null check
            // in onPostExecute relies on.
            ProgressDialog mPd;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (firstLaunch)  {
                    // Any Throwable from creating or showing the dialog is swallowed, so the load
                    // still proceeds without one.
                    try {
                        mPd = new ProgressDialog(getActivity());
                        mPd.setMessage(getString(com.animation.animator.videocreator.R.string.loading));
                        mPd.show();
                    } catch (Throwable e) {}
                }
            }

            @Override
            protected Exception doInBackground(Void... params) {
                // Runs on a worker thread; the exception is returned instead of thrown so
                // onPostExecute, on the main thread, can report it.
                try {
                    if (firstLaunch) {
                        SceneManager.getInstance().loadIntroTutorial();
                    } else {
                        SceneManager.getInstance().loadEmptyScene();
                    }
                } catch (Exception ex) {
                    return  ex;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception exception) {

                // The fragment may have detached during loading; without an activity no intent can
                // be built or started.
                if (getActivity() == null) {
                    return;
                }

                Intent intent = new Intent(getActivity(), MainActivity2.class);

                // On success the background goes in only when one is chosen, e.g. picking "lava"
                // gives load_bg "common:lava". On failure the intent gets no extras, but the
                // activity is still started after the stack trace is sent.
                if (exception == null) {
                    if (!TextUtils.isEmpty(mBgsAdapter.mActive)) {
                        intent.putExtra("load_bg", "common:" + mBgsAdapter.mActive);
                    }
                    intent.putExtra("first_launch", firstLaunch);
                } else {
                    DevTools.sendStacktrace(getActivity(), exception);
                }
                getActivity().startActivity(intent);
                if (mPd != null) {
                    mPd.dismiss();
                }
                // Logs "<blank>" when no background is selected, otherwise the background name.
                Analytics.event("content2", "initial_bg", TextUtils.isEmpty(mBgsAdapter.mActive) ? "<blank>" : mBgsAdapter.mActive);
            }
        }.execute();
    }

    /**
     * Takes a snapshot of SceneManager.getAvailablePacks when constructed; each item shows the
     * pack's translated name from Manifest and its scene thumbnail.
     */
    class PacksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<String> mPacks = new LinkedList<>();

        PacksAdapter() {
            mPacks.addAll(SceneManager.getAvailablePacks());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(getActivity()).inflate(com.animation.animator.videocreator.R.layout.pack_chooser_elem, null);
            PackPosterHolder holder = new PackPosterHolder(view);
            holder.mThumb = (ImageView) view.findViewById(com.animation.animator.videocreator.R.id.pack_chooser_elem_thumb);
            holder.mText = (TextView) view.findViewById(com.animation.animator.videocreator.R.id.pack_chooser_elem_text);

            ViewGroup.MarginLayoutParams pars = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Side and bottom margins of ScrProps.scale(5), no top margin.
            pars.setMargins(ScrProps.scale(5), 0, ScrProps.scale(5), ScrProps.scale(5));
            holder.itemView.setLayoutParams(pars);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
            final String packName = mPacks.get(pos);
            PackPosterHolder holder = (PackPosterHolder) viewHolder;

            // The pack is dereferenced without a null check, so each listed pack name must be
            // known to Manifest.
            Manifest.Pack pack = Manifest.getInstance().getPack(packName);
            holder.mText.setText(pack.getTranslatedName());

            Bitmap bm = SceneManager.getInstance().getSceneThumb(packName, false);
            holder.mThumb.setImageBitmap(bm);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        @Override
        public int getItemCount() {
            return mPacks.size();
        }

        private class PackPosterHolder extends RecyclerView.ViewHolder {

            TextView mText;
            ImageView mThumb;

            public PackPosterHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Holds a fixed list of background names; mActive starts as the empty string, which equals the
     * first entry, so the blank tile starts highlighted.
     */
    class BackgroundsAdapter extends RecyclerView.Adapter<BackgroundsAdapter.ViewHolder> {

        private List<String> mBgs = new LinkedList<>();
        private String mActive = "";

        BackgroundsAdapter() {
            // An empty entry is drawn as a plain white tile, and choosing it sends no load_bg
            // extra.
            mBgs.add("");
            mBgs.add("bigtree");
            mBgs.add("field");
            mBgs.add("green");
            mBgs.add("green2");
            mBgs.add("lava");
            mBgs.add("moonlight");
            mBgs.add("nightcity");
            mBgs.add("office");
            mBgs.add("snowfield");
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The ImageView itself is the item view, so no layout is inflated.
            ImageView view = new ImageView(getActivity());
            ViewHolder holder = new ViewHolder(view);
            holder.mThumb = view;
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int pos) {

            if (mAllowedToLoad) {

                final String bgString = getItem(pos);

                Bitmap thumb;
                if (!TextUtils.isEmpty(bgString)) {
                    // The cache key is the name with a leading colon, e.g. "bigtree" is looked up
                    // as ":bigtree".
                    thumb = BackgroundUtils.sThumbsCache.get(":"+bgString);
                } else {
                    // A new white RGB_565 square of THUMB_SIZE is created on each bind of the
                    // blank entry.
                    thumb = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.RGB_565);
                    thumb.eraseColor(Color.WHITE);
                }
                viewHolder.mThumb.setImageBitmap(thumb);

                ViewGroup.MarginLayoutParams pars = new ViewGroup.MarginLayoutParams(THUMB_SIZE, THUMB_SIZE);
                viewHolder.mThumb.setLayoutParams(pars);

                // bgString is captured per bind; the tap stores it and rebinds all items so the
                // old highlight is cleared and the new one drawn.
                viewHolder.mThumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mActive = bgString;
                        notifyDataSetChanged();
                    }
                });

                // active
                boolean active = TextUtils.equals(bgString, mActive);
                // The active tile gets padding so its cyan background shows as a frame around the
                // image. Views are recycled, so both branches must set padding and color to clear
                // a stale highlight.
                int paddAmount = active ? ScrProps.scale(5) : 0;
                viewHolder.mThumb.setPadding(paddAmount, paddAmount, paddAmount, paddAmount);

                viewHolder.mThumb.setBackgroundColor(active ? Color.parseColor("#00ffff") : Color.TRANSPARENT);
            }
        }

        public String getItem(int pos) { return mBgs.get(pos); }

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
}
