package com.google.drive;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.ScrProps;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.backup.Backup;

/**
 * Creates a backup of the saved scenes and custom items. There is no Google Drive here:
 * the backup is always kept locally (extra local_only), in Backup.BACKUP_SAVED_DIR.
 */
public class CreateBackupActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    int pad = ScrProps.scale(16);
    root.setPadding(pad, pad, pad, pad);
    root.addView(new ProgressBar(this));
    TextView status = new TextView(this);
    status.setText(R.string.backup_creating);
    root.addView(status);
    setContentView(root);

    new AsyncTask<Void, Void, Object>() {
      @Override
      protected Object doInBackground(Void... params) {
        try {
          return createLocalBackup();
        } catch (Exception e) {
          return e;
        }
      }

      @Override
      protected void onPostExecute(Object result) {
        if (result instanceof File) {
          String name = ((File) result).getName();
          Toast.makeText(CreateBackupActivity.this, getString(R.string.backup_created, name), Toast.LENGTH_LONG).show();
          Backup.showBackupNotification(name);
          setResult(RESULT_OK);
        } else if (result instanceof Backup.NothingToBackupException) {
          Toast.makeText(CreateBackupActivity.this, R.string.backup_nothing, Toast.LENGTH_LONG).show();
          setResult(RESULT_CANCELED);
        } else {
          ((Exception) result).printStackTrace();
          Toast.makeText(CreateBackupActivity.this, R.string.error, Toast.LENGTH_LONG).show();
          setResult(RESULT_CANCELED);
        }
        finish();
      }
    }.execute();
  }

  private static File createLocalBackup() throws Exception {
    String name = "backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
        + StickmanApp.EXT_BACKUP;
    Pair<Backup.BackupInfo, File> archived = Backup.archiveBackup(name, false);
    File dir = new File(Backup.BACKUP_SAVED_DIR);
    dir.mkdirs();
    File target = new File(dir, name);
    if (!archived.second.renameTo(target)) {
      archived.second.delete();
      throw new IOException("Cannot move the backup to " + target);
    }
    return target;
  }
}
