/*
 * A colour dialog built in showPicker with an initial colour and an opacity flag. The fragment's
 * tag doubles as the broadcast action, so each caller chooses which receiver gets the colour.
 * onCreateDialog sets up the wheel and, when the flag is on, an opacity bar. OK broadcasts the
 * chosen colour; Cancel broadcasts nothing.
 */
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;

import com.animation.animator.videocreator.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

/**
 * Colour dialog. On OK it broadcasts (LocalBroadcastManager) its tag as the action,
 * with the chosen colour in the int extra "color_created".
 */
public class PickerFragment extends DialogFragment {

    public static final String EXTRA_COLOR = "color_created";
    private static final String ARG_OPACITY = "opacity";

    /**
     * The initial colour, set through setColor before the dialog is created; it is not stored in
     * the arguments.
     */
    private int mColor = Color.WHITE;

    public PickerFragment() {
    }

    /**
     * @param action  the broadcast sent on OK
     * @param opacity whether the colour may be translucent (shows the opacity bar)
     */
    public static void showPicker(FragmentManager fm, String action, int color, boolean opacity) {
        PickerFragment picker = new PickerFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_OPACITY, opacity);
        picker.setArguments(args);
        picker.setColor(color);
        // The action string is passed as the fragment tag, and onCreateDialog reads it back
        // through getTag.
        picker.show(fm, action);
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.color_picker, null);
        final ColorPicker picker = (ColorPicker) root.findViewById(R.id.picker);
        picker.addSVBar((SVBar) root.findViewById(R.id.picker_svbar));
        OpacityBar opacityBar = (OpacityBar) root.findViewById(R.id.picker_opacitybar);
        // With no arguments, the opacity bar stays hidden.
        boolean opacity = getArguments() != null && getArguments().getBoolean(ARG_OPACITY);
        if (opacity) {
            picker.addOpacityBar(opacityBar);
        } else {
            opacityBar.setVisibility(View.GONE);
            // Without the opacity bar, alpha is forced to full, so 0x80FF0000 becomes 0xFFFF0000
            // and the result is always opaque.
            mColor |= 0xFF000000;
        }
        picker.setColor(mColor);
        // The old centre colour shows the starting colour next to the new one.
        picker.setOldCenterColor(mColor);

        return new AlertDialog.Builder(getActivity())
                .setView(root)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mColor = picker.getColor();
                        Intent intent = new Intent(getTag());
                        intent.putExtra(EXTRA_COLOR, mColor);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
