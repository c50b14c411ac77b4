/*
 * Routes a click on the backup preference to the owning fragment's backup dialog, returning true
 * so the click counts as handled.
 */
package ru.prinoto.stickman;

import android.preference.Preference;

class SettingsBackupClickListener implements Preference.OnPreferenceClickListener {

    final private SettingsFragment fragment;

    SettingsBackupClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.backupWhatToDo();
        return true;
    }
}
