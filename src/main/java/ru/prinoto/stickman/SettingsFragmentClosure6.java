package ru.prinoto.stickman;

import android.preference.Preference;

class SettingsFragmentClosure6 implements Preference.OnPreferenceClickListener {

    final private SettingsFragment fragment;

    SettingsFragmentClosure6(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.backupWhatToDo();
        return true;
    }
}
