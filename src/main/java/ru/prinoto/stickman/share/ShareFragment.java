/*
 * Shows a two-item dialog, video or GIF, and turns the choice into a format extra on the
 * converting intent of the current scene before starting that intent as a service. The scene's
 * name is rewritten before the start. A static helper also clears the stored YouTube account from
 * the default preferences.
 */
package ru.prinoto.stickman.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.Analytics;

import ru.prinoto.stickman.SceneManager;

/**
 * Export dialog: the current scene becomes an mp4 video or a GIF, made by FramesGeneratorService.
 */
public class ShareFragment extends DialogFragment {

    /**
     * Key in the default shared preferences under which the YouTube account is kept, and which
     * revokeYTToken removes.
     */
    public static final String PREF_YT_ACCOUNT = "com.lansatro.rigid.share.yt.account";

    /**
     * Indexed by the dialog's item position, so this order must match the item labels below.
     */
    private static final String[] FORMATS = {FramesGeneratorService.FORMAT_VIDEO, FramesGeneratorService.FORMAT_GIF};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.share)
                .setItems(new String[] {getString(R.string.share_video), getString(R.string.share_gif)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped row: 0 gives FORMAT_VIDEO and 1 gives
                                // FORMAT_GIF.
                                export(FORMATS[which]);
                            }
                        })
                .create();
    }

    private void export(String format) {
        Activity activity = getActivity();
        Intent intent = SceneManager.getConvertingIntent();
        // With no scene to convert, only an error toast is shown and no service is started.
        if (intent == null) {
            Toast.makeText(activity, com.lansatro.newvp.R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        // the name ends up in a space-separated ffmpeg command line
        String name = intent.getStringExtra(FramesGeneratorService.EXTRA_NAME);
        // For example "my scene 2" becomes "my_scene_2". Only spaces are replaced; other
        // characters pass unchanged.
        intent.putExtra(FramesGeneratorService.EXTRA_NAME, name.replace(' ', '_'));
        intent.putExtra(FramesGeneratorService.EXTRA_FORMAT, format);
        // The export runs in the service; this dialog only waits for the start and shows a toast.
        activity.startService(intent);
        Analytics.event("share", "export", format);
        Toast.makeText(activity, R.string.export_processing, Toast.LENGTH_SHORT).show();
    }

    /**
     * Forgets the YouTube account that uploads were made with.
     */
    public static void revokeYTToken(Activity activity) {
        // apply() writes the removal in the background, so the toast can appear before it reaches
        // disk.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(PREF_YT_ACCOUNT).apply();
        Toast.makeText(activity, R.string.youtube_revoked, Toast.LENGTH_SHORT).show();
    }
}
