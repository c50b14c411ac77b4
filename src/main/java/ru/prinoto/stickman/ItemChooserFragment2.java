/*
 * Lets the user pick content packs and then items from them to insert into the current animation
 * scene. One RecyclerView is switched between two adapters: PacksAdapter lists the available
 * packs, and ItemsAdapter lists the items, directories and action rows of the packs held in
 * Manifest's shared current config. Tapping a pack writes it into that config and rebuilds the
 * item list. Tapping an item places it on the scene's active frames at the point given to init,
 * writes undo and notifies the host activity's view. Local broadcasts refresh the pack list and
 * clear cached bitmaps, and a search dialog feeds typed text through a delayed Handler message
 * into the item list.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import com.animation.animator.videocreator.R;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.CountryPolicy;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.ScrProps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import roboguice.fragment.RoboFragment;

import ru.prinoto.stickman.firebase.FirebaseDlActivity;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.IntentConnections;

/**
 * The instance is retained through setRetainInstance, so both adapters and their lists outlive
 * activity recreation while the views are rebuilt in onViewCreated.
 */
public class ItemChooserFragment2 extends RoboFragment {

    /**
     * Built in code in onViewCreated. Both adapters are swapped into this one list, and
     * onBackPressed compares its current adapter to tell which screen is showing.
     */
    private RecyclerView mList;
    /**
     * Shared singleton that supplies the current scene, item thumbnails, pack thumbnails and the
     * bitmap cache.
     */
    private SceneManager mSceneManager = SceneManager.getInstance();
    private ItemsAdapter mItemsAdapter = new ItemsAdapter();
    private PacksAdapter mPacksAdapter = new PacksAdapter();
    /**
     * Scene point where added items are placed. It stays at the origin until init supplies a
     * point.
     */
    private UPoint mInsertPoint = new UPoint(0, 0);
    /**
     * A pack row with this name gets the download label and image, and tapping it opens the pack
     * downloader instead of a pack.
     */
    private static final String PACK_DOWNLOAD_SUBST = "~download";
    /**
     * Hint shown over the list when the user-defined pack is empty. Every list builder except
     * setUserDefined and setSearchResult hides it.
     */
    private TextView mOverlay;
    /**
     * Read once in onCreate. When it is null, onCreate and setAll finish the host activity.
     */
    private Scene mCurrentScene;

    /**
     * Filled in place by Manifest.search and copied into the item rows by setSearchResult. The
     * same list is reused for every search.
     */
    private List<Manifest.Item> mSearchResult = new LinkedList<Manifest.Item>();

