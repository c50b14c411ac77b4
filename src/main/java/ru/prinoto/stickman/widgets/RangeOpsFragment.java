/*
 * A dialog with two number pickers for the first and last frame of a range. setup() must run
 * before the dialog is created, because onCreateDialog reads the scene's frame count and the
 * stored range to preset the pickers, and the OK button hands the chosen bounds to the stored
 * callback.
 */
package ru.prinoto.stickman.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.animation.animator.videocreator.R;

import ru.prinoto.stickman.units.Scene;

/**
 * Picks a range of frames. The callback gets 1-based inclusive bounds.
 */
public class RangeOpsFragment extends DialogFragment {

    private Scene mScene;
    private RangeCallback mCallback;
    /**
     * Two 0-based frame indexes, start at [0] and end at [1]; the pickers show each one higher.
     */
    private int[] mRange;
    private String mCaption;

    public void setup(Scene scene, RangeCallback callback, int[] range, String caption) {
        mScene = scene;
        mCallback = callback;
        mRange = range;
        mCaption = caption;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.range_ops, null);
        final NumberPicker from = (NumberPicker) root.findViewById(R.id.range_ops_from);
        final NumberPicker to = (NumberPicker) root.findViewById(R.id.range_ops_to);
        int frames = mScene.getFramesNumber();
        // Limits are set before setValue because a NumberPicker clamps its value to the current
        // minimum and maximum; with wrapping off, the wheel stops at 1 and at the frame count
        // instead of cycling.
        for (NumberPicker picker : new NumberPicker[] {from, to}) {
            picker.setMinValue(1);
            picker.setMaxValue(frames);
            picker.setWrapSelectorWheel(false);
        }
        // For example, a stored range {1, 2} shows as 2 and 3.
        from.setValue(mRange[0] + 1);
        to.setValue(mRange[1] + 1);

        return new AlertDialog.Builder(getActivity())
                .setTitle(mCaption)
                .setView(root)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int a = from.getValue();
                        int b = to.getValue();
                        // min and max put the bounds in order, so choosing from 5 to 2 calls back
                        // with (2, 5); both values stay 1-based.
                        mCallback.onRangeSelected(Math.min(a, b), Math.max(a, b));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
