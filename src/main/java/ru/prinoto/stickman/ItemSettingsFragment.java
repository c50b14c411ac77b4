/*
 * Builds an item settings screen from an XML preference resource and wires click handlers onto its
 * entries by key. Two debug entries are disabled, one entry opens a file picker restricted to
 * three extensions, and the export entry copies every user-defined custom item file into a folder
 * on external storage before launching the pack-creation activity. The nested dialog fragment
 * persists a debug checkbox state through PrefUtils and offers a button that starts the purchase
 * intent.
 */
package ru.prinoto.stickman;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.newvp.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;

import ru.prinoto.stickman.editor2.pack.CreatePackActivity;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;

public class ItemSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        v.setBackgroundColor(getResources().getColor(R.color.dark_grey));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every findPreference call below looks up a key from this resource; a missing key yields
        // null, and the following setEnabled or listener call then throws NullPointerException.
        addPreferencesFromResource(com.animation.animator.videocreator.R.xml.item_settings);

        Preference debug = findPreference("debug_2");
        // The entry is disabled, and its listener only consumes the click by returning true
        // without doing anything.
        debug.setEnabled(false);
        debug.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                return true;
            }
        });

        Preference debug2 = findPreference("debug");
        debug2.setEnabled(false);
        debug2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                return true;
            }
        });

        Preference openSd = findPreference("openFromSD");
        openSd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), ExFilePickerActivity.class);
                // The picker receives an item type tag and the accepted extensions, so only .ati,
                // .atp and .obb files are offered.
                intent.putExtra("type", "item");
                intent.putExtra("formats", new String[]{".ati", ".atp", ".obb"});
                startActivity(intent);

                return true;
            }
        });


        Preference createPackPref = findPreference("prepare_export_items");
        createPackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // An IOException from cleaning or copying ends the export with an error toast;
                // files copied before the failure stay in the export folder and the pack activity
                // is not started.
                try {
                    createPack();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        });

    }

    private void backupAsync() {
    }

    private void createPack() throws IOException {
        // The export folder lives under the external storage root, so the same path is reused on
        // every export.
        File dest = new File(Environment.getExternalStorageDirectory(),
                "AnimatingTouch/exported_items");
        // An already existing export directory is emptied before copying
        if (!dest.mkdirs()) {
            FileUtils.cleanDirectory(dest);
        }

        // Only items of type CUSTOM are copied and counted; for example, five entries with three
        // custom ones copy three files and report "Copied 3 items".
        Set<Manifest.Item> manifestDef = Manifest.getInstance().getUserDefinedPack();
        int counter = 0;

        for (Manifest.Item item : manifestDef) {
            if (item.mType != Manifest.Item.TYPE.CUSTOM) {
                continue;
            }

            counter++;

            File src = new File(item.getFullPath());
            // The destination keeps only the source file name, so two items whose files share a
            // name map to the same destination file.
            File destFile = new File(dest, src.getName());

            FileUtils.copyFile(src, destFile, true);

            Log.d("create pack", "copied " + src.getAbsolutePath() + " to " + dest.getAbsolutePath());
        }

        try {
            // The pack activity starts only after all copies finish. The count toast follows
            // startActivity, so it appears only if the launch does not throw.
            Intent intent = new Intent(getActivity(), CreatePackActivity.class);
            startActivity(intent);

            Toast.makeText(getActivity(),
                    String.format(Locale.getDefault(), "Copied %d items", counter),
                    Toast.LENGTH_SHORT).show();
        } catch (ActivityNotFoundException e) {
            // This message replaces the count toast when the activity cannot be resolved.
            Toast.makeText(getActivity(),
                    "Install the additional app",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Every new value is accepted unchanged.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

    }

    public static class DebugFragment extends DialogFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout is inflated without a parent, so root layout parameters from the XML are
            // not applied against a container.
            View v = inflater.inflate(com.animation.animator.videocreator.R.layout.settings_debug, null);
            return v;
        }

        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            CheckBox purch = (CheckBox) v.findViewById(com.animation.animator.videocreator.R.id.debug_old_purchase_screen);
            // The checkbox is set from the stored flag, which defaults to false, before the
            // listener is attached, so this initial state is not written back.
            purch.setChecked(PrefUtils.getBoolean("stickman.debug.purchase_screen", false));
            purch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    PrefUtils.writeBoolean("stickman.debug.purchase_screen", isChecked);
                }
            });

            v.findViewById(com.animation.animator.videocreator.R.id.debug_btn2).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The button opens the intent built by IntentConnections.purchase() from
                    // inside the dialog.
                    startActivity(IntentConnections.purchase());
                }
            });
        }

    }

}