    /**
     * Clears the SceneManager bitmap cache whenever a "manifest.reloaded" local broadcast arrives.
     */
    private BroadcastReceiver mManifestUpdateListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mSceneManager.clearBitmapsCache();
        }
    };
    
    /**
     * Reloads the pack list when the unpacking-ready broadcast arrives, so newly unpacked packs
     * appear.
     */
    private BroadcastReceiver mPacksUpdateListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mPacksAdapter.update();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrentScene = mSceneManager.getCurrentScene();
        // Without a current scene there is nothing to insert into, so the host activity is closed.
        // Receiver registration below still runs.
        if (mCurrentScene == null) {
            getActivity().finish();
        }
        setRetainInstance(true);
        // Both receivers are registered on the application-wide LocalBroadcastManager here and
        // removed in onDestroy, so they follow the retained fragment instance rather than its
        // view.
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).registerReceiver(mManifestUpdateListener,
                new IntentFilter("manifest.reloaded"));
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).registerReceiver(mPacksUpdateListener,
                new IntentFilter("UnpackService.action_unpacking_ready"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).unregisterReceiver(mManifestUpdateListener);
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).unregisterReceiver(mPacksUpdateListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The list itself is added to the container in onViewCreated.
        return inflater.inflate(R.layout.item_chooser, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The list is created in code and fills the items container. The adapter is attached later
        // by showPacksList or showItemsList.
        mList = new RecyclerView(getActivity());
        FrameLayout container = (FrameLayout) view.findViewById(com.animation.animator.videocreator.R.id.item_chooser_cont_items);
        container.addView(mList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mOverlay = (TextView) view.findViewById(com.animation.animator.videocreator.R.id.item_chooser_overlay);
        // The hint string carries HTML markup, which Html.fromHtml renders as styled text.
        mOverlay.setText(Html.fromHtml(getString(com.animation.animator.videocreator.R.string.custom_pack_hint)));
    }

    /**
     * Shows the pack screen by attaching PacksAdapter in a one-column grid and hiding the overlay.
     * It is reached from onStart when the config is empty, from back navigation, from a navigate
     * row, and from the config dialog when no pack is left checked.
     */
    public void showPacksList() {
        final FragmentActivity activity = getActivity();
        GridLayoutManager lm;
        if (EnvUtils.isTablet()) {
        }
        lm = new GridLayoutManager(activity, 1);
        mList.setLayoutManager(lm);
        mList.setAdapter(mPacksAdapter);
        // Forces a rebind because the adapter's data may have changed while the item list was
        // showing.
        mPacksAdapter.notifyDataSetChanged();
        mOverlay.setVisibility(View.GONE);
    }

    /**
     * Shows the item screen by attaching ItemsAdapter, rebuilding its rows from the current config
     * and hiding the overlay.
     */
    public void showItemsList() {
        GridLayoutManager glm;
        if (EnvUtils.isTablet()) {
        }
        glm = new GridLayoutManager(getActivity(), 1);
        mList.setLayoutManager(glm);
        mList.setAdapter(mItemsAdapter);
        // onConfigChanged calls setAll, so every switch to this screen starts from the full list
        // of the configured packs.
        mItemsAdapter.onConfigChanged();
        mOverlay.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // An empty config means no pack has been chosen yet, so the pack screen is shown;
        // otherwise the item list for the configured packs is shown.
        if ( Manifest.getInstance().mCurrentConfig.isEmpty() ) {
            showPacksList();
        } else {
            showItemsList();
            mItemsAdapter.setAll();
        }
    }

    /**
     * Stores the point used by every later addItemOnScene and rebuilds the item list. setAll
     * touches mOverlay, so this must run after onViewCreated.
     */
    public void init(UPoint insertPoint) {
        mInsertPoint = insertPoint;
        mItemsAdapter.setAll();
    }

    /**
     * An item is available when it has a full name. Available items are instantiated on every
     * active frame at mInsertPoint, then undo is written, the event is logged, rows are rebound
     * and the host view is redrawn and told a unit was added. Unavailable items open the purchase
     * screen instead.
     */
    private void addItemOnScene(Manifest.Item item) {
        if (mItemsAdapter.isAvailable(item)) {
            Unit added = mCurrentScene.instantiateItemOnFrames(item, mInsertPoint, mCurrentScene.getActiveFrames());
            // Undo is written only once the new unit is on the frames.
            mCurrentScene.writeUndo();

            Analytics.event("chars", "added", item.mSystemName);
            mItemsAdapter.notifyDataSetChanged();

            // The cast requires the host to be MainActivity2; any other host throws
            // ClassCastException here.
            final MainActivity2 host = (MainActivity2)getActivity();
            host.mStickmanView.invalidate();
            host.mStickmanView.onItemPresenceChanged(added, true);
        } else {
            Analytics.event("purchase", "purchase_screen_opened", "from_items");
            startActivity(IntentConnections.purchase());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity result rebinds the rows, so availability colours are read again.
        mItemsAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a multi-choice dialog of pack names, excluding "@", "common" and, under the country
     * policy, the community pack. fullList holds system names and humanList holds translated names
     * at the same indices. checked marks the packs already in the config. OK rebuilds the config
     * from the checked positions.
     */
    private void showConfigDialog() {
        Set<String> packs = new HashSet<String>();
        // Copied into a HashSet so removals leave the manifest's names untouched and duplicates
        // collapse. The dialog order is the set's iteration order.
        packs.addAll(Manifest.getInstance().getPacksNames());
        packs.remove("@");
        packs.remove("common");
        if (CountryPolicy.hideCommunityPack()) {
            packs.remove("vk.gr1");
        }

        // An index in this list is what maps a dialog position back to a pack system name in the
        // OK handler.
        final ArrayList<CharSequence> fullList = new ArrayList<CharSequence>();
        for (String s : packs) {
            fullList.add(s);
        }
        CharSequence[] humanList = new CharSequence[fullList.size()];

        for (int j = 0 ; j < fullList.toArray().length ; j++) {
            CharSequence ch = fullList.get(j);
            // The result is used without a null check, so every listed name must resolve to a
            // pack.
            Manifest.Pack pack = Manifest.getInstance().getPack(ch.toString());
            humanList[j] = pack.getTranslatedName();
        }
        final boolean[] checked = new boolean[fullList.size()];

        final Manifest.Config config = Manifest.getInstance().mCurrentConfig;
        // Config names missing from the list, such as the removed ones, give indexOf -1 and are
        // skipped.
        for (String s : config) {
            int indx = fullList.indexOf(s);
            if (indx == -1) continue;
            checked[indx] = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(com.animation.animator.videocreator.R.string.choose_pack).setMultiChoiceItems(humanList, checked,
                new DialogInterface.OnMultiChoiceClickListener(){
                    // Nothing to do per click. The dialog's list view keeps the checked state,
                    // which is read when OK is pressed.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {

                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Keys are list positions and values are whether each is checked.
                        // Unchecked positions can appear with false, hence the valueAt test.
                        SparseBooleanArray checkedItems = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
                        config.clear(true);
                        // The ad flag is reset, so after editing through this dialog setAll no
                        // longer adds the author ad row.
                        config.mShowVkAd = false;
                        for( int i = 0; i < checkedItems.size(); i++) {
                            if( checkedItems.valueAt(i)) {
                                int key = checkedItems.keyAt(i);
                                config.add(fullList.get(key).toString());
                            }
                        }
                        // Unchecking every pack returns to the pack screen; otherwise the item
                        // list is rebuilt for the new selection.
                        if (config.isEmpty()) {
                            showPacksList();
                        } else {
                            mItemsAdapter.onConfigChanged();
                        }
                    }
                })

                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create().show();
    }

    /**
     * Returns true when the press was consumed. On the pack screen it returns false so the host
     * can handle it.
     */
    public boolean onBackPressed() {
        // return true if handled
        boolean handled = false;
        if (mList.getAdapter() == mPacksAdapter) {
            handled = false;
        } else {
            // On the item screen, indexOf relies on Manifest.Navigate.equals to find a navigate
            // row. When none is found, as in search results, or when the row found leads back to
            // packs, the pack screen is shown; otherwise the full item list is restored.
            int navInd = mItemsAdapter.mGoods.indexOf(new Manifest.Navigate(true));
            if (navInd == -1 || ((Manifest.Navigate)mItemsAdapter.mGoods.get(navInd)).mBackToPacks) {
                showPacksList();
            } else {
                mItemsAdapter.setAll();
            }
            handled = true;
        }

        return handled;
    }
    
    private void launchPackDownloader() {
        // Opens the pack download screen.
        Intent intent = new Intent(getActivity(), FirebaseDlActivity.class);
        startActivity(intent);
    }

    /**
     * Backs the item screen. mGoods holds mixed rows: items, directories and action rows such as
     * navigate, editor, config, search and ads. Each builder clears and refills mGoods, drops
     * hidden and read-only custom items, usually sorts, then notifies. mAll records whether the
     * full list is showing.
     */
    class ItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Applied to the labels of most row types as they are created.
         */
        private Typeface mMediumTF = Fonts.getTypeface(2);
        /**
         * A LinkedList, so each getItem(position) during binding walks the list from one end.
         */
        private LinkedList<Manifest.IItem> mGoods = new LinkedList<Manifest.IItem>();
        /**
         * True only after setAll. toggleRewardOption rebuilds the list only in that state.
         */
        boolean mAll = false;
        /**
         * Set to true by setSearchResult and back to false by setAll and setDir.
         */
        boolean mIsSearch = false;
        boolean mRewardOption = false;

        public void onConfigChanged() {
            setAll();
        }

        /**
         * Builds the full list for the current config: a back-to-packs navigate row, then action
         * rows unless the config is the user-defined pack, then the contents of each pack. The
         * rows are then filtered and sorted, so the shown order comes from the rows' own ordering,
         * not the order they were added.
         */
        private void setAll() {

            if (mCurrentScene == null) {
                getActivity().finish();
                return;
            }

            mGoods.clear();
            mOverlay.setVisibility(View.GONE);
            Set<String> config = new HashSet<String>();
            // Copied into a plain set to match what getPacks takes.
            config.addAll(Manifest.getInstance().mCurrentConfig);
            Manifest.Pack[] packs = Manifest.getInstance().getPacks(config);

            mGoods.add(new Manifest.Navigate(true));

            // Read before the user-defined flag is cleared at the end of this method, so a
            // user-defined config builds without action rows.
            if (!Manifest.getInstance().mCurrentConfig.isUserDefinedPack()) {
                mGoods.add(new Manifest.EditorAdItem());
                if (Manifest.getInstance().mCurrentConfig.mShowVkAd) {
                    mGoods.add(new Manifest.AuthorAdItem());
                }
                if (!BuildType.isKDDI()) {
                    mGoods.add(new Manifest.ConfigItem());
                }
                mGoods.add(new Manifest.SearchItem());
            }

            // Each pack is iterated as a collection of rows. Null entries, for names with no pack,
            // are skipped.
            for (Manifest.Pack pack : packs) { if (pack != null) {mGoods.addAll(pack);} };
            Manifest.removeHiddenItems(mGoods);
            Manifest.removeReadOnlyCustomItems(mGoods);
            Collections.sort(mGoods);

            mAll = true;
            mIsSearch = false;
            // Cleared so that removing an item from the custom pack no longer rebuilds the
            // user-defined list while this one shows.
            Manifest.getInstance().mCurrentConfig.mUserDefinedPack = false;
            notifyDataSetChanged();
        }

        /**
         * Shows the current search results plus editor and search rows. There is no navigate row,
         * so onBackPressed finds none and goes straight to the pack screen.
         */
        private void setSearchResult() {
            mGoods.clear();
            mGoods.addAll(mSearchResult);
            mGoods.add(new Manifest.EditorAdItem());
            mGoods.add(new Manifest.SearchItem());

            Manifest.removeHiddenItems(mGoods);
            Manifest.removeReadOnlyCustomItems(mGoods);
            Collections.sort(mGoods);

            mAll = false;
            mIsSearch = true;
            notifyDataSetChanged();
        }

        /**
         * Shows the user's own pack behind a back-to-packs navigate row. An empty pack shows the
         * hint overlay instead. Unlike the other builders, the rows are not sorted.
         */
        private void setUserDefined() {
            mGoods.clear();
            mGoods.add(new Manifest.Navigate(true));
            // The flag lets a later "remove from custom pack" rebuild this list, and it makes
            // setAll skip the action rows.
            Manifest.getInstance().mCurrentConfig.mUserDefinedPack = true;

            Set<Manifest.Item> items = Manifest.getInstance().getUserDefinedPack();
            if (items.isEmpty()) {
                showOverlay();
            } else {
                mGoods.addAll(items);
            }

            mAll = false;

            Manifest.removeHiddenItems(mGoods);
            Manifest.removeReadOnlyCustomItems(mGoods);

            notifyDataSetChanged();
        }

        private void showOverlay() {
            mOverlay.setVisibility(View.VISIBLE);
        }

        /**
         * Opens a directory found by name among the rows currently shown. When no such directory
         * is there, nothing changes. The navigate row added here is the kind that leads back to
         * the full list.
         */
        private void setDir(String dirName) {
            Manifest.Dir dir = findDirIn(mGoods, dirName);
            if (dir != null) {
                mGoods.clear();
                mGoods.add(new Manifest.Navigate(false));
                mGoods.addAll(dir.mItems);
                Manifest.removeHiddenItems(mGoods);
                Manifest.removeReadOnlyCustomItems(mGoods);
                Collections.sort(mGoods);
                mAll = false;
                mIsSearch = false;
                notifyDataSetChanged();
            }
        }

        /**
         * Returns the first directory row whose name equals name, or null if none matches.
         */
        private Manifest.Dir findDirIn(LinkedList<Manifest.IItem> list, String name) {
            Manifest.Dir dir = null;
            for (Manifest.IItem item : list) {
                if (item instanceof Manifest.Dir && ((Manifest.Dir)item).mDirName.equals(name)) {
                    dir = (Manifest.Dir) item;
                    break;
                }
            }
            return dir;
        }

        /**
         * Stores the option and rebuilds only when the full list is showing.
         */
        public void toggleRewardOption(boolean on) {
            mRewardOption = on;
            if (mAll) {
                setAll();
            }
        }

        /**
         * One listener serves every row. It reads the row's position from the view tag and
         * dispatches on the runtime type of the row.
         */
        private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The tag is the position stored by onBindViewHolder.
                int position = (Integer)view.getTag();

                Manifest.IItem item = (Manifest.IItem)getItem(position);
                if (item instanceof Manifest.Item) {
                    addItemOnScene((Manifest.Item)item);
                } else if (item instanceof Manifest.Dir) {
                    setDir(((Manifest.Dir)item).mDirName);
                } else if (item instanceof Manifest.EditorAdItem) {
                    Intent intent = IntentConnections.itemsEditor(null);
                    getActivity().startActivity(intent);
                } else if (item instanceof Manifest.ConfigItem) {
                    showConfigDialog();
                } else if (item instanceof Manifest.Navigate) {
                    if (((Manifest.Navigate)item).mBackToPacks) {
                        showPacksList();
                    } else {
                        // A navigate row that does not lead to packs returns from a directory to
                        // the full list.
                        mItemsAdapter.setAll();
                    }
                } else if (item instanceof Manifest.SearchItem) {
                    search();
                } else if (item instanceof Manifest.AuthorAdItem) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens the author's page in an external viewer.
                    intent.setData(Uri.parse("https://community.example/studio_page"));
                    startActivity(intent);
                } else if (item instanceof Manifest.RewardAdItem) {
                    // Turns the reward option off, which rebuilds the list if the full list is
                    // showing.
                    mItemsAdapter.toggleRewardOption(false);
                }
            }
        };

        ItemsAdapter() {
        }

        public Object getItem(int position) {
            // Throws if position is outside mGoods.
            return mGoods.get(position);
        }

        /**
         * Availability depends only on whether the item has a full name. This decides the pink
         * locked look and whether a tap inserts the item or opens purchase.
         */
        public boolean isAvailable(Manifest.Item item) {
            return item.getFullName() != null;
        }

        /**
         * These numbers must match the ones in onCreateViewHolder and onBindViewHolder. Any row
         * that is none of the listed kinds, including Manifest.Item, maps to ITEM (0), which
         * binding casts to Manifest.Item.
         */
        @Override
        public int getItemViewType(int position) {
            final int ITEM = 0;
            final int DIR = 1;
            final int EDITOR = 2;
            final int CONFIG = 3;
            final int NAVIGATE_MORE = 4;
            final int AD = 5;
            final int SEARCH = 6;
            final int REWARD = 7;

            Object item = getItem(position);
            if (item instanceof Manifest.Dir) {
                return DIR;
            } else if (item instanceof Manifest.EditorAdItem) {
                return EDITOR;
            } else if (item instanceof Manifest.ConfigItem) {
                return CONFIG;
            } else if (item instanceof Manifest.Navigate) {
                return NAVIGATE_MORE;
            } else if (item instanceof Manifest.AuthorAdItem) {
                return AD;
            } else if (item instanceof Manifest.SearchItem) {
                return SEARCH;
            } else if (item instanceof Manifest.RewardAdItem) {
                return REWARD;
            }
            return ITEM;
        }

        /**
         * Inflates one layout per view type. The ad row reuses NavigateHolder and the reward row
         * reuses SearchHolder, since those holders keep no fields. Only item and directory holders
         * keep view references for binding.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int type) {
            final LayoutInflater inflater = LayoutInflater.from(ItemChooserFragment2.this.getActivity());
            final int DIR = 1;
            final int EDITOR = 2;
            final int CONFIG = 3;
            final int NAVIGATE_MORE = 4;
            final int AD = 5;
            final int SEARCH = 6;
            final int REWARD = 7;

            RecyclerView.ViewHolder holder;
            if (type == DIR) {
                View v = inflater.inflate(R.layout.item_chooser_dir, null);
                DirHolder dh = new DirHolder(v);
                dh.mText = (TextView)dh.itemView.findViewById(com.animation.animator.videocreator.R.id.item_name);
                dh.mText.setTypeface(mMediumTF);
                holder = dh;
            } else if (type == EDITOR) {
                View v = inflater.inflate(R.layout.item_chooser_editor_ad, null);
                holder = new EditorAdHolder(v);
                ((TextView)holder.itemView.findViewById(com.animation.animator.videocreator.R.id.ad_items)).setTypeface(mMediumTF);
            } else if (type == CONFIG) {
                View v = inflater.inflate(R.layout.item_chooser_config, null);
                holder = new ConfigHolder(v);
                ((TextView)holder.itemView.findViewById(com.animation.animator.videocreator.R.id.text1)).setTypeface(mMediumTF);
            } else if (type == NAVIGATE_MORE) {
                View v = inflater.inflate(R.layout.item_chooser_navigate, null);
                holder = new NavigateHolder(v);
                ((TextView)holder.itemView.findViewById(com.animation.animator.videocreator.R.id.navigate_up)).setTypeface(mMediumTF);
            } else if (type == AD) {
                View v = inflater.inflate(R.layout.item_chooser_author_ad, null);
                holder = new NavigateHolder(v);
                ((TextView)holder.itemView.findViewById(com.animation.animator.videocreator.R.id.text1)).setTypeface(mMediumTF);
            } else if (type == SEARCH) {
                View v = inflater.inflate(R.layout.item_chooser_search, null);
                holder = new SearchHolder(v);
                ((TextView)holder.itemView.findViewById(com.animation.animator.videocreator.R.id.text1)).setTypeface(mMediumTF);
            } else if (type == REWARD) {
                View v = inflater.inflate(R.layout.item_chooser_reward, null);
                holder = new SearchHolder(v);
            } else {
                View v = inflater.inflate(R.layout.item_chooser_item, null);
                ItemHolder ih = new ItemHolder(v);
                ih.mText = (TextView)ih.itemView.findViewById(com.animation.animator.videocreator.R.id.item_name);
                ih.mText.setTypeface(mMediumTF);
                ih.mAuthor = (TextView)ih.itemView.findViewById(com.animation.animator.videocreator.R.id.item_author);
                ih.mAuthor.setTypeface(mMediumTF);
                ih.mThumb = (ImageView)ih.itemView.findViewById(com.animation.animator.videocreator.R.id.item_thumb);
                ih.mBlock = (ImageView)ih.itemView.findViewById(com.animation.animator.videocreator.R.id.item_thumb_block);
                ih.mMultiframed = (ImageView)ih.itemView.findViewById(com.animation.animator.videocreator.R.id.item_multiframed_badge);
                holder = ih;
            }

            // Rows are inflated without a parent, so their layout params are set here: full width,
            // height wrapped to content.
            holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            return holder;
        }

        /**
         * Only directory and item rows bind data; the other row types are static layouts. Every
         * row gets its position tag and the shared click listener.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final int ITEM = 0;
            final int DIR = 1;

            switch (getItemViewType(position)) {
                case DIR : {
                    Manifest.Dir dir = (Manifest.Dir)getItem(position);
                    ((DirHolder)viewHolder).mText.setText(dir.mDirName);
                    break;
                }
                case ITEM: {
                    Manifest.Item item = (Manifest.Item)getItem(position);
                    boolean avail = isAvailable(item);

                    ItemHolder ih = (ItemHolder)viewHolder;
                    ih.mText.setText(item.mHumanName);

                    // The same pink marks a locked item's text and its block background, and white
                    // marks an available one.
                    final int lockedPink = Color.parseColor("#ffafaf");
                    ih.mText.setTextColor(avail ? Color.WHITE : lockedPink);

                    String fullname = item.makeFullName();
                    // The thumbnail is looked up by makeFullName, which is called for locked items
                    // too.
                    ih.mThumb.setImageBitmap(mSceneManager.getCachedItemThumb(fullname, false));

                    if (TextUtils.isEmpty(item.mAuthor)) {
                      // INVISIBLE keeps the author line's space, so rows with and without an
                      // author keep the same height.
                      ih.mAuthor.setVisibility(View.INVISIBLE);
                    } else {
                      ih.mAuthor.setText(item.mAuthor);
                      ih.mAuthor.setVisibility(View.VISIBLE);
                    }

                    ih.mBlock.setBackgroundColor(avail ? Color.WHITE : lockedPink);

                    ih.mMultiframed.setVisibility(item.mMultiframed ? View.VISIBLE : View.GONE);

                    // Set on every bind because recycled holders move between items.
                    ih.itemView.setOnCreateContextMenuListener(new ItemsContextMenuListener(item));
                    break;
                }
            }

            // Reset on every bind because a recycled holder may now show a different position.
            viewHolder.itemView.setTag(position);
            viewHolder.itemView.setOnClickListener(ItemsAdapter.this.mOnItemClickListener);
        }

        @Override
        public int getItemCount() {
            return mGoods.size();
        }

        private class ItemHolder extends RecyclerView.ViewHolder {
            TextView mText;
            TextView mAuthor;
            ImageView mThumb;
            ImageView mBlock;
            ImageView mMultiframed;

            public ItemHolder(View itemView) {
                super(itemView);
            }
        }

        private class DirHolder extends RecyclerView.ViewHolder {
            TextView mText;

            public DirHolder(View itemView) {
                super(itemView);
            }
        }

        private class EditorAdHolder extends RecyclerView.ViewHolder {
            public EditorAdHolder(View itemView) {
                super(itemView);
            }
        }

        private class ConfigHolder extends RecyclerView.ViewHolder {
            public ConfigHolder(View itemView) {
                super(itemView);
            }
        }

        private class NavigateHolder extends RecyclerView.ViewHolder {
            public NavigateHolder(View itemView) {
                super(itemView);
            }
        }

        private class SearchHolder extends RecyclerView.ViewHolder {
            public SearchHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Builds an item's long-press menu. Delete appears only for custom items. Add to or remove
         * from the custom pack appears only for items with a full name, depending on current
         * membership. One listener dispatches all entries by id.
         */
        private class ItemsContextMenuListener implements View.OnCreateContextMenuListener {

            final int DELETE = 1;
            final int ADD_TO_DEFINED = 2;
            final int REMOVE_FROM_DEFINED = 3;

            Manifest.Item mItem;
            ItemsContextMenuListener(Manifest.Item item) {
                mItem = item;
            }

            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                            ContextMenu.ContextMenuInfo contextMenuInfo) {

                if (mItem.mType == Manifest.Item.TYPE.CUSTOM) {
                    contextMenu.add(Menu.NONE, DELETE, Menu.NONE, com.animation.animator.videocreator.R.string.delete);
                }

                if (mItem.getFullName() != null) {
                    // Membership decides which of the two custom-pack options is offered.
                    boolean udf = Manifest.getInstance().isItemInUDF(mItem.makeFullName());
                    contextMenu.add(Menu.NONE, udf ? REMOVE_FROM_DEFINED : ADD_TO_DEFINED,
                            Menu.NONE,
                            udf ? com.animation.animator.videocreator.R.string.delete_from_custompack :
                                    com.animation.animator.videocreator.R.string.add_to_custompack);
                }

                MenuItem.OnMenuItemClickListener listener =
                        new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == DELETE) {
                            // After deletion the full list is rebuilt first, because setDir
                            // searches the rows currently shown. Then, if the "@" pack exists, the
                            // directory named by its translation of "custom" is reopened.
                            Manifest.getInstance().deleteCustomItem(mItem);
                            Manifest.getInstance().updateCustomPack();
                            mItemsAdapter.setAll();
                            Manifest.Pack cp = Manifest.getInstance().getPack("@");
                            if (cp != null) {
                                mItemsAdapter.setDir(cp.translate("custom"));
                            }
                        } else if (menuItem.getItemId() == ADD_TO_DEFINED) {
                            Manifest.getInstance().addItemToUDF(mItem.makeFullName());
                            Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                        } else if (menuItem.getItemId() == REMOVE_FROM_DEFINED) {
                            Manifest.getInstance().removeItemFromUDF(mItem.makeFullName());
                            Toast.makeText(getActivity(), "Removed", Toast.LENGTH_SHORT).show();
                            // The list is rebuilt only while the user-defined pack is showing, so
                            // the removed item disappears at once.
                            if (Manifest.getInstance().mCurrentConfig.mUserDefinedPack) {
                                mItemsAdapter.setUserDefined();
                            }
                        }
                        return true;
                    }
                };
                // Listeners are attached after every entry has been added, so each entry gets one.
                final int n = contextMenu.size();
                for (int i = 0; i < n; i++) {
                    contextMenu.getItem(i).setOnMenuItemClickListener(listener);
                }
            }
        }
    }

    /**
     * Backs the pack screen with a list of pack system names ordered by fixed weights, highest
     * first, followed by the user-pack entry.
     */
    private class PacksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<String> mPacks = new LinkedList<String>();

        private PacksAdapter() {
            // Fills the list at once. This runs during the fragment's field initialisation, before
            // onCreate.
            update();
        }

        void update() {
            mPacks.clear();
            mPacks.addAll(SceneManager.getAvailablePacks());

            // An anonymous HashMap subclass whose get returns 0 for unknown keys, so packs without
            // a weight sort as 0 instead of giving a null.
            final HashMap<String, Integer> weights = new HashMap<String, Integer>() {{
                put("jungle", 20);
                put("lansatro.farm", 19);
                put("newstickman", 18);
                put("vk.gr1", 17);
                put("vk.gr2", 16);
                put("author.one", 15);
                put("artist.things", 14);
                put("puppet", 13);
                put("christmas", 12);
                put("lansatro.vio", 11);
                put("lansatro.space", 10);
            }

            // just to make sure we don't get null pointers
            // in case if packs are not ready to get non null weight
            @Override
            public Integer get(Object key) {
                return containsKey(key) ? super.get(key) : 0;
            }
            };

            // Sorted ascending by weight, then reversed below to give descending order. For
            // weights 20 and 0, the 0 pack sorts first and after the reverse the weight-20 pack
            // leads. Equal weights keep their order through the stable sort, so two unweighted
            // packs A, B end as B, A after the reverse.
            Collections.sort(mPacks, new Comparator<String>() {
                @Override
                public int compare(String s, String s2) {
                    return weights.get(s) - weights.get(s2);
                }
            });




            // The country policy hides both community packs.
            if (CountryPolicy.hideCommunityPack()) {
                mPacks.remove("vk.gr1");
                mPacks.remove("vk.gr2");
            }
            Collections.reverse(mPacks);

            // Appended after the reverse, so the user-pack entry always comes last.
            mPacks.add("~userpack");
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            // The type argument is ignored, since every pack row uses the same layout.
            final View view = LayoutInflater.from(getActivity()).inflate(com.animation.animator.videocreator.R.layout.pack_chooser_elem, null);
            PackPosterHolder holder = new PackPosterHolder(view);
            holder.mThumb = (ImageView)view.findViewById(com.animation.animator.videocreator.R.id.pack_chooser_elem_thumb);
            holder.mText = (TextView)view.findViewById(com.animation.animator.videocreator.R.id.pack_chooser_elem_text);
            final ViewGroup.MarginLayoutParams pars = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Five scaled units of margin on the left, right and bottom, none on top.
            pars.setMargins(ScrProps.scale(5), 0, ScrProps.scale(5), ScrProps.scale(5));
            holder.itemView.setLayoutParams(pars);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
            final String packName = mPacks.get(pos);
            PackPosterHolder holder = (PackPosterHolder)viewHolder;
            // When the name has no pack, binding stops here and the row keeps whatever it showed
            // and listened to before.
            Manifest.Pack pack = Manifest.getInstance().getPack(packName);

            if (pack == null) {
                return;
            }

            if ("~userpack".equals(packName)) {
                holder.mText.setText(getContext().getText(com.animation.animator.videocreator.R.string.custom_pack));
                holder.mThumb.setImageResource(R.drawable.item_chooser_userpack);
            } else if (PACK_DOWNLOAD_SUBST.equals(packName)) {
                holder.mText.setText(getContext().getText(com.animation.animator.videocreator.R.string.download_packs));
                holder.mThumb.setImageResource(R.drawable.item_chooser_download);
            } else {
                holder.mThumb.setImageBitmap(mSceneManager.getSceneThumb(packName, false));
                holder.mText.setText(pack.getTranslatedName());
                // Only real pack rows get a context menu, for external-pack info and deletion.
                holder.itemView.setOnCreateContextMenuListener(new PacksContextMenuListener(packName));

            }

            // Tapping a pack either opens the downloader, shows the user-defined pack, or makes
            // that single pack the config and shows its full list. For the two community packs the
            // author ad row is enabled unless BuildType.isKDDI() is true.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PACK_DOWNLOAD_SUBST.equals(packName)) {
                        launchPackDownloader();
                    } else {
                        // showItemsList already builds the full list; the call below replaces it
                        // with the chosen content.
                        showItemsList();
                        if ("~userpack".equals(packName)) {
                            mItemsAdapter.setUserDefined();
                        } else {
                            Manifest.getInstance().mCurrentConfig.setConfig(packName);
                            boolean isStandard = "vk.gr1".equals(packName) || "vk.gr2".equals(packName);
                            Manifest.getInstance().mCurrentConfig.mShowVkAd = isStandard && !BuildType.isKDDI();
                            mItemsAdapter.setAll();
                        }
                    }
                }
            });
        }

        private class PackPosterHolder extends RecyclerView.ViewHolder {

            TextView mText;
            ImageView mThumb;

            public PackPosterHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public int getItemCount() {
            return mPacks.size();
        }

        /**
         * Builds a pack's long-press menu. Delete and Info are offered only when the pack's meta
         * file parses and the pack exists as an external pack.
         */
        private class PacksContextMenuListener implements View.OnCreateContextMenuListener {

            final int INFO = 1;
            final int DELETE = 2;
            String mPackName;
            ExternalPack.PackMeta mMeta;

            PacksContextMenuListener(String pack) {
                mPackName = pack;
            }

            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                            ContextMenu.ContextMenuInfo contextMenuInfo) {
                // check if this is external pack
                String metaFile = ExternalPack.getPath(mPackName,
                        ExternalPack.ASSET.META);
                try {
                    // A read failure is ignored and mMeta stays as it was, null on a fresh
                    // listener, so no menu is built.
                    mMeta = ExternalPack.PackMeta.getFromFile(metaFile);
                } catch (IOException e) {}

                // it is external pack
                if (mMeta != null && ExternalPack.packExists(mMeta.mSysName)) {
                    contextMenu.add(Menu.NONE, DELETE, Menu.NONE, com.animation.animator.videocreator.R.string.delete);
                    // Info is added to group 1 and Delete to the default group.
                    contextMenu.add(1, INFO, Menu.NONE, com.animation.animator.videocreator.R.string.info);

                    MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            if (menuItem.getItemId() == DELETE) {
                                try {
                                    // On success the pack list is reloaded. A failed delete logs
                                    // the error and shows a short toast.
                                    ExternalPack.deletePack(mMeta.mSysName);
                                    ExternalPack.onPackDeleted(mMeta);
                                    update();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), "Cannot delete pack", Toast.LENGTH_SHORT).show();
                                }
                            } else if (menuItem.getItemId() == INFO) {
                                // Shows the pack's system name and version number.
                                String packInfo = String.format(Locale.getDefault(), "Name: %s, version %d",
                                        mMeta.mSysName, mMeta.version);
                                Toast.makeText(getActivity(), packInfo, Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    };
                    final int n = contextMenu.size();
                    for (int i = 0; i < n; i++) {
                        contextMenu.getItem(i).setOnMenuItemClickListener(listener);
                    }
                }
            }
        }
    }

    /**
     * Runs when the debounced search message arrives. Blank or whitespace-only text restores the
     * full list; otherwise the manifest search fills mSearchResult and the list shows the results.
     */
    private Handler.Callback mOnSearchHandler = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            final String typed = message.obj.toString();

            if (TextUtils.isEmpty(typed.trim())) {
                mItemsAdapter.setAll();
            } else {
                Manifest.getInstance().search(typed, mSearchResult);
                mItemsAdapter.setSearchResult();
            }
            return true;
        }
    };

    /**
     * Debounces typing. Each change removes any pending message 0 and posts a new one 500 ms
     * later, so a search runs only after the text has been still for 500 ms. Typing "a" then "ab"
     * quickly cancels the "a" message and searches only "ab".
     */
    private TextWatcher mOnSearchTextChangedListener = new TextWatcher() {

        // A field of the shared watcher, so every search dialog posts through this one handler.
        private Handler mHandler = new Handler(mOnSearchHandler);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            mHandler.removeMessages(0);
            Message msg = mHandler.obtainMessage(0);
            msg.obj = editable.toString();
            mHandler.sendMessageDelayed(msg, 500);
        }
    };

    /**
     * Shows a search dialog with only a text field and no buttons. The list behind it updates as
     * the text changes, and closing the dialog leaves the last list shown.
     */
    private void search() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        EditText editText = new EditText(getActivity());
        editText.addTextChangedListener(mOnSearchTextChangedListener);
        editText.setHint(com.animation.animator.videocreator.R.string.search_hint);
        builder.setView(editText);
        builder.setTitle(com.animation.animator.videocreator.R.string.search);
        builder.create().show();
    }
}
