/*
 * Builds the app's settings screen from an XML preference resource and keeps the app-wide settings
 * object in step with it. The fragment registers itself as change listener on most preferences,
 * and onPreferenceChange copies each new value into StickmanApp.getSettings() by key before the
 * preference is saved. Click handlers open the color picker, the About and sub-settings
 * activities, a gift-code dialog, a token-revoke context menu and a backup dialog. A chosen
 * skeleton color comes back as a local broadcast, which is received only between onResume and
 * onPause. Backup actions start activities for result, and only a successful upload is followed up
 * in onActivityResult.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.newvp.R;

import ru.prinoto.stickman.backup.Backup;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.share.ShareFragment;
import ru.prinoto.stickman.utils.GiftCodeFragment;
import ru.prinoto.stickman.utils.IntentConnections;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Serves both as the broadcast action the color receiver filters on and as the action passed
     * to the color picker.
     */
    private static final String COLOR_PICKER_ACTION = "settings.skeleton";
    /**
     * Request codes that tell the backup results apart in onActivityResult.
     */
    private static final int REQUEST_CODE_UPLOAD_BACKUP = 737;
    private static final int REQUEST_CODE_DOWNLOAD_BACKUP = 738;

    /**
     * Stores a picked skeleton color and asks the app to refresh its settings.
     */
    private BroadcastReceiver mColorSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (COLOR_PICKER_ACTION.equals(intent.getAction())) {
                // A missing extra yields 0.
                int color = intent.getIntExtra("color_created", 0);
                // Written as decimal text, so -16777216 becomes "-16777216", the same form
                // onPreferenceChange reads back with Integer.parseInt.
                PrefUtils.writeString("skeletonPref", "" + color);
                StickmanApp.sInstance.updateSettings();
            }
        }
    };

    /**
     * Dialog that toggles the "stickman.debug.purchase_screen" flag and can launch the purchase
     * screen.
     */
    public static class DebugFragment extends DialogFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout is inflated without a parent.
            return inflater.inflate(com.animation.animator.videocreator.R.layout.settings_debug, null);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            final CheckBox cb = (CheckBox) view.findViewById(com.animation.animator.videocreator.R.id.debug_old_purchase_screen);
            // Starts unchecked when the flag has never been written, and each toggle is saved at
            // once.
            cb.setChecked(PrefUtils.getBoolean("stickman.debug.purchase_screen", false));
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    PrefUtils.writeBoolean("stickman.debug.purchase_screen", b);
                }
            });

            View btn2 = view.findViewById(com.animation.animator.videocreator.R.id.debug_btn2);
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(IntentConnections.purchase());
                }
            });

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        // Gives the preference list a dark grey background.
        view.setBackgroundColor(getResources().getColor(R.color.dark_grey));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each findPreference below must find its key in this resource with the matching
        // preference type, or the cast or the listener call fails.
        addPreferencesFromResource(com.animation.animator.videocreator.R.xml.settings);

        ListPreference onionPref = (ListPreference) findPreference("onion");
        onionPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference dcPref = (CheckBoxPreference) findPreference("doubleclickPref");
        dcPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference bgPref = (CheckBoxPreference) findPreference("showbgPref");
        bgPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference gridPref = (CheckBoxPreference) findPreference("showGridPref");
        gridPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference cameraPref = (CheckBoxPreference) findPreference("showCamera");
        cameraPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference vibroPref = (CheckBoxPreference) findPreference("vibroPref");
        vibroPref.setOnPreferenceChangeListener(this);
        // Without a vibrator the option is forced off and greyed out.
        boolean hasVibro = EnvUtils.hasVibrator();
        if (!hasVibro) {
            vibroPref.setChecked(false);
            vibroPref.setEnabled(false);
        }

        CheckBoxPreference unlimitedPref = (CheckBoxPreference) findPreference("unlimitedFramesPref");
        unlimitedPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference fullScreenPref = (CheckBoxPreference) findPreference("fullScreen");
        fullScreenPref.setOnPreferenceChangeListener(this);
        // Fullscreen is offered only from API 19 (KitKat) up; older devices get it unchecked and
        // disabled.
        boolean kitkat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        if (!kitkat) {
            fullScreenPref.setChecked(false);
            fullScreenPref.setEnabled(false);
        }

        Preference skelPref = findPreference("skeletonPref");
        skelPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the picker on the current skeleton color; the choice arrives later through
                // mColorSelectedReceiver.
                PickerFragment.showPicker(getFragmentManager(), COLOR_PICKER_ACTION,
                        StickmanApp.getSettings().mSkeletonColor, false);
                // Returning false leaves the click to the preference's default handling as well.
                return false;
            }
        });

        Preference about = findPreference("about");
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), About.class);
                startActivity(i);
                return true;
            }
        });

        Preference gift_code = findPreference("gift_code");
        gift_code.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                GiftCodeFragment g = new GiftCodeFragment();
                g.show(getFragmentManager(), "gift");
                return true;
            }
        });

        Preference items_ops = findPreference("settings_items");
        items_ops.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Reopens the Settings activity with the "sub_items" extra set to true.
                Intent i = new Intent(getActivity(), Settings.class);
                i.putExtra("sub_items", true);
                startActivity(i);
                return true;
            }
        });

        Preference revoke_token = findPreference("revoke_token");
        revoke_token.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Registers the fragment's root view for a context menu with the hosting activity
                // and opens that menu at once.
                View v = getView();
                getActivity().registerForContextMenu(v);
                getActivity().openContextMenu(v);
                return true;
            }
        });

        // The helper only forwards the click to backupWhatToDo.
        findPreference("backup").setOnPreferenceClickListener(new SettingsBackupClickListener(this));

        // The "kddi" category is removed from the screen for every build that is not the KDDI one.
        if (!BuildType.isKDDI()) {
            PreferenceCategory myPrefCat = (PreferenceCategory) findPreference("kddi");
            PreferenceScreen prefScreen = (PreferenceScreen) findPreference("preferenceScreen");
            prefScreen.removePreference(myPrefCat);
        }


    }

    private static final int REVOKE_YT = 0;
    private static final int REVOKE_GD = 1;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Holds a single item, the YouTube token revoke.
        menu.add(0, REVOKE_YT, 0, com.animation.animator.videocreator.R.string.revoke_youtube);

        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case REVOKE_YT:
                        ShareFragment.revokeYTToken(getActivity());
                        break;

                }
                return true;
            }
        };

        // Every item gets the same listener, so the selection is handled here and returns true to
        // mark it consumed.
        for (int i = 0, n = menu.size(); i < n; i++)
            menu.getItem(i).setOnMenuItemClickListener(listener);

    }

    /**
     * Shows a dialog offering to create or restore a backup; both choices start an activity for
     * result and then dismiss the dialog.
     */
    final void backupWhatToDo() {
        final Context ctx = getActivity();
        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        View root = LayoutInflater.from(ctx).inflate(com.animation.animator.videocreator.R.layout.backup_what_to_do, null);

        b.setView(root);

        b.setTitle(ctx.getString(com.animation.animator.videocreator.R.string.backup));

        final Dialog dialog = b.create();
        // Listeners are attached after show; this works because they go on views of the already
        // inflated root.
        dialog.show();

        View create = root.findViewById(com.animation.animator.videocreator.R.id.backup_what_create);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Its result returns under REQUEST_CODE_UPLOAD_BACKUP.
                startActivityForResult(IntentConnections.createBackup(), REQUEST_CODE_UPLOAD_BACKUP);
                dialog.dismiss();
            }
        });

        View restore = root.findViewById(com.animation.animator.videocreator.R.id.backup_what_restore);
        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Its result returns under REQUEST_CODE_DOWNLOAD_BACKUP, which onActivityResult
                // does not act on.
                startActivityForResult(IntentConnections.restoreBackup(), REQUEST_CODE_DOWNLOAD_BACKUP);
                dialog.dismiss();
            }
        });
    }

    /**
     * The body is empty and does not call super.
     */
    @Override
    public void onSaveInstanceState(Bundle args) {
        /* Empty */
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful create-backup result shows the backup hint; cancelled or failed
        // results and restore results pass through silently.
        if (requestCode == REQUEST_CODE_UPLOAD_BACKUP && resultCode == Activity.RESULT_OK) {
            Backup.showBackupHint(getActivity(), null);
        }
    }

    /**
     * Asks before opening the link: the negative button starts a VIEW intent for it, the positive
     * one just dismisses.
     */
    private void kddiBridgeLink(final String link) {
        final Intent kddiIntent = new Intent(Intent.ACTION_VIEW);
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setMessage(com.animation.animator.videocreator.R.string.kddi_bridge_msg);
        b.setNegativeButton(com.animation.animator.videocreator.R.string.kddi_bridge_open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The link is parsed only when the open button is pressed.
                kddiIntent.setData(Uri.parse(link));
                EnvUtils.safeStartActivity(getActivity(), kddiIntent);
            }
        });
        b.setPositiveButton(com.animation.animator.videocreator.R.string.kddi_bridge_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        b.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so picked colors are received only while the
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mColorSelectedReceiver, new IntentFilter(COLOR_PICKER_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each register in onResume has its matching unregister here.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mColorSelectedReceiver);
    }

    /**
     * Copies the new value into the shared settings object by preference key and always returns
     * true, so the preference then saves the value. Checkbox preferences deliver a Boolean and the
     * list preference delivers a String, which the casts rely on.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Example: clearing "showGridPref" sets mShowGrid to false and then logs ("settings",
        // "clicked", "showGridPref").
        if ("doubleclickPref".equals(preference.getKey())) {
            StickmanApp.getSettings().mUseDoubleClick = (Boolean) newValue;
        } else if ("showbgPref".equals(preference.getKey())) {
            StickmanApp.getSettings().mShowBg = (Boolean) newValue;
        } else if ("showGridPref".equals(preference.getKey())) {
            StickmanApp.getSettings().mShowGrid = (Boolean) newValue;
        } else if ("showCamera".equals(preference.getKey())) {
            StickmanApp.getSettings().mShowCamera = (Boolean) newValue;
        } else if ("skeletonPref".equals(preference.getKey())) {
            // Reads the decimal text form that the color receiver writes.
            StickmanApp.getSettings().mSkeletonColor = Integer.parseInt(newValue.toString());
        } else if ("vibroPref".equals(preference.getKey())) {
            StickmanApp.getSettings().mVibrate = (Boolean) newValue;
        } else if ("bbPref".equals(preference.getKey())) {
            StickmanApp.getSettings().mBb = (Boolean) newValue;
        } else if ("unlimitedFramesPref".equals(preference.getKey())) {
            StickmanApp.getSettings().setUnlimitedFrames((Boolean) newValue);
        } else if ("kidsMode".equals(preference.getKey())) {
            // Kids mode is set both on the settings object and through StickmanApp.setKidsMode.
            StickmanApp.getSettings().mKidsMode = (Boolean) newValue;
            StickmanApp.setKidsMode((Boolean)newValue);
        } else if ("fullScreen".equals(preference.getKey())) {
            StickmanApp.getSettings().mFullScreen = (Boolean) newValue;
        } else if ("onion".equals(preference.getKey())) {
            StickmanApp.getSettings().mOnion = (String)newValue;
        }

        // Logged for every change, including keys that match no branch above.
        Analytics.event("settings", "clicked", preference.getKey());

        return true;
    }




}
