/*
 * A dialog fragment that shows the items editor's short tutorial as a titled message; its OK
 * button has no listener and only dismisses the dialog.
 */
package ru.prinoto.stickman.editor2.help;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lansatro.fingerpaint.R;

/**
 * The short tutorial of the items editor, shown on its first launch
 */
public class EditorHelpDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.editor_help_title)
                .setMessage(R.string.editor_help_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
