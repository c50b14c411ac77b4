/*
 * Runs a license check with LicenseChecker while the dialog is shown and reports the outcome to
 * mUnlockCallback. onStart and the check button both call doCheck; the result arrives at
 * MyLicenseCheckerCallback, which dismisses on allow and otherwise posts UI updates through
 * mHandler. A refusal shows an AlertDialog offering retry or help, depending on the policy reason.
 * The checker is created lazily, reused across retries and released in onDestroy. Cancelling or
 * choosing quit finishes the host activity.
 */
package ru.prinoto.stickman.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import com.animation.animator.videocreator.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lansatro.commons.utils.Analytics;

import java.util.Locale;

import licensing.AESObfuscator;
import licensing.LicenseChecker;
import licensing.LicenseCheckerCallback;
import licensing.Policy;
import licensing.ServerManagedPolicy;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.help.HtmlTutorial;

public class LicensingFragment extends DialogFragment {

    // placeholder salt
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private LicenseCheckerCallback mLicenseCheckerCallback;

    private TextView mStatusText;
    private Button mCheckLicenseButton;
    private ProgressBar mProgress;
    private LicenseChecker mChecker;
    /**
     * Bound to the looper of the thread that constructs the fragment; checker results post their
     * view updates through it.
     */
    private Handler mHandler;

    public OnLicenseChecked mUnlockCallback;

    public LicensingFragment() {
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        mHandler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.licensing, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dial = super.onCreateDialog(savedInstanceState);
        dial.setTitle(getString(com.animation.animator.videocreator.R.string.checking_license));
        dial.setCanceledOnTouchOutside(false);
        return dial;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart follows onViewCreated, so the views doCheck touches exist; each start of the
        // dialog begins a new check.
        doCheck();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mStatusText = (TextView) view.findViewById(com.animation.animator.videocreator.R.id.license_status);
        mCheckLicenseButton = (Button) view.findViewById(com.animation.animator.videocreator.R.id.check_license_button);
        mProgress = (ProgressBar) view.findViewById(com.animation.animator.videocreator.R.id.license_progress);

        mCheckLicenseButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        doCheck();
                    }
                });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Backing out of the license dialog closes the whole host activity.
        getActivity().finish();
    }



    /**
     * An id of 1 builds the retry variant, and any other value builds the help variant. Retry runs
     * doCheck again, while help logs an event and opens the license tutorial.
     */
    protected void showDialog(int id) {
        final boolean bRetry = id == 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(com.animation.animator.videocreator.R.string.unlicensed_dialog_title)
                .setMessage(bRetry ? com.animation.animator.videocreator.R.string.unlicensed_dialog_retry_body : com.animation.animator.videocreator.R.string.unlicensed_dialog_body);

        builder.setPositiveButton(bRetry ? com.animation.animator.videocreator.R.string.retry_button : com.animation.animator.videocreator.R.string.help, new DialogInterface.OnClickListener() {
                    boolean mRetry = bRetry;
                    public void onClick(DialogInterface dialog, int which) {
                        if (mRetry) {
                            doCheck();
                        } else {
                            Analytics.event("error", "license", "no_license");
                            // For example, language "ru" opens license_ru, and "de" or any other
                            // language opens license_en.
                            String lang = Locale.getDefault().getLanguage().toLowerCase();
                            Intent i = new Intent(getActivity(), HtmlTutorial.class);
                            i.putExtra("tut_extra", "ru".equals(lang) ? "license_ru" : "license_en");
                            startActivity(i);
                        }
                    }
                })
                .setNegativeButton(com.animation.animator.videocreator.R.string.quit_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                })
                .create()
                .show();

    }

    private void doCheck() {
        // The button stays disabled until displayResult or displayDialog re-enables it; the allow
        // path dismisses the dialog instead.
        mCheckLicenseButton.setEnabled(false);
        mStatusText.setText(com.animation.animator.videocreator.R.string.checking_license);
        // The result arrives later through mLicenseCheckerCallback.
        getChecker().checkAccess(mLicenseCheckerCallback);
    }

    /**
     * Uses the same lazily created checker but returns a result directly instead of through the
     * callback.
     */
    public boolean quickCheck() {
        return getChecker().quickCheckAccess();
    }

    public static LicenseChecker createChecker() {
        Context ctx = StickmanApp.sInstance;

        String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        Policy policy = new ServerManagedPolicy(ctx, new AESObfuscator(SALT, ctx.getPackageName(), deviceId));
        String base = "BASE64_PUBLIC_KEY_PLACEHOLDER";
        LicenseChecker checker = new LicenseChecker(ctx, policy, base);
        return checker;
    }

    /**
     * Builds the checker on first use and returns the same instance afterwards.
     */
    private LicenseChecker getChecker() {
        if (mChecker == null) {
            mChecker = createChecker();
        }
        return mChecker;
    }


    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

        /**
         * The success callback runs before dismiss, and the status text is not updated.
         */
        public void allow(int policyReason) {
            if (mUnlockCallback != null) {
                mUnlockCallback.onSuccess();
            }
            dismiss();
        }

        public void dontAllow(int policyReason) {
            displayResult(getString(com.animation.animator.videocreator.R.string.dont_allow));
            // If the reason for the lack of license is that the service is
            // unavailable or there is another problem, we display a
            // retry button on the dialog and a different message.
            displayDialog(policyReason == Policy.RETRY);
            // onFail gets an empty string and runs right away, possibly before the posted dialog
            // appears.
            if (mUnlockCallback != null) {
                mUnlockCallback.onFail("");
            }
        }

        /**
         * Only updates the status text; no dialog is shown and mUnlockCallback is not called.
         */
        public void applicationError(int errorCode) {
            String result = String.format(getString(com.animation.animator.videocreator.R.string.application_error), errorCode);
            displayResult(result);
        }
    }

    /**
     * View changes are posted to mHandler rather than made in the checker's callback thread.
     */
    private void displayResult(final String result) {
        mHandler.post(new Runnable() {
            public void run() {
                mStatusText.setText(result);
                mProgress.setVisibility(View.INVISIBLE);

                mCheckLicenseButton.setEnabled(true);
            }
        });
    }

    private void displayDialog(final boolean showRetry) {
        mHandler.post(new Runnable() {
            public void run() {
                mProgress.setVisibility(View.INVISIBLE);
                // Maps the flag to the id showDialog expects: 1 for retry, 0 for help.
                showDialog(showRetry ? 1 : 0);
                mCheckLicenseButton.setEnabled(true);
            }
        });
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released only if it was ever created.
        if (mChecker != null) {
            mChecker.onDestroy();
        }
    }

    public interface OnLicenseChecked {
        void onSuccess();
        void onFail(String error);
    }

}
