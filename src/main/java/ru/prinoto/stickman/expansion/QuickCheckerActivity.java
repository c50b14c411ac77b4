/*
 * Debug screen for driving the expansion-file flow by hand. Its buttons run the check, delete the
 * downloaded OBB files, clear the stored versions preference, empty a test folder on external
 * storage, and log the current mapping and folder contents. init uses the OBB mapping reported by
 * Helpers: if no version is mapped or its file is missing, it opens ExpansionCheckingActivity;
 * otherwise it starts unpacking unless the version marker already exists. A local broadcast from
 * UnpackService, registered in onCreate and removed in onDestroy, updates the title and shows a
 * toast.
 */
package ru.prinoto.stickman.expansion;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.animation.animator.videocreator.R;
import com.expansion.downloader.Helpers;

import java.io.File;

public class QuickCheckerActivity extends Activity {

  /**
   * Public static flag that turns on the extra logging in startUnpackingTask and needToUpdateObb.
   */
  public static boolean DEBUG = true;

  private BroadcastReceiver mUnpackedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      onObbIsReady();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.obb_debug);

    findViewById(R.id.debug_init).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        init();
      }
    });

    findViewById(R.id.debug_delete_obb).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Deletes each entry in the download save folder without recursing; listFiles returns null
        // when the folder is missing or unreadable, hence the null check.
        File dir = new File(Helpers.getSaveFilePath(getApplicationContext()));

        File[] obbs = dir.listFiles();
        if (obbs != null) {
          for (File obb : obbs) {
            Log.e("_OBB", "deleting " + obb.getName());
            obb.delete();
          }
        }
      }
    });

    findViewById(R.id.debug_delete_setting).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences pr = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // commit writes synchronously, so the key is gone from disk before the click handler
        // returns.
        pr.edit().remove(ExpansionCheckingActivity.VERSIONS_KEY).commit();
      }
    });

    findViewById(R.id.debug_delete_sd).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Empties the exp_test folder at the root of external storage, one level deep.
        File[] ff = new File(Environment.getExternalStorageDirectory(), "exp_test").listFiles();
        if (ff != null && ff.length != 0) {
          for (File f : ff) {
            f.delete();
          }
        }
      }
    });

    findViewById(R.id.debug_state).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences pr = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Log.i("STATE", "mapping " + pr.getString(ExpansionCheckingActivity.VERSIONS_KEY, "-"));

        Log.i("_OBB", "OBB dir:");
        File[] ff = new File(Helpers.getSaveFilePath(QuickCheckerActivity.this)).listFiles();
        if (ff != null && ff.length != 0) {
          for (File f : ff) {
            // Sizes are logged in thousands of bytes; for example, a 2,500,000-byte file prints as
            // 2500.0.
            Log.i("_OBB", f.getName() + " " + f.length() / 1000f);
          }
        } else {
          Log.i("_OBB", "is empty");
        }
        Log.i("_OBB", "SD dir:");
        ff = new File(Environment.getExternalStorageDirectory(), "exp_test").listFiles();
        if (ff != null && ff.length != 0) {
          for (File f : ff) {
            Log.i("_OBB", f.getName());
          }
        } else {
          Log.i("_OBB", "is empty");
        }
      }
    });

    LocalBroadcastManager.getInstance(this).registerReceiver(mUnpackedReceiver, new IntentFilter(UnpackService.ACTION_OBB_UNPACKING_READY));
  }

  /**
   * If the mapping is -1 or the mapped file is gone, the download screen opens. If the file exists
   * but has no marker, unpacking starts. If both exist, nothing happens.
   */
  private void init() {
    if (needToUpdateObb()) {
      Intent intent = new Intent(this, ExpansionCheckingActivity.class);
      startActivity(intent);
    } else {
      if (!obbIsUnpacked()) {
        startUnpackingTask();
        setTitle("Unpacking..");
      }
    }
  }

  /**
   * Runs on the main thread from the local broadcast, after UnpackService has attempted an unpack.
   */
  private void onObbIsReady() {
    setTitle("OBB is unpacked");
    Toast.makeText(this, "OBB is unpacked", Toast.LENGTH_SHORT).show();
  }

  /**
   * Unpacks the currently mapped version from the absolute path of its OBB file.
   */
  private void startUnpackingTask() {
    int obbVersion = Helpers.checkOBBMapping(this);
    String path = Helpers.getObbByVersion(this, obbVersion).getAbsolutePath();
    if (DEBUG) Log.d("_OBB", "starting unpacking task for v" + obbVersion);
    Helpers.startObbUnpackingService(this, obbVersion, path);
  }

  private boolean needToUpdateObb() {
    if (DEBUG) {
      Log.d("_OBB", "checking obb mapping for " + Helpers.getAppVersion());
      Helpers.printObbMapping(this);
    }
    int obbVersion = Helpers.checkOBBMapping(this);
    // A mapping of -1 means no version is known. For example, if version 5 is mapped but its file
    // has been deleted, the result is still true.
    return obbVersion == -1 || !Helpers.getObbByVersion(this, obbVersion).exists();
  }

  private boolean obbIsUnpacked() {
    int obbVersion = Helpers.checkOBBMapping(this);
    // init calls this only after needToUpdateObb returned false, so reaching -1 here means the
    // mapping changed in between.
    if (obbVersion == -1) throw new IllegalStateException();
    return UnpackService.isExpansionFileUnpacked(obbVersion);
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mUnpackedReceiver);
  }
}
