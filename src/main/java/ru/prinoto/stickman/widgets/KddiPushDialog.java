/*
 * Asks the user to turn notifications on or off, stores the answer in the default
 * SharedPreferences and reports it through Callback. mOnAppLaunchMode picks the buttons: launch
 * mode shows on, later and never again, while the other mode shows on and off.
 * shouldShowDialogOnLaunch lets callers decide whether to show the dialog at launch: never once
 * notifications are enabled, and otherwise until never again is chosen. Each button dismisses the
 * dialog, which runs mOnDismissCallback.
 */
package ru.prinoto.stickman.widgets;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import com.animation.animator.videocreator.R;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import ru.prinoto.stickman.StickmanApp;

public class KddiPushDialog extends DialogFragment {

    public Callback mCallback;
    public Runnable mOnDismissCallback;
    /**
     * Read only in onViewCreated, so it must be set before the view is created to take effect.
     */
    public boolean mOnAppLaunchMode = true;

    private static final String KDDI_PUSH_SETTINGS_ENABLE = "keyPrefIsReceiveNotification";
    private static final String KDDI_PUSH_SETTINGS_SHOW_ON_LAUNCH = "kddi_push_show_launch";

    /**
     * Static and created when the class loads, from the application instance, so the static query
     * methods work without a dialog instance.
     */
    private static SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.kddi_push_dialog, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taps outside the dialog do not close it; it is closed through a button.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after every dismissal, including those from the button handlers.
        if (mOnDismissCallback != null) {
            mOnDismissCallback.run();
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(com.animation.animator.videocreator.R.id.kddi_notif_on).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleNotifications(true);
                        dismiss();
                    }
                });

        View settOff = view.findViewById(com.animation.animator.videocreator.R.id.kddi_notif_off);
        settOff.setVisibility(mOnAppLaunchMode ? View.GONE : View.VISIBLE);
        settOff.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleNotifications(false);
                        dismiss();
                    }
                });

        View later = view.findViewById(com.animation.animator.videocreator.R.id.kddi_notif_later);
        later.setVisibility(mOnAppLaunchMode ? View.VISIBLE : View.GONE);
        later.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        view.findViewById(com.animation.animator.videocreator.R.id.kddi_notif_never_again).setVisibility(mOnAppLaunchMode ? View.VISIBLE : View.GONE);
        view.findViewById(com.animation.animator.videocreator.R.id.kddi_notif_never_again).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only clears the show-on-launch flag; the notification setting itself is
                        // left unchanged.
                        sPrefs.edit().putBoolean(KDDI_PUSH_SETTINGS_SHOW_ON_LAUNCH, false).apply();
                        Log.d("KddiPushDialog", "never again");
                        dismiss();
                    }
                });
    }

    public static boolean isNotificationsOn() {
        // Defaults to false until a choice has been stored.
        return sPrefs.getBoolean(KDDI_PUSH_SETTINGS_ENABLE, false);
    }

    public static boolean shouldShowDialogOnLaunch() {
        if (isNotificationsOn()) {
            return false;
        }
        // Defaults to true, so the dialog keeps showing at launch until notifications are enabled
        // or never again is chosen.
        return sPrefs.getBoolean(KDDI_PUSH_SETTINGS_SHOW_ON_LAUNCH, true);
    }

    private void toggleNotifications(boolean b) {
        Log.d("KddiPushDialog", "notif is " + b);

        // apply writes in the background; the callback runs after the new value is in the
        // preferences object.
        sPrefs.edit().putBoolean(KDDI_PUSH_SETTINGS_ENABLE, b).apply();
        if (mCallback != null) {
            mCallback.onToggled(b);
        }
    }

    public interface Callback {
        void onToggled(boolean yes);
    }
}
