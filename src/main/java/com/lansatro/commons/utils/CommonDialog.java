package com.lansatro.commons.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

public class CommonDialog {

    public interface PromptDialogCallback {
        void perform(String input);
        boolean hasWarning(String input);
    }

    /**
     * Asks for a line of text; with checkWarning, a warned input (e.g. an existing name) needs confirming.
     */
    public static void askForInput(String initial, final PromptDialogCallback callback, final Activity act,
                                   String title, final boolean checkWarning) {
        final EditText input = new EditText(act);
        input.setSingleLine(true);
        input.setText(initial);
        input.setSelectAllOnFocus(true);

        new AlertDialog.Builder(act)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String text = input.getText().toString();
                        if (checkWarning && callback.hasWarning(text)) {
                            confirmWarning(text, callback, act);
                        } else {
                            callback.perform(text);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void confirmWarning(final String text, final PromptDialogCallback callback, Activity act) {
        new AlertDialog.Builder(act)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage("\"" + text + "\" already exists. Replace it?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.perform(text);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Returns true if it took over closing: a confirmation is shown and OK finishes the activity.
     * Returns false if the user chose (under prefKey) not to be asked, so the caller closes as usual.
     */
    public static boolean askClosingConfirmation(final Activity act, final String prefKey) {
        if (!PrefUtils.getBoolean(prefKey, true)) {
            return false;
        }

        final CheckBox doNotAsk = new CheckBox(act);
        doNotAsk.setText("Do not ask again");

        new AlertDialog.Builder(act)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage("Close? Unsaved changes will be lost.")
                .setView(doNotAsk)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (doNotAsk.isChecked()) {
                            PrefUtils.writeBoolean(prefKey, false);
                        }
                        act.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }
}
