/*
 * Shows a titled list of font family names; tapping one sends a local broadcast with action
 * "action_font_selected" and the chosen name under the extra "font".
 */
package ru.prinoto.stickman.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.animation.animator.videocreator.R;

/**
 * Font chooser for speech bubbles: broadcasts "action_font_selected" with the chosen family name.
 */
public class FontFragment extends DialogFragment {

    /**
     * Family names passed as plain strings; the list shows them in this order and the tapped index
     * picks from the same array, so index 2 gives "serif".
     */
    private static final String[] FONTS = {
            "sans-serif", "sans-serif-condensed", "serif", "monospace", "casual", "cursive"
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.font_title)
                .setItems(FONTS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("action_font_selected");
                        intent.putExtra("font", FONTS[which]);
                        // Only receivers registered with LocalBroadcastManager in this process get
                        // the choice; a setItems dialog closes itself on the tap.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                })
                .create();
    }
}
