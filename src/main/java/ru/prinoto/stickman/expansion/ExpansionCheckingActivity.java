/*
 * Runs the expansion-file download screen. On creation it asks the downloader library whether a
 * download is needed, and closes at once if not. Otherwise it stays open while the download
 * service reports state changes through a client stub. The stub is created in onCreate, connected
 * in onStart and disconnected in onStop, and once connected, onServiceConnected builds the service
 * proxy that the cellular-resume button depends on. A local broadcast from UnpackService saying
 * unpacking is ready finishes the activity.
 */
package ru.prinoto.stickman.expansion;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import com.animation.animator.videocreator.R;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.expansion.downloader.DownloadProgressInfo;
import com.expansion.downloader.DownloaderClientMarshaller;
import com.expansion.downloader.DownloaderServiceMarshaller;
import com.expansion.downloader.Helpers;
import com.expansion.downloader.IDownloaderClient;
import com.expansion.downloader.IDownloaderService;
import com.expansion.downloader.IStub;
import com.lansatro.commons.utils.EnvUtils;

import java.util.Locale;

public class ExpansionCheckingActivity extends Activity implements IDownloaderClient {
  private ProgressBar mPB;
  private TextView mStatusText;
  private TextView mTitleText;
  private View mCellMessage;

  private Button mWiFiSettingsButton;
  /**
   * Last state written to the status text. It starts at 0, so a first reported state equal to 0
   * leaves the text untouched.
   */
  private int mState;
  /**
   * Proxy to the download service, assigned only in onServiceConnected and null until then.
   */
  private IDownloaderService mRemoteService;
  /**
   * Client stub whose messenger is handed to the service in onServiceConnected so the service can
   * report state and progress back to this activity.
   */
  private IStub mDownloaderClientStub;
  /**
   * Preference key that QuickCheckerActivity reads and clears; this class does not touch it.
   */
  public static final String VERSIONS_KEY = "versions_key";

  /**
   * Registered in onCreate and removed in onDestroy, so the screen closes whenever UnpackService
   * announces that an OBB unpack has been attempted.
   */
  private BroadcastReceiver mUnpackedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      finish();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Created before onStart runs, because onStart connects it to ExpansionDownloaderService.
    mDownloaderClientStub =
        DownloaderClientMarshaller.CreateStub(this, ExpansionDownloaderService.class);
    setContentView(R.layout.expansion_checking);

    mTitleText = (TextView) findViewById(com.animation.animator.videocreator.R.id.expansion_title);
    mPB = (ProgressBar) findViewById(com.animation.animator.videocreator.R.id.extension_pb);
    mStatusText = (TextView) findViewById(com.animation.animator.videocreator.R.id.extension_capture);
    mCellMessage = findViewById(com.animation.animator.videocreator.R.id.extension_approve_cellular);
    mWiFiSettingsButton = (Button) findViewById(com.animation.animator.videocreator.R.id.extension_wifi_btn);

    mTitleText.setText(com.animation.animator.videocreator.R.string.extension_title);

