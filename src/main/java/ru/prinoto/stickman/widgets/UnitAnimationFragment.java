/*
 * Edits the automatic frame-animation settings of one unit in a dialog, stored in the scene's
 * animation map under the unit's name. setUnit must run before the view is created, because
 * onViewCreated reads the scene and unit it stores. All edits go to a private work copy. OK either
 * stores a fresh copy of it in the scene or removes the unit's entry, then sends a local
 * ACTION_TOGGLE_ANIMATION broadcast. Range editing is handed to the host activity, which answers
 * with a local ACTION_ANIMATION_RANGE broadcast carrying the serialized animation.
 */
package ru.prinoto.stickman.widgets;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.animation.animator.videocreator.R;

import java.util.Locale;

import ru.prinoto.stickman.IRangeDialog;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitAnimation;

public class UnitAnimationFragment extends DialogFragment {

    public static final String ACTION_TOGGLE_ANIMATION = "unit_animation";

    public static final String ACTION_ANIMATION_RANGE = "unit_animation_range";

    /**
     * Replaces the work copy's state with the serialized animation sent back from range editing,
     * then refreshes every control from it. Broadcasts without the "animation" extra are ignored.
     */
    private BroadcastReceiver mRangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("animation")) {
                String rawAnimation = intent.getStringExtra("animation");
                mWorkCopy.fromString(rawAnimation);

                populateLayout();
            }

        }
    };
    private LinearLayout mLayout;
    private ToggleButton mAnimationToggle;
    private Button mSetupRange;
    private SeekBar mSpeedSeeker;
    private TextView mSpeedLabel;
    private Scene mScene;
    private CheckBox mLoop;
    private Button mOk;
    /**
     * Holds every in-dialog edit. The scene's map is touched only when OK is pressed, so closing
     * the dialog any other way discards the edits.
     */
    private UnitAnimation mWorkCopy;
    private Unit mUnit;
    private Handler.Callback mCallback;

    public void setUnit(Unit u, Handler.Callback callback) {
        mScene = u.getScene();
        mUnit = u;
        mCallback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.unit_animations, null);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setTitle(getString(R.string.setup_fbf_anim));
        d.setCanceledOnTouchOutside(false);
        return d;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Pushes the work copy into the controls. The period becomes a 0..10 seek position, which the
     * label shows as 1..11. A start or end frame of -1 means the scene's first or last frame, and
     * both are shown 1-based: with -1 and -1 in a 12-frame scene, the button reads 1 and 12. Once
     * the seek listener is attached, a changed progress here fires onProgressChanged, which
     * rewrites the period from the seek position.
     */
    private void populateLayout() {
        mSpeedSeeker.setMax(SPEED_SEEKER_MAX);
        int progress = getSpeed(mWorkCopy.period);
        mSpeedSeeker.setProgress(progress);
        mSpeedLabel.setText(getString(R.string.auto_anim_change_rate) + " " + (progress + 1));

        mLoop.setChecked(mWorkCopy.loop);

        int start = mWorkCopy.startFrame == -1 ? 0 : mWorkCopy.startFrame;
        int end = mWorkCopy.endFrame == -1 ? (mScene.getFramesNumber() - 1) : mWorkCopy.endFrame;
        String range = String.format(Locale.getDefault(), getString(R.string.setup_animation_range), start + 1, end + 1);
        mSetupRange.setText(range);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mLayout = view.findViewById(R.id.automatic_animation_lay);
        mLoop = view.findViewById(R.id.automatic_animation_loop);
        mAnimationToggle = view.findViewById(R.id.automatic_animation);
        mSetupRange = view.findViewById(R.id.automatic_animation_range);
        mSpeedSeeker = view.findViewById(R.id.unit_animate_seeker);
        mOk = view.findViewById(R.id.ok);
        mSpeedLabel = view.findViewById(R.id.automatic_animation_label);

        // A unit with no entry gets a default work copy built from fixed arguments, and the toggle
        // starts off with the settings hidden.
        UnitAnimation srcAnimation = mScene.mUnitAnimations.get(mUnit.getName());
        if (srcAnimation == null) {
            mWorkCopy = new UnitAnimation(mUnit.getName(), 3, -1, -1, false);
            mAnimationToggle.setChecked(false);
            mLayout.setVisibility(View.GONE);
        } else {
            // The stored animation is copied so that edits do not reach the scene before OK.
            mWorkCopy = new UnitAnimation(srcAnimation);
            mAnimationToggle.setChecked(true);
            mLayout.setVisibility(View.VISIBLE);
        }

        populateLayout();

        mAnimationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                mLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
            }
        });

        mSpeedSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                mSpeedLabel.setText(getString(R.string.auto_anim_change_rate) + " " + (progress + 1));
                // Maps the seek position back to a period. For example, position 7 gives 53 - 35 =
                // 18.
                mWorkCopy.period = getPeriod(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSetupRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle what = new Bundle();
                // The host context must implement IRangeDialog, or the cast below throws
                // ClassCastException. The work copy travels in string form under "animation", the
                // same key the range receiver reads.
                what.putString("animation", mWorkCopy.toString());
                ((IRangeDialog) getContext()).showRangeDialog(mScene, what);
            }
        });

        mLoop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                mWorkCopy.loop = checked;
            }
        });

        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAnimationToggle.isChecked()) {
                    // A new copy is stored so that the scene's entry shares no state with the work
                    // copy. When the toggle is off, the entry is removed and the work copy's edits
                    // are dropped.
                    UnitAnimation animation = new UnitAnimation(mWorkCopy);
                    mScene.mUnitAnimations.put(mUnit.getName(), animation);
                } else {
                    mScene.mUnitAnimations.remove(mUnit.getName());
                }

                // Sent after the map has been updated, so receivers see the new state.
                Intent intent = new Intent(ACTION_TOGGLE_ANIMATION);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                dismiss();
            }
        });

        // Registered on the application-wide local broadcast manager and removed in onDestroy.
        // Between those two points, every ACTION_ANIMATION_RANGE broadcast overwrites the work
        // copy.
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).registerReceiver(mRangeReceiver, new IntentFilter(ACTION_ANIMATION_RANGE));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).unregisterReceiver(mRangeReceiver);

    }

    /**
     * Maps seek positions 0..10 linearly to periods 53 down to 3 in steps of 5. Position 0 gives
     * 53 and position 10 gives 3, so a higher position means a shorter period.
     */
    private int getPeriod(int progress) {
        int p = (53 - progress * 5);
        return p;
    }

    /**
     * Inverse of getPeriod, using integer division: 53 gives 10 - 10 = 0, and 3 gives 10. A period
     * off the 5-step grid lands on the position of the next shorter grid period. For example, 20
     * gives 10 - 17/5 = 7, and position 7 maps back to 18.
     */
    private int getSpeed(int period) {
        int speed = 10 - ((period - 3) / 5);
        return speed;
    }

    /**
     * Upper bound of the speed seek bar, matching the 0..10 positions that getPeriod and getSpeed
     * use.
     */
    private static final int SPEED_SEEKER_MAX = 10;

}
