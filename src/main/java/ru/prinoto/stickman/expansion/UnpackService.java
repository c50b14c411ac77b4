/*
 * Background worker that unpacks app content, one intent at a time on the IntentService worker
 * thread. An intent with version 0 or no version extra unpacks the embedded assets and copies the
 * demos, then sends a "stickman.assets" local broadcast. Any other version unzips the OBB at the
 * given path into a temporary folder, unpacks each pack from it, and writes a version marker file.
 * That marker is what isExpansionFileUnpacked and isOBBFileUpToDate look for, and
 * postOBBUnpackingTask is the helper that queues such a job.
 */
package ru.prinoto.stickman.expansion;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.expansion.downloader.Helpers;
import com.expansion.downloader.impl.DownloadNotification;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.DbUtils;

public class UnpackService extends IntentService {

  public static final String ACTION_OBB_UNPACKING_READY = "UnpackService.action_unpacking_ready";
  public static final String ACTION_OBB_CHECKING_READY = "UnpackService.action_obb_checking_ready";

  public static final String EXTRA_EXP_VERSION = "extra_version";
  public static final String EXTRA_PATH = "extra_path";

  public UnpackService() {
    super("UnpackService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      // An absent extra reads as 0 and selects the embedded-assets path; if that path throws an
      // IOException, the error is logged and no broadcast is sent.
      int obbVersion = intent.getIntExtra(EXTRA_EXP_VERSION, 0);
      if (obbVersion == 0) {
        try {
          unpackAssets();
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else {
        unpackOBB(obbVersion, intent.getStringExtra(EXTRA_PATH));
        // Sent after every OBB attempt, including rejected or failed ones, so
        // ExpansionCheckingActivity closes and QuickCheckerActivity updates either way.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_OBB_UNPACKING_READY));
      }
    }
  }

  private void unpackAssets() throws IOException {
    ExternalPack.unpackAllEmbedded();
    StickmanApp.copyDemosIfNeeded();
    // For one specific build type, DbUtils.unlock is also called with "all".
    if (BuildType.isAmazon()) {
      DbUtils.unlock(StickmanApp.sInstance, "all");
    }
    // Runs after the packs and demos are in place, and before listeners are told the assets are
    // ready.
    Manifest.getInstance().postLoad();
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("stickman.assets"));
  }

  private void unpackOBB(int obbVersion, String path) {
    // A version of -1 or an empty path is only logged; onHandleIntent still sends the ready
    // broadcast afterwards.
    if (obbVersion == -1 || TextUtils.isEmpty(path)) {
      Log.e("UnpackService", "OBB ERROR");
      return;
    }

    try {
      Log.i("_OBB", "unpacking version " + obbVersion);
      File tempDir = new File(StickmanApp.INTERNAL_OBB_UTIL);
      // Emptied first so that files left from an earlier run are not treated as packs.
      FileUtils.cleanDirectory(tempDir);
      ZipUtils.unpackAll(path, StickmanApp.INTERNAL_OBB_UTIL);

      File[] packs = tempDir.listFiles();
      if (packs != null) {
        for (File file : packs) {
          ExternalPack.unpackExternal(file, null);
        }
      }

      // Written only after every pack has unpacked. For example, version 7 creates 7.obbv in
      // PACKS_DIR, which isExpansionFileUnpacked(7) then finds.
      File versionMarker = new File(StickmanApp.PACKS_DIR, obbVersion + ".obbv");
      versionMarker.createNewFile();

      // промежуточную дирректорию нужно очистить
      FileUtils.cleanDirectory(tempDir);

      // Reloads the manifest after the temporary folder has been emptied again, so only the
      // unpacked packs remain.
      Manifest.getInstance().postLoad();
    } catch (Exception e) {
      // Any exception, whether from unzipping or from a single pack, skips the marker, so the
      // version still counts as not unpacked. The toast is posted to the main looper because this
      // worker thread has none.
      e.printStackTrace();
      // onHandleIntent runs on a worker thread without a Looper
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(UnpackService.this, "Cannot unpack assets. Check SD card", Toast.LENGTH_SHORT).show();
        }
      });
    }
    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(DownloadNotification.NOTIFICATION_ID);
  }

  /**
   * A mapping of 0 counts as not up to date without checking; any other value depends on its
   * marker file.
   */
  public static boolean isOBBFileUpToDate() {
    int mapped = Helpers.checkOBBMapping(StickmanApp.sInstance);
    return mapped != 0 && isExpansionFileUnpacked(mapped);
  }

  /**
   * Checks only the marker's existence, not the contents of the packs.
   */
  public static boolean isExpansionFileUnpacked(int obbVersion) {
    File versionMarker = new File(StickmanApp.PACKS_DIR, obbVersion + ".obbv");
    return versionMarker.exists();
  }

  /**
   * Queues an unpack job on this service. Passing version 0 would select the embedded-assets path
   * instead of the OBB path.
   */
  public static void postOBBUnpackingTask(Context context, int version, String path) {
    Intent unpackOBBIntent = new Intent(context, UnpackService.class);
    unpackOBBIntent.putExtra(EXTRA_EXP_VERSION, version);
    unpackOBBIntent.putExtra(EXTRA_PATH, path);
    context.startService(unpackOBBIntent);
  }
}
