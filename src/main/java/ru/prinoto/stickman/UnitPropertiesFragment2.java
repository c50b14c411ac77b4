/*
 * Drives a properties panel for one selected unit on a StickmanView: its buttons copy, flip,
 * delete, reorder, detach, lock and renumber the unit, a seek bar sets opacity, and a list picks
 * its asset state or opens an animation dialog. init must run first, because it stores the view
 * and unit that every handler reads, fills the panel through updateUI and attaches the listeners;
 * update later swaps in another unit. Most edits write an undo step, apply the change to every
 * instance the scene returns for the unit's name, and redraw the view. Color, font and animation
 * changes arrive as local broadcasts, which are handled only between onResume and onPause.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.UIUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitAnimation;
import ru.prinoto.stickman.widgets.FontFragment;
import ru.prinoto.stickman.widgets.StickmanView;
import ru.prinoto.stickman.widgets.UnitAnimationFragment;

/**
 * Implements View.OnClickListener itself, so the single onClick switch on view id serves every
 * button that setListeners registers.
 */
public class UnitPropertiesFragment2 extends RoboFragment implements View.OnClickListener {

    /**
     * Broadcast action for a chosen text color; selectColor also uses it as the fragment tag, so
     * at most one color picker is shown at a time.
     */
    public static final String ACTION_PICKED_TEXT_COLOR = "main.text_color";

    /**
     * Set by init; onClick, the receivers and the seek bar listener all redraw through it.
     */
    private StickmanView mStickmanView;

    /**
     * Set by init and replaced by update; updateUI, scene() and every handler dereference it, so
     * it must be set before any of them runs.
     */
    private Unit mUnit;

    @InjectView(R.id.unit_props_caption)
    private TextView mCaption;

    @InjectView(R.id.prop_copy)
    private Button mCopy;

    @InjectView(R.id.prop_flip)
    private Button mFlip;

    @InjectView(R.id.prop_delete)
    private Button mDelete;

    @InjectView(R.id.prop_face)
    private Button mFace;

    @InjectView(R.id.prop_rearrange_up)
    private Button mUp;

    @InjectView(R.id.prop_rearrange_down)
    private Button mDown;

    @InjectView(R.id.prop_detach)
    private Button mDetach;

    @InjectView(R.id.prop_set_text)
    private Button mSetText;

    @InjectView(R.id.prop_set_states)
    private Button mOpenStates;

    @InjectView(R.id.prop_edit_custom)
    private Button mCustomEdit;

    @InjectView(R.id.unit_props_opacity_lay)
    private LinearLayout mOpacityLay;

    @InjectView(R.id.unit_props_states_lay)
    private LinearLayout mStatesLay;

    @InjectView(R.id.prop_opacity_bar)
    private SeekBar mSeeker;

    @InjectView(R.id.prop_set_opacity)
    private Button mOpenOpacity;

    @InjectView(R.id.prop_lock)
    private Button mLock;

    @InjectView(R.id.unit_props_opacity_ok)
    private ImageButton mOpacityOk;

    @InjectView(R.id.unit_props_states_ok)
    private ImageButton mStatesOk;

    @InjectView(R.id.unit_props_thumb)
    private ImageButton mThumb;

    @InjectView(R.id.prop_advanced)
    private Button mAdvanced;

    @InjectView(R.id.prop_states_list)
    private ListView mStatesList;

    /**
     * Created with the fragment but only filled by update(), which reads mUnit, so it stays empty
     * until init.
     */
    private StatesListAdapter mStatesAdapter = new StatesListAdapter();

    private FontFragment mFontPicker;

    private PickerFragment mColorPicker;

