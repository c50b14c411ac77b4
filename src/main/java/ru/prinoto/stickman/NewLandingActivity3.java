/*
 * Landing screen that waits for the app's assets, then fills three containers with a hex fragment
 * and two saved-scene lists, one in best mode, and optionally a channel list. On a fresh start it
 * runs the build's licence check in parallel. Passing the check on a first run writes a marker
 * file and opens the tutorial, and the tutorial's return with EXTRA_FIRST_LAUNCH triggers the hex
 * fragment's load. onCreateContextMenu records which list and which tile were long-pressed, and
 * onContextItemSelected acts on that pair.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.BuildType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import kddi.KddiLicenseFragment;
import kddi.SNAppRater;
import ru.prinoto.stickman.firebase.ChannelAdapter;
import ru.prinoto.stickman.help.TutorialActivity;
import ru.prinoto.stickman.utils.Constants;
import ru.prinoto.stickman.widgets.HexFragment2;
import ru.prinoto.stickman.widgets.KddiPushDialog;
import ru.prinoto.stickman.widgets.LicensingFragment;
import ru.prinoto.stickman.widgets.WhatsNewFragment;

public class NewLandingActivity3 extends BaseRoboActivity {

    public static final String EXTRA_FIRST_LAUNCH = "extra_first_launch";

    private HexFragment2 mHexFragment;
    private SavedChooserFragment mSavedFragment;
    private SavedChooserFragment mBestFragment;

    /**
     * Set by onCreateContextMenu and read by onContextItemSelected, so the chosen action applies
     * to the tile that opened the menu.
     */
    private SavedChooserFragment mMenuFragment;
    private int mMenuPosition;

    /**
     * True only on the first creation after returning from the tutorial, so a recreation, such as
     * after rotation, does not load again.
     */
    private boolean mFirstLaunch;
    /**
     * Decides in onLicensed between starting the tutorial and the hex load.
     */
    private boolean mFirstRun;
    /**
     * Set in onLicensed; showContent reads it to learn whether the licence step has already
     * finished.
     */
    private boolean mLicensed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_landing3);

        boolean fromTutorial = getIntent().getBooleanExtra(EXTRA_FIRST_LAUNCH, false);
        mFirstLaunch = fromTutorial && savedInstanceState == null;

        // The marker file exists only after onLicensed has written it, so its absence means the
        // tutorial has not been started yet.
        mFirstRun = !fromTutorial && !new File(StickmanApp.FIRST_LAUNCH_FILE).exists();
        // Only for returning users: on a first run the tutorial comes instead.
        if (!fromTutorial && !mFirstRun) {
            WhatsNewFragment.maybeShow(this);
        }

        // Content appears now if the assets are ready, otherwise once the broadcast arrives.
        if (StickmanApp.sInstance.assetsAreReady()) {
            showContent();
        } else {
            LocalBroadcastManager.getInstance(this).registerReceiver(mAssetsReceiver,
                    new IntentFilter(StickmanApp.ACTION_ASSETS));
        }

        // Only on a fresh start; on recreation the licence flow does not run again and mLicensed
        // stays false.
        if (savedInstanceState == null) {
            checkLicence();
        }
    }

    /** past the licence gate: the first run goes through the intro tutorial, which comes back with EXTRA_FIRST_LAUNCH */
    private void onLicensed() {
        mLicensed = true;
        // The marker is written before the tutorial starts; if the write fails the error is only
        // printed, and the next start counts as a first run again.
        if (mFirstRun) {
            try {
                FileWriter w = new FileWriter(StickmanApp.FIRST_LAUNCH_FILE);
                w.write(String.valueOf(System.currentTimeMillis()));
                w.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            startActivity(new Intent(this, TutorialActivity.class));
        } else if (mFirstLaunch && mHexFragment != null) {
            // Whichever of onLicensed and showContent runs second triggers the load: if the
            // content is already shown, mHexFragment exists here, otherwise showContent finds
            // mLicensed true. Either way doLoad(true) runs once.
            mHexFragment.doLoad(true);
        }
    }

    /** the paid flavours' licence gates; KDDI's launch dialogs */
    private void checkLicence() {
        if (BuildType.isGPlayPaid()) {
            LicensingFragment licence = new LicensingFragment();
            licence.mUnlockCallback = new LicensingFragment.OnLicenseChecked() {
                @Override
                public void onSuccess() {
                    // Moves onLicensed onto the UI thread before it starts the tutorial or touches
                    // fragments.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLicensed();
                        }
                    });
                }

                // On failure nothing runs, so onLicensed, the tutorial and the first hex load are
                // all skipped.
                @Override
                public void onFail(String error) {
                }
            };
            licence.show(getFragmentManager(), "licence");
        } else if (BuildType.isKDDI()) {
            final KddiLicenseFragment licence = new KddiLicenseFragment();
            licence.mCallback = new KddiLicenseFragment.OnLicenseChecked() {
                @Override
                public void onSuccess() {
                    // The licence fragment was added without a container and is removed before
                    // continuing; allowing state loss lets the removal go through even after state
                    // has been saved.
                    getFragmentManager().beginTransaction().remove(licence).commitAllowingStateLoss();
                    onLicensed();
                }

                @Override
                public void onFail(int ret, String err) {
                    new AlertDialog.Builder(NewLandingActivity3.this)
                            .setTitle(R.string.unlicensed_dialog_title)
                            .setMessage(R.string.dont_allow)
                            .setPositiveButton(R.string.quit_button, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // However the dialog is dismissed, by its button or otherwise,
                                    // the landing screen closes.
                                    finish();
                                }
                            })
                            .show();
                }
            };
            // The fragment is added only when checkCache returns false.
            if (!licence.checkCache(this)) {
                getFragmentManager().beginTransaction().add(licence, "licence").commit();
            }

            // When the push dialog is shown, the rater waits until it is dismissed, so the two
            // never appear together.
            if (KddiPushDialog.shouldShowDialogOnLaunch()) {
                KddiPushDialog push = new KddiPushDialog();
                push.mOnDismissCallback = new Runnable() {
                    @Override
                    public void run() {
                        showRater();
                    }
                };
                push.show(getFragmentManager(), "push");
            } else {
                showRater();
            }
        } else {
            // Other builds have no licence gate.
            onLicensed();
        }
    }

    private void showRater() {
        DialogFragment rater = SNAppRater.onLaunch(this);
        // The rater can arrive after a licence failure has started finishing the activity, and no
        // dialog is shown then.
        if (rater != null && !isFinishing()) {
            rater.show(getFragmentManager(), "rater");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // mSavedFragment stays null until showContent has run, and both lists are created together
        // there, so one check covers both; reloading shows scenes changed in another activity.
        if (mSavedFragment != null) {
            mSavedFragment.reload();
            mBestFragment.reload();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also covers the case where the assets broadcast never arrived while this screen existed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAssetsReceiver);
    }

    private BroadcastReceiver mAssetsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver removes itself first, so showContent builds the fragments only once
            // even if the action is broadcast again.
            LocalBroadcastManager.getInstance(NewLandingActivity3.this).unregisterReceiver(this);
            showContent();
        }
    };

    private void showContent() {
        findViewById(R.id.landing_progress).setVisibility(View.GONE);
        findViewById(R.id.landing_content).setVisibility(View.VISIBLE);

        mHexFragment = new HexFragment2();
        mSavedFragment = new SavedChooserFragment();
        mBestFragment = new SavedChooserFragment();
        // Set before the commit, so the flag is in place when the fragment is attached.
        mBestFragment.mModeBest = true;
        // commitNow attaches the fragments synchronously, so mHexFragment is ready for doLoad just
        // below; allowing state loss lets this run when the broadcast arrives after state was
        // saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.landing_hex_cont, mHexFragment)
                .replace(R.id.landing_best_cont, mBestFragment)
                .replace(R.id.landing_saved_cont, mSavedFragment)
                .commitNowAllowingStateLoss();

        if (mFirstLaunch && mLicensed) {
            mHexFragment.doLoad(true);
        }

        if (Constants.USE_FIREBASE_CHANNELS) {
            // the banners take the list's width: the channels load once it is laid out
            final RecyclerView channels = (RecyclerView) findViewById(R.id.landing_channels);
            channels.setLayoutManager(new LinearLayoutManager(this));
            channels.post(new Runnable() {
                @Override
                public void run() {
                    channels.setAdapter(new ChannelAdapter(NewLandingActivity3.this, channels));
                }
            });
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // SavedChooserFragment tags the long-pressed tile with its position
        mMenuFragment = isInside(v, mBestFragment) ? mBestFragment : mSavedFragment;
        // The tag must be an Integer, or the cast throws.
        mMenuPosition = (Integer) v.getTag();
        menu.setHeaderTitle(SavedChooserFragment.extractArchiveName(mMenuFragment.getNameByPosition(mMenuPosition)));
        menu.add(0, SavedChooserFragment.OPEN, 0, R.string.landing_open);
        menu.add(0, SavedChooserFragment.DELETE, 0, R.string.delete);
        menu.add(0, SavedChooserFragment.SHARE, 0, R.string.share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String name = mMenuFragment.getNameByPosition(mMenuPosition);
        switch (item.getItemId()) {
            case SavedChooserFragment.OPEN:
                // Best entries are played and saved entries opened, both by archive name, while
                // delete and share take the full stored name.
                if (mMenuFragment.mModeBest) {
                    mMenuFragment.playSceneByName(SavedChooserFragment.extractArchiveName(name));
                } else {
                    mMenuFragment.openSceneByName(SavedChooserFragment.extractArchiveName(name));
                }
                return true;
            case SavedChooserFragment.DELETE:
                mMenuFragment.deleteScene(name);
                return true;
            case SavedChooserFragment.SHARE:
                mMenuFragment.share(name);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Walks v's ancestors up to the root; a fragment whose view is not yet created, or does not
     * hold v, gives false.
     */
    private static boolean isInside(View v, Fragment f) {
        for (ViewParent p = v.getParent(); p != null; p = p.getParent()) {
            if (p == f.getView()) {
                return true;
            }
        }
        return false;
    }
}
