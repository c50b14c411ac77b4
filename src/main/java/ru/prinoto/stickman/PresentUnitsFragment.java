/*
 * Builds a scrollable strip of the units in the scene's current frame, with a paste button at the
 * start and an add button at the end. init stores the drawing view and scene and rebuilds the
 * list, so it must run before any row can act on them. Each unit row shows a cached thumbnail with
 * a lock overlay driven by the scene's unlocked-unit name. Tapping a row selects that unit in the
 * StickmanView, and long-pressing locks the view onto its root master. Button rows forward taps to
 * the hosting MainActivity2.
 */
package ru.prinoto.stickman;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import com.animation.animator.videocreator.R;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansatro.commons.utils.EnvUtils;

import java.util.LinkedList;

import roboguice.fragment.RoboFragment;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.StickmanView;

public class PresentUnitsFragment extends RoboFragment {

    private StickmanView mStickmanView;
    private UnitsAdapter mAdapter = new UnitsAdapter();
    private Scene mScene;
    private TextView mCaption;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.present_units, null);
        // Consumes every touch on the panel so presses on empty space do not fall through to views
        // behind it.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        FrameLayout cont = (FrameLayout) view.findViewById(com.animation.animator.videocreator.R.id.recycle_list_cont);
        // The list is built in code and stretched over the container; it scrolls vertically in
        // landscape and horizontally in portrait.
        RecyclerView mList = new RecyclerView(getActivity());
        cont.addView(mList, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mList.setLayoutManager(new LinearLayoutManager(getActivity(),
                (EnvUtils.isLandscape(getActivity()) ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL), false));
        mList.setAdapter(mAdapter);

        mCaption = (TextView) view.findViewById(com.animation.animator.videocreator.R.id.unit_props_caption);
    }

    /**
     * Sets the view and scene that every row click uses, rebuilds the rows, and updates the
     * caption once the fragment's view exists. The frame index is zero-based, so index 4 shows the
     * frame label followed by 5.
     */
    public void init(StickmanView view, Scene currentScene) {
        mStickmanView = view;
        mScene = currentScene;
        mAdapter.update();
        if (mCaption != null)
            mCaption.setText(getString(com.animation.animator.videocreator.R.string.frame) + " " + (mScene.getCurrentIndex() + 1));
    }

    private class UnitsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final String BG_ALIAS = "_bg";
        private static final String ADD_ALIAS = "_add";
        private static final String PASTE_ALIAS = "_paste";
        /**
         * Row keys: either one of the aliases above or a unit's full name; getItemViewType turns
         * each key into a row type.
         */
        LinkedList<String> mPresentUnits = new LinkedList<String>();

        void update() {
            mPresentUnits.clear();
            // Order is the paste row, then each unit of the current frame that Manifest finds by
            // name, then the add row; units Manifest cannot find get no row.
            if (mScene != null) {
                mPresentUnits.add(PASTE_ALIAS);
                for (Unit unit: mScene.currentFrame().getUnits()) {
                    if (Manifest.getInstance().findItemByFullName(unit.getName()) != null)  {
                        mPresentUnits.add(unit.getName());
                    }
                }
                mPresentUnits.add(ADD_ALIAS);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Maps keys to view types: _add gives 2, _bg gives 1, _paste gives 3, and any unit
            // name gives 0; onCreateViewHolder and onBindViewHolder both switch on these numbers.
            return ADD_ALIAS.equals(mPresentUnits.get(position)) ? 2 :
                    BG_ALIAS.equals(mPresentUnits.get(position)) ? 1 :
                            PASTE_ALIAS.equals(mPresentUnits.get(position)) ? 3:
                                    0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            FrameLayout fl = new FrameLayout(getActivity());
            fl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            RecyclerView.ViewHolder holder;
            // Unit rows stack the thumbnail and the lock image in one FrameLayout with the same
            // centered params. The lock is added second, so it draws on top, and it is made
            // non-clickable so taps pass through to the thumbnail beneath.
            if (viewType == 0) {
                ImageView imv = new ImageView(getActivity());
                imv.setScaleType(ImageView.ScaleType.FIT_XY);
                // Thumbnail size comes from the item_thumb_size dimension, while the 5 px padding
                // is in raw pixels and is not scaled.
                int size = (int) getResources().getDimension(com.animation.animator.videocreator.R.dimen.item_thumb_size);
                FrameLayout.LayoutParams pars = new FrameLayout.LayoutParams(size ,
                        size);
                pars.gravity = Gravity.CENTER;
                fl.addView(imv, pars);
                fl.setPadding(5, 5, 5, 5);

                ImageView lock = new ImageView(getActivity());
                lock.setImageResource(R.drawable.present_units_lock);
                lock.setBackgroundColor(getResources().getColor(com.lansatro.newvp.R.color.dark_grey_shade));
                lock.setScaleType(ImageView.ScaleType.CENTER);
                lock.setClickable(false);
                lock.setFocusable(false);
                fl.addView(lock, pars);

                UnitHolder unitHolder = new UnitHolder(fl);
                unitHolder.mThumb = imv;
                unitHolder.mLock = lock;
                holder = unitHolder;
            } else {
                // Button rows show a label with an icon above it; type 2, the add button, has
                // empty text.
                Button btn = (Button) LayoutInflater.from(getActivity()).inflate(com.animation.animator.videocreator.R.layout.sidebar_btn, null);
                FrameLayout.LayoutParams pars = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                pars.gravity = Gravity.CENTER;
                fl.addView(btn, pars);
                btn.setPadding(0, 10, 0, 10);

                Bitmap bm;
                if (viewType == 1) {
                    btn.setText(getString(com.animation.animator.videocreator.R.string.background));
                    bm = BitmapFactory.decodeResource(
                            getResources(), R.drawable.present_units_bg);
                } else if (viewType == 3) {
                    btn.setText(getString(com.animation.animator.videocreator.R.string.paste_unit));
                    bm = BitmapFactory.decodeResource(
                            getResources(), R.drawable.present_units_paste);
                } else {
                    btn.setText("");
                    bm = BitmapFactory.decodeResource(
                            getResources(), R.drawable.present_units_add);
                }
                BitmapDrawable dr = new BitmapDrawable(getResources(), bm);
                // setCompoundDrawables uses the drawable's own bounds, so they are set to the
                // bitmap size here; without them the icon would draw at zero size.
                dr.setBounds(0, 0, bm.getWidth(), bm.getHeight());

                btn.setCompoundDrawables(null, dr, null, null);

                ButtonHolder buttonHolder = new ButtonHolder(fl);
                holder = buttonHolder;
                buttonHolder.mThumb = btn;
            }
            return holder;
        }



        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewholder, int position) {
            final String name = mPresentUnits.get(position);
            final MainActivity2 host = (MainActivity2) getActivity();
            int viewType = getItemViewType(position);
            // Holders are recycled, so each bind reattaches the click listeners and, for the rows
            // that use them, the enabled state and lock visibility.
            switch (viewType) {
                case 1:
                    ButtonHolder holder1 = (ButtonHolder) viewholder;
                    holder1.mThumb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            host.setBackground();
                        }
                    });
                    break;
                case 2:
                    ButtonHolder holder2 = (ButtonHolder) viewholder;
                    holder2.mThumb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            host.insertItem();
                        }
                    });
                    break;
                case 3:
                    ButtonHolder holder3 = (ButtonHolder) viewholder;
                    // The paste button is live only while SceneManager reports a unit to paste;
                    // when disabled it is dimmed to 20 percent opacity.
                    boolean enabled = SceneManager.getInstance().hasUnitToPaste();
                    holder3.mThumb.setEnabled(enabled);
                    holder3.mThumb.setAlpha(enabled ? 1f : 0.2f);
                    holder3.mThumb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            host.pasteUnit();
                        }
                    });
                    break;
                default:
                    Manifest.Item item = Manifest.getInstance().findItemByFullName(name);
                    final UnitHolder holder = (UnitHolder) viewholder;
                    // A name that Manifest no longer resolves is logged, and the row's views are
                    // not updated.
                    if (item == null) {
                        Log.e("PresentUnitsFragment", "Error: not item " + name);
                        break;
                    }
                    Bitmap thumb = SceneManager.getInstance().getCachedItemThumb(item.makeFullName(), false);

                    holder.mThumb.setImageBitmap(thumb);
                    holder.mThumb.setBackgroundColor(Color.WHITE);
                    holder.mThumb.setScaleType(ImageView.ScaleType.FIT_XY);

                    // Overlay rule: hidden when no unit is unlocked or this row is the unlocked
                    // unit, shown otherwise. With unlocked name A, row A shows no lock and row B
                    // shows it; with an empty name no row shows it.
                    String lockedName = mScene.getUnlockedUnitName();
                    int visibility = (TextUtils.isEmpty(lockedName) || name.equals(lockedName)) ? View.GONE : View.VISIBLE;
                    holder.mLock.setVisibility(visibility);

                    holder.mThumb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a unit other than the unlocked one clears the scene's
                            // unlocked name before the view selects this unit and redraws.
                            boolean isAlreadySelected = name.equals(mScene.getUnlockedUnitName());
                            if (!isAlreadySelected) {
                                mScene.setUnlockedUnitName(null);
                            }
                            mStickmanView.selectByName(name);
                            mStickmanView.invalidate();
                        }
                    });

                    holder.mThumb.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            // Looks the unit up by exact name in the current frame and locks onto
                            // its root master's name, not the unit's own name; returning true
                            // consumes the press so no click follows.
                            Unit unit = mScene.currentFrame().findUnitByExactName(name);
                            if (unit != null) {
                                String rootName = unit.getRootMaster().getName();
                                mStickmanView.lockOnUnit(rootName);
                            }
                            return true;
                        }
                    });
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mPresentUnits.size();
        }

        /**
         * Views of a unit row: the thumbnail and the lock overlay set in onCreateViewHolder.
         */
        public class UnitHolder extends RecyclerView.ViewHolder {

            ImageView mThumb;
            ImageView mLock;

            public UnitHolder(View itemView) {
                super(itemView);
            }
        }

        public class ButtonHolder extends RecyclerView.ViewHolder {
            Button mThumb;

            public ButtonHolder(View itemView) {
                super(itemView);
            }
        }
    }

}