    // Opens the system Wi-Fi settings so the user can connect instead of using mobile data.
    mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
      }
    });

    Button resumeOnCell = (Button) findViewById(com.animation.animator.videocreator.R.id.resumeOverCellular);
    resumeOnCell.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // Lets the service use mobile data, asks it to resume, then hides the prompt; it depends
        // on onServiceConnected having already set mRemoteService.
        mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        mRemoteService.requestContinueDownload();
        mCellMessage.setVisibility(View.GONE);
      }
    });

    LocalBroadcastManager.getInstance(this).registerReceiver(mUnpackedReceiver, new IntentFilter(UnpackService.ACTION_OBB_UNPACKING_READY));

    // Decides right away whether this screen is needed at all, and may finish it before it is
    // shown.
    doCheck();
  }

  /**
   * Asks the library to start its download service if expansion files are missing, passing a
   * PendingIntent that lets the download notification reopen this activity.
   */
  private void doCheck() {
    try {
      // Build an Intent to start this activity from the Notification
      Intent launchIntent = getIntent();
      Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
      // NEW_TASK combined with CLEAR_TOP makes a tap on the notification return to a running
      // instance rather than stack a second one.
      intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
          Intent.FLAG_ACTIVITY_CLEAR_TOP);

      // Copying the launch action and categories makes the notification intent resemble the one
      // that originally opened this screen.
      intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
      if (launchIntent.getCategories() != null) {
        for (String category : launchIntent.getCategories()) {
          intentToLaunchThisActivityFromNotification.addCategory(category);
        }
      }

      // Build PendingIntent used to open this activity from Notification
      PendingIntent pendingIntent =
          PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      // Request to start the download
      int startResult =
          DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
              pendingIntent, ExpansionDownloaderService.class);

      // Any result other than NO_DOWNLOAD_REQUIRED keeps the screen open, and the state callbacks
      // then drive the UI.
      if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
        // The DownloaderService has started downloading the files,
        // show progress
        Log.i("_OBB", "GP: need to download");

      } else {
        Log.i("_OBB", "GP: no download required");
        finish();
      }

    } catch (PackageManager.NameNotFoundException e) {
      // Only logged, so the activity stays open with no status message and no download running.
      Log.e("_OBB", "Cannot find own package! MAYDAY!");
      e.printStackTrace();
    }
  }

  /**
   * Connect the stub to our service on start.
   */
  @Override
  protected void onStart() {
    if (null != mDownloaderClientStub) {
      mDownloaderClientStub.connect(this);
    }
    super.onStart();
  }

  /**
   * Disconnect the stub from our service on stop
   */
  @Override
  protected void onStop() {
    if (null != mDownloaderClientStub) {
      mDownloaderClientStub.disconnect(this);
    }
    super.onStop();
  }

  @Override
  public void onServiceConnected(Messenger m) {
    // Wraps the service messenger in a proxy, then gives the service this client's messenger so
    // callbacks reach onDownloadStateChanged and onDownloadProgress.
    mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
    mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
  }

  /**
   * Rewrites the status text only on a real change, using the library's mapping from state to
   * string resource.
   */
  private void setState(int newState) {
    if (mState != newState) {
      mState = newState;
      mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
    }
  }

  /**
   * Maps each downloader state to a progress-bar mode and to the visibility of the cellular
   * prompt, and for failures also shows an error message and a retry button.
   */
  @Override
  public void onDownloadStateChanged(final int newState) {
    setState(newState);
    boolean showCellMessage = false;
    boolean indeterminate;
    switch (newState) {
      case STATE_IDLE:
        indeterminate = true;
        break;
      case STATE_CONNECTING:
      case STATE_FETCHING_URL:
        indeterminate = true;
        break;
      case STATE_DOWNLOADING:
        indeterminate = false;
        break;

      case STATE_FAILED_CANCELED:
      case STATE_FAILED:
      case STATE_FAILED_FETCHING_URL:
      case STATE_FAILED_UNLICENSED:
      case STATE_FAILED_SDCARD_FULL:
        Log.e("ExpansionActivity", "Error " + newState);
        indeterminate = false;
        // The event name ends with the numeric state, so each kind of failure is reported under
        // its own event.
        String event = "expansion_fail_" + newState;
        if (EnvUtils.ensureActionForUser(this, event)) {

        }
        // All five failure states share this message: a fixed failure text followed by the numeric
        // state. The progress bar and title are hidden.
        String msg = String.format(Locale.getDefault(), "%s (Error %d)", getText(com.lansatro.newvp.R.string.state_failed_fetching_url), newState);
        mStatusText.setText(msg);
        mPB.setVisibility(View.GONE);
        mTitleText.setVisibility(View.GONE);

        Button retry = (Button) findViewById(com.animation.animator.videocreator.R.id.extension_error_retry);
        retry.setVisibility(View.VISIBLE);
        // Retry calls recreate, which runs onCreate and doCheck again from scratch.
        retry.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (newState != STATE_FAILED_FETCHING_URL && newState == STATE_FAILED) {
            }

            // Retry download/verification from the start.
            recreate();
          }
        });
        break;

      case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
      case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
        indeterminate = false;
        showCellMessage = true;
        break;

      case STATE_PAUSED_BY_REQUEST:
        indeterminate = false;
        break;

      case STATE_PAUSED_ROAMING:
      case STATE_PAUSED_SDCARD_UNAVAILABLE:
        indeterminate = false;
        break;
      // Completion returns early and leaves the bar and prompt as they were; closing the screen is
      // left to the unpacking broadcast receiver.
      case STATE_COMPLETED:
        return;
      default:
        indeterminate = true;
    }
    // The prompt is visible only for the two states that need permission to use mobile data, and
    // it is changed only when its visibility differs.
    int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
    if (mCellMessage.getVisibility() != cellMessageVisibility) {
      mCellMessage.setVisibility(cellMessageVisibility);
    }

    mPB.setIndeterminate(indeterminate);
  }

  @Override
  public void onDownloadProgress(DownloadProgressInfo progress) {
    // Progress is only logged, as the overall amount done and the total; the bar's value is not
    // set here.
    Log.e("_OBB", progress.mOverallProgress + " " + progress.mOverallTotal);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mUnpackedReceiver);
  }
}