    /**
     * Reads the "color_created" int extra, which is 0 when absent, and applies it to each
     * SpeechBubble among the unit's instances; instances of other types are skipped.
     */
    private BroadcastReceiver mColorSelectedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_PICKED_TEXT_COLOR.equals(intent.getAction())) {
                int color = intent.getIntExtra("color_created", 0);
                for (Unit u : scene().getInstancesFromActiveFrames(mUnit.getName())) {
                    if (u instanceof SpeechBubble) {
                        SpeechBubble sb = (SpeechBubble) u;
                        sb.setColor(color);
                    }
                }

                mStickmanView.invalidate();
            }
        }
    };

    /**
     * Applies the "font" extra to each SpeechBubble instance, then recomputes the bounding box of
     * mUnit alone before the redraw.
     */
    private BroadcastReceiver mFontSelectedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_font_selected".equals(intent.getAction())) {

                String font = intent.getStringExtra("font");
                for (Unit u : scene().getInstancesFromActiveFrames(mUnit.getName())) {
                    if (u instanceof SpeechBubble) {
                        SpeechBubble sb = (SpeechBubble) u;
                        sb.setTypeface(font);
                    }
                }

                mUnit.updateBoundingBox();
                mStickmanView.invalidate();
            }
        }
    };

    /**
     * Rebuilds the states list so the animate row's highlight and the selectable states follow
     * animation changes made elsewhere.
     */
    private BroadcastReceiver mAnimationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("unit_animation".equals(intent.getAction())) {
                mStatesAdapter.update();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.unit_properties, null);
        // Tablets get a dark grey panel background; phones keep the layout's own background.
        if (EnvUtils.isTablet()) {
        	root.setBackgroundColor(getResources().getColor(R.color.dark_grey));
		}
        /* Клики не должна доходить */
        root.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are registered here and removed in onPause, so broadcasts sent while the
        // fragment is paused are not applied.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mColorSelectedReceiver,
                new IntentFilter(ACTION_PICKED_TEXT_COLOR));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFontSelectedReceiver,
                new IntentFilter("action_font_selected"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAnimationReceiver,
                new IntentFilter("unit_animation"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mColorSelectedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFontSelectedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAnimationReceiver);

    }

    private Scene scene() {
        return mUnit.getScene();
    }
    
    /**
     * Must be called after the view is created, since it uses the injected views; it stores the
     * view and unit, fills the UI, then wires listeners and the states list.
     */
    public void init(StickmanView sv, Unit u) {
        mStickmanView = sv;
        mUnit = u;

        updateUI();
        setListeners();

        mStatesAdapter.update();
        mStatesList.setAdapter(mStatesAdapter);
        mStatesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each list item is an Integer: either a real asset state or the ALIAS_ANIMATE
                // marker for the trailing animate row.
                int e = ((Integer) parent.getAdapter().getItem(position)).intValue();

                if (e == mStatesAdapter.ALIAS_ANIMATE) {
                    showAnimateDialog();
                } else {
                    for (Unit u : scene()
                            .getInstancesFromActiveFrames(mUnit.getName())) {
                        // Writes the chosen state into every instance and recomputes each bounding
                        // box, since the state field is set directly rather than through a setter.
                        u.mAssetsState = (Integer) parent.getAdapter().getItem(position);
                        u.updateBoundingBox();
                    }
                    mStickmanView.postInvalidate();
                    // Refreshes the list so the current-state highlight moves to the row just
                    // picked.
                    mStatesAdapter.notifyDataSetChanged();
                }

            }
        });
    }

    private void showAnimateDialog() {
        UnitAnimationFragment ua = new UnitAnimationFragment();
        scene().getActiveRange();
        ua.setUnit(mUnit, null);
        // The "animate" tag check keeps a second dialog from opening while one is already showing.
        if (getFragmentManager().findFragmentByTag("animate") == null) {
            ua.show(getFragmentManager(), "animate");
        }
    }

    public void updateUI() {
        // Alpha is shown as a percentage, truncated by the cast: alpha 0.755 gives progress 75.
        mSeeker.setProgress((int) (mUnit.getAlpha() * 100));

        Manifest.Item it = Manifest.getInstance().findItemByFullName(mUnit.getName());

        if (EnvUtils.isTablet()) {
            mThumb.setImageBitmap(Manifest.getInstance().getThumb(it));
		}else {
			mThumb.setVisibility(View.GONE);
		}

        // The custom-edit button appears only when the manifest knows the unit and the unit
        // reports itself editable under that item's full name.
        mCustomEdit.setVisibility(it != null && mUnit.isEditableAsCustom(it.getFullName()) ? View.VISIBLE : View.GONE);

        // Up and down are enabled separately, with canRearrange asked for each direction (true for
        // up, false for down).
        UIUtils.setButtonEnabled(mUp, mUnit.getOwnFrame().canRearrange(mUnit, true));

        UIUtils.setButtonEnabled(mDown, mUnit.getOwnFrame().canRearrange(mUnit, false));

        // isFaceable returns an int here; any nonzero value shows the face button.
        mFace.setVisibility(mUnit.isFaceable() != 0 ? View.VISIBLE : View.GONE);

        mDetach.setVisibility(mUnit.isEnslaved() ?
                View.VISIBLE : View.GONE);

        mSetText.setVisibility(mUnit instanceof SpeechBubble ? View.VISIBLE : View.GONE);

        Set<Integer> avStates = mUnit.getScene().mUnitsAssets.getStates(mUnit.getName());
        // The states button appears only when there is more than one state to choose from; a
        // single state leaves nothing to pick.
        mOpenStates.setVisibility(avStates.size() > 1 ? View.VISIBLE : View.GONE);

        // The panel shows the locked icon whenever the scene holds a non-empty unlocked-unit name.
        boolean isLocked = !TextUtils.isEmpty(mUnit.getScene().getUnlockedUnitName());
        Bitmap bm = BitmapFactory.decodeResource(getResources(), isLocked ? R.drawable.unit_properties_locked : R.drawable.unit_properties_unlocked);
        Drawable d = new BitmapDrawable(getResources(), bm);
        // Bounds are set by hand because setCompoundDrawables draws a drawable at its current
        // bounds, which a new BitmapDrawable does not have yet.
        d.setBounds(0, 0, bm.getWidth(), bm.getHeight());
        mLock.setCompoundDrawables(null, d, null, null);

        // выставляем описалово под превьюшкой
        if (it != null) {
            mCaption.setVisibility(View.VISIBLE);
            // With human name "Cat" and unit number 2 the caption reads "Cat(2)".
            mCaption.setText(String.format(Locale.getDefault(), "%s(%d)",
                    it.mHumanName, mUnit.getNumber()));
        } else {
            mCaption.setVisibility(View.GONE);
        }

        mStatesAdapter.update();
    }

    private void setListeners() {
        // Every view in this array routes to onClick; a view missing here gets no click handling
        // even if onClick has a case for it.
        View[] btns = {
                mCopy,
                mFlip,
                mDelete,
                mFace,
                mUp,
                mDown,
                mDetach,
                mCustomEdit,
                mOpacityOk,
                mOpenOpacity,
                mSetText,
                mThumb,
                mLock,
                mAdvanced,
                mOpenStates,
                mStatesOk,
        };
        for (View btn : btns) {
            btn.setOnClickListener(this);
        }

        mSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When the drag ends, the final value is applied to all instances; during the drag
                // only mUnit changes, which keeps live feedback cheap.
                for (Unit u : scene().getInstancesFromActiveFrames(mUnit.getName())) {
                    u.setAlpha(seekBar.getProgress() / 100.0f, true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The undo step is written once when the drag starts, so a whole drag undoes as
                // one step.
                mStickmanView.getScene().writeUndo();
                mUnit.getScene().currentFrame().updateBoundingBoxes();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 40 becomes alpha 0.4.
                float alpha = progress / 100.0f;
                mUnit.setAlpha(alpha, true);
                mStickmanView.invalidate();
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            updateUI();
        }
    }

    @Override
    public void onClick(View v) {
        // The scene and name are read once up front so every case works on the same unit set.
        Scene scene = mUnit.getScene();
        String unitName = mUnit.getName();
        switch (v.getId()) {
            case R.id.close:
                ((MainActivity2) getActivity()).hideAllFragments();
                break;
            case R.id.unit_props_thumb:
                // Tapping the thumbnail deselects the unit.
                mStickmanView.selectUnit(null);
                break;
            case R.id.prop_set_text:
                showTextDialog();
                break;

            case R.id.prop_set_states:
                mStatesLay.setVisibility(View.VISIBLE);
                break;

            case R.id.prop_delete:
                // Undo is written before the change in each mutating case, so the snapshot holds
                // the state before the edit.
                mStickmanView.getScene().writeUndo();
                for (Unit u : scene
                        .getInstancesFromActiveFrames(unitName)) {
                    u.deleteItself();
                }
                // The lock name is cleared along with the deletion, and the now-deleted unit is
                // deselected.
                mUnit.getScene().setUnlockedUnitName(null);
                mStickmanView.selectUnit(null);
                break;

            case R.id.prop_set_opacity:
                mOpacityLay.setVisibility(View.VISIBLE);
                break;

            case R.id.prop_flip:
                mStickmanView.getScene().writeUndo();
                for (Unit u : scene
                        .getInstancesFromActiveFrames(unitName)) {
                    // Each instance flips around its own base point, not around mUnit's.
                    u.flip(u.getBasePoint());
                }
                break;

            case R.id.prop_face:
                mStickmanView.getScene().writeUndo();
                ((MainActivity2) getActivity()).setFace();
                break;

            case R.id.prop_detach:
                mStickmanView.getScene().writeUndo();
                // Detaching clears the lock, and the later updateUI hides the detach button once
                // isEnslaved reports false.
                mUnit.getScene().setUnlockedUnitName(null);
                for (Unit u : scene
                        .getInstancesFromActiveFrames(unitName)) {
                    u.detach();
                }
                updateUI();
                break;

            case R.id.prop_edit_custom:
                ((MainActivity2) getActivity()).editCustomItem(mUnit);
                break;

            case R.id.prop_rearrange_up:
                mStickmanView.getScene().writeUndo();
                for (Unit u : scene
                        .getInstancesFromActiveFrames(unitName)) {
                    // Each instance is moved within its own frame; updateUI then re-checks whether
                    // further moves are allowed.
                    u.getOwnFrame().rearrange(u, true);
                }
                updateUI();
                break;

            case R.id.prop_rearrange_down:
                mStickmanView.getScene().writeUndo();
                for (Unit u : scene
                        .getInstancesFromActiveFrames(unitName)) {
                    u.getOwnFrame().rearrange(u, false);
                }
                updateUI();
                break;

            case R.id.prop_copy:
                // The unit goes into the shared copy buffer and is deselected.
                SceneManager.getInstance().copyUnitIntoBuffer(mUnit);
                mStickmanView.selectUnit(null);
                break;

            case R.id.prop_lock:
                // Toggles: with no unlocked-unit name set it locks onto this unit, otherwise it
                // releases the lock; updateUI then swaps the icon.
                if (TextUtils.isEmpty(mUnit.getScene().getUnlockedUnitName())) {
                    mStickmanView.lockOnUnit(mUnit.getName());
                } else {
                    mStickmanView.lockOnUnit(null);
                }
                updateUI();
                break;

            case R.id.prop_advanced:
                showAdvancedDialog();
                break;

            case R.id.unit_props_opacity_ok:
                mOpacityLay.setVisibility(View.GONE);
                break;

            case R.id.unit_props_states_ok:
                mStatesLay.setVisibility(View.GONE);
                break;
        }
        // Runs after every case, including unmatched ids, so the view is always redrawn.
        mStickmanView.invalidate();
    }

    private void showAdvancedDialog() {

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        LayoutInflater inf = LayoutInflater.from(getActivity());
        View root = inf.inflate(R.layout.unit_number_picker, null);
        final NumberPicker picker = (NumberPicker) root
                .findViewById(R.id.numberPicker1);

        // Numbers are compared on names with their number part removed, so instances of the same
        // item share one pureName.
        final String pureName = SceneHelper.removeNumber(mUnit.getName());

        // получаем список свободных порядковых номеров
        List<Integer> l = new LinkedList<>();
        // Candidates are 0 to 9; any number already used in this frame by a unit with the same
        // pureName is removed, so with 0 and 2 taken the list becomes 1, 3, 4 … 9.
        for (int i = 0; i < 10; i++) {
            l.add(i);
        }

        for (Unit u : mUnit.getOwnFrame().getUnits()) {
            if (pureName.equals(SceneHelper.removeNumber(u.getName()))) {
                // Removing by Integer.valueOf deletes the matching value, not the element at that
                // index.
                l.remove(Integer.valueOf(u.getNumber()));
            }
        }

        final String[] vals = new String[l.size()];
        for (int i = 0; i < l.size(); i++) {
            vals[i] = "" + String.valueOf(l.get(i));
        }

        picker.setMinValue(0);
        // The picker's value is an index into vals, so its range is 0 to vals.length - 1, and vals
        // supplies the text shown for each index.
        picker.setDisplayedValues(vals);
        picker.setMaxValue(vals.length - 1);

        ((TextView) root.findViewById(R.id.description)).setText(String
                .format(getString(R.string.set_unit_number), mUnit.getNumber()));
        b.setView(root);
        final Dialog dialog = b.create();

        root.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is read back through vals: with vals 1, 3, 4 …, picker index 1 yields
                // 3, not 1.
                int num = Integer.parseInt(vals[picker.getValue()]);
                // Number 0 means the bare name; any other number is appended as "#n", so 3 gives
                // pureName#3.
                mUnit.setName(pureName + (num == 0 ? "" : "#" + num));
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    private void selectColor() {
        // The tag check stops a second picker from opening; the color picker starts from the
        // bubble's current color.
        if (getActivity().getFragmentManager().findFragmentByTag(ACTION_PICKED_TEXT_COLOR) == null) {
            mColorPicker = new PickerFragment();
            // The cast holds because selectColor is reached only from showTextDialog, which
            // returns early for non-bubbles.
            mColorPicker.setColor(((SpeechBubble) mUnit).getColor());
            mColorPicker.show(getActivity().getFragmentManager(), ACTION_PICKED_TEXT_COLOR);
        }
    }

    private void selectFont() {
        // As with the color picker, the "font" tag keeps only one font picker open.
        if (getActivity().getFragmentManager().findFragmentByTag("font") == null) {
            mFontPicker = new FontFragment();
            mFontPicker.show(getActivity().getFragmentManager(), "font");
        }
    }

    private void showTextDialog() {

        // Only speech bubbles have text, so the dialog is never built for other units.
        if (!(mUnit instanceof SpeechBubble)) {
            return;
        }

        final SpeechBubble bubble = (SpeechBubble) mUnit;
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        LayoutInflater inf = LayoutInflater.from(getActivity());
        View root = inf.inflate(R.layout.unit_properties_bubble_text, null);

        Button editColor = (Button) root.findViewById(R.id.bubble_color);
        editColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColor();
            }
        });

        Button editFont = (Button) root.findViewById(R.id.bubble_font);

        // When fonts are off, the button is made invisible, so it keeps its place in the layout
        // but cannot be tapped.
        if (Fonts.sUseFonts) {
            editFont.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFont();
                }
            });
        } else {
            editFont.setVisibility(View.INVISIBLE);
        }

        final EditText editText = (EditText) root.findViewById(R.id.bubble_text);
        // Setting the initial text happens before the watcher is attached, so it does not rewrite
        // the bubbles.
        editText.setText(bubble.getText());
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke copies the whole field into each instance, so the drawing
                // updates as the user types.
                for (Unit u : scene().getInstancesFromActiveFrames(
                        mUnit.getName())) {
                    ((SpeechBubble)u).setText(editText.getText().toString());
                }

                mStickmanView.invalidate();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        b.setView(root);
        // The OK handler does nothing beyond closing the dialog, because the text is already
        // applied while typing.
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dial = b.create();

        dial.show();
    }

    /**
     * Swaps the unit without rewiring listeners; the existing listeners read mUnit, so they follow
     * the new unit.
     */
    public void update(Unit u) {
        mUnit = u;
        updateUI();
    }

    /**
     * Only the opacity panel is hidden here; the states panel keeps its visibility.
     */
    public void onClose() {
        mOpacityLay.setVisibility(View.GONE);
    }

    /**
     * Closes the opacity panel first, then the states panel, one per press; it returns true when a
     * panel was closed and false so the caller can handle the press.
     */
    public boolean onBackPressed() {
        if (mOpacityLay.getVisibility() == View.VISIBLE) {
            mOpacityLay.setVisibility(View.GONE);
            return true;
        } else if (mStatesLay.getVisibility() == View.VISIBLE) {
            mStatesLay.setVisibility(View.GONE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Backs the states list with one row per selectable asset state plus a final animate row.
     */
    private class StatesListAdapter extends BaseAdapter {

        /**
         * Marks the trailing animate row; getView, getItemViewType and the click handler compare
         * items against it.
         */
        final int ALIAS_ANIMATE = Integer.MAX_VALUE;

        List<Integer> mStates;

        /**
         * Resolved once, when the adapter is created, from the application's resources.
         */
        int green = StickmanApp.sInstance.getResources().getColor(R.color.bright_green);

        private StatesListAdapter() {
            mStates = new LinkedList<>();
        }

        @Override
        public int getCount() {
            return mStates.size();
        }

        @Override
        public Object getItem(int position) {
            return mStates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // The animate row reports view type 1 and state rows 0, matching the two layouts
            // getView inflates.
            return mStates.get(position) == ALIAS_ANIMATE ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int state = (Integer) getItem(position);
            View root;

            if (state == ALIAS_ANIMATE) {
                root = LayoutInflater.from(getActivity()).inflate(R.layout.unit_animation_state, null);
                UnitAnimation animation = mUnit.getScene().mUnitAnimations.get(mUnit.getName());
                // The animate row is highlighted only when the unit has an animation whose range
                // covers the current frame index; otherwise it gets color 0, which is transparent.
                boolean animationIsOn = animation != null && animation
                        .inRange(scene().getCurrentIndex());
                root.setBackgroundColor(animationIsOn ? green : 0);

            } else {
                root = LayoutInflater.from(getActivity()).inflate(R.layout.unit_select_state, null);
                TextView tw = (TextView) root.findViewById(R.id.unit_select_state_num);
                // The row matching the unit's current asset state gets the highlight frame and
                // green text; every other row gets white text.
                boolean isCurrent = mUnit.mAssetsState == (state);
                tw.setBackgroundResource(isCurrent ? R.drawable.unit_properties_current_state
                        : R.drawable.empty_frame);
                tw.setTextColor(isCurrent ? green : Color.WHITE);
                String text = "" + state;
                tw.setText(text);
            }

            return root;
        }

        public void update() {
            mStates.clear();

            // если поверх действует анимация, не давать выбирать состояние
            UnitAnimation animation = mUnit.getScene().mUnitAnimations.get(mUnit.getName());
            // When an animation covers the current frame only the animate row is listed; it is
            // added either way, so the list is never empty.
            if (animation == null || !animation.inRange(scene().getCurrentIndex()))
                mStates.addAll(mUnit.getScene().mUnitsAssets.getStates(mUnit.getName()));

            mStates.add(ALIAS_ANIMATE);

            notifyDataSetChanged();
        }
    }
}
