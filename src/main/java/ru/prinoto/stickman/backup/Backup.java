/*
 * Packs the user's saved scenes and custom items into a zip in the external util directory and
 * unpacks such archives back, adding only files that are not already on the device. archiveBackup
 * counts each kind of entry in a BackupInfo, and restoreFromBackup returns the names of the custom
 * items it added. restoreLocalBackup runs the restore off the UI thread, then refreshes the custom
 * pack, broadcasts "action_saved", and either opens the designer with the restored items or offers
 * a purchase. The other helpers post a notification that leads to RestoreBackupActivity, show a
 * hint dialog and manage a shared "temp.backup" file.
 */
package ru.prinoto.stickman.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import com.animation.animator.videocreator.R;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.google.drive.RestoreBackupActivity;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.skeleton.EditorLandingActivity;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.IntentConnections;

/**
 * 
 * Creating and restoring backup archives of saved scenes and custom items.
 *
 */
public class Backup {

  public static final String TAG = "stickman.backup";

  public static final String BACKUP_SAVED_DIR = StickmanApp.APP_DIR + "/BACKUP";

  /**
   * Counters filled by archiveBackup; toString serializes every field to JSON with the app's
   * shared Gson instance.
   */
  public static class BackupInfo {
    public String name;
    public int scenes;
    public int bgs;
    public int items;

    @Override
    public String toString() {
      return StickmanApp.sGson.toJson(this);
    }

    /**
     * True only when all three counters are zero; archiveBackup uses this to reject an archive it
     * wrote with no entries.
     */
    public boolean isEmpty() {
      return scenes == 0 && items == 0 && bgs == 0;
    }
  };

  /**
   * Thrown by archiveBackup after the zip is closed, so an empty archive file is still left on
   * disk.
   */
  public static class NothingToBackupException extends Exception {
    
  }
  
  /**
   * Thrown when stopIfExists is set and an archive with the same name is still present; a toast
   * and a log line report it first.
   */
  public static class TooFrequentException extends Exception {
    
  }
  
  
  /**
   * Returns the counts and the finished zip named name under EXTERNAL_UTIL; entries are stored by
   * bare file name, so a scene and an item with the same name would make putNextEntry throw a
   * ZipException.
   */
  public static Pair<BackupInfo, File> archiveBackup(String name, boolean stopIfExists) throws Exception {

    File saveArch = new File(StickmanApp.EXTERNAL_UTIL, name);

    if (stopIfExists && saveArch.exists()) {
      String msg = name + " is still waiting to be uploaded";
      Toast.makeText(StickmanApp.sInstance, msg, Toast.LENGTH_SHORT).show();
      Log.d(TAG, msg);
      throw new TooFrequentException();
    }

    // Deleting and recreating the file makes the zip start empty even when stopIfExists is false
    // and an older archive exists.
    saveArch.delete();
    saveArch.createNewFile();

    BackupInfo backupInfo = new BackupInfo();
    backupInfo.name = name;

    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(saveArch));

    // Saved scenes
    File saved = new File(StickmanApp.SAVED_DIR);
    // listFiles returns null when the directory is missing or unreadable, so the section is then
    // skipped rather than failing.
    File[] scenes = saved.listFiles();
    if (scenes != null) {
      for (File s : scenes) {
        if (!s.getName().startsWith("demo_") && !s.getName().startsWith("~")) { // no demo scenes and broken
                                                                                // files which begin with ~
          ZipEntry ze = new ZipEntry(s.getName());
          zos.putNextEntry(ze);
          FileInputStream in = new FileInputStream(s);
          try {
            IOUtils.copyLarge(in, zos);
          } finally {
            in.close();
          }
          zos.closeEntry();
          Log.d(TAG, "Adding scene " + s.getName());
          backupInfo.scenes++;
        }
      }
    }

    // custom items 
    File customItems = new File(StickmanApp.CUSTOM_ITEMS_DIR);
    File[] items = customItems.listFiles();
    if (items != null) {
      // Unlike scenes, custom item files are not filtered by prefix: every entry listed in the
      // directory is added.
      for (File i : items) {
        ZipEntry ze = new ZipEntry(i.getName());
        zos.putNextEntry(ze);
        FileInputStream in = new FileInputStream(i);
        try {
          IOUtils.copyLarge(in, zos);
        } finally {
          in.close();
        }
        zos.closeEntry();
        Log.d(TAG, "Adding item " + i.getName());
        backupInfo.items++;
      }
    }

    // Closing writes the zip's central directory, so it must come before the file is returned; it
    // also runs before the empty check.
    IOUtils.closeQuietly(zos);
    
    if (backupInfo.isEmpty()) {
      throw new NothingToBackupException();
    }
    
    return new Pair<>(backupInfo, saveArch);
  }

  /**
   * Unpacks scenes and custom items that don't exist yet.
   * 
   * @param archive backup archive
   * @return names of the restored custom items, null if failed
   */
  public static ArrayList<String> restoreFromBackup(final File archive) {
    ArrayList<String> result = new ArrayList<>();
    try {
      ZipFile zipFile = new ZipFile(archive);
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry ze = entries.nextElement();
        // The extension alone picks the destination: ".ats" goes to SAVED_DIR, ".ati" to
        // CUSTOM_ITEMS_DIR, and any other entry is ignored.
        if (ze.getName().endsWith(".ats")) { // scenes
          File existing = new File(StickmanApp.SAVED_DIR, ze.getName());
          // Existing files are never overwritten; if SAVED_DIR already has a.ats, the copy inside
          // the backup is skipped.
          if (!existing.exists()) {
            ZipUtils.unpack(archive.getAbsolutePath(), ze.getName(), StickmanApp.SAVED_DIR);
          }
        } else if (ze.getName().endsWith(".ati")) { // items
          File existing = new File(StickmanApp.CUSTOM_ITEMS_DIR, ze.getName());
          if (!existing.exists()) {
            File unpacked = ZipUtils.unpack(archive.getAbsolutePath(), ze.getName(),
                StickmanApp.CUSTOM_ITEMS_DIR);
            // Only newly unpacked items are recorded, so an empty list means success with nothing
            // new to show in the designer.
            result.add(unpacked.getName());
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      // Any exception discards the partial list and returns null, but files already unpacked stay
      // on disk.
      result = null;
    }
    return result;
  }
  
  
  
  public static void cloudBackup(final Activity ctx) {
  }
  
  public static void showBackupNotification(String backupName) {
    Context ctx = StickmanApp.sInstance;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

    Intent resultIntent = new Intent(ctx, RestoreBackupActivity.class);
    // The receiving activity must read the key exactly as written here.
    resultIntent.putExtra("hightlight", backupName);
    // A random request code keeps this PendingIntent from matching an earlier one with a different
    // extra, and the random notification id below lets each notification appear separately instead
    // of replacing the previous one.
    PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, new Random().nextInt(),
        resultIntent, PendingIntent.FLAG_IMMUTABLE);

    nm.notify(
        new Random().nextInt(),
        new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.backup_notification)
            .setContentTitle(ctx.getString(com.animation.animator.videocreator.R.string.appname))
            .setContentText(ctx.getString(com.animation.animator.videocreator.R.string.backup_is_on_drive))
            .setContentIntent(resultPendingIntent)
            .setAutoCancel(true).setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/2131165184"))
            .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.backup_notification_large)).build()
        );
  }
  
  /**
   * Returns the fixed "temp.backup" file, creating it empty only when absent, so existing content
   * is kept; deleteTempFile removes the same path.
   */
  public static File getTempFile() throws IOException {
    File target = new File(StickmanApp.EXTERNAL_UTIL, "temp.backup");
    if (!target.exists()) {
      target.createNewFile();
    }
    return target;
  }
  
  public static void deleteTempFile() {
    File target = new File(StickmanApp.EXTERNAL_UTIL, "temp.backup");
    target.delete();
  }
  
  @Deprecated
  public static boolean checkBackupArchive() {
    // Looks only for BACKUP.zip directly in APP_DIR, not for archives that archiveBackup writes
    // under EXTERNAL_UTIL.
    File saveArch = new File(StickmanApp.APP_DIR, "BACKUP.zip");
    return saveArch.exists();
  }

  /**
   * The optional listener receives the same dialog and button index before the dialog is
   * dismissed.
   */
  public static void showBackupHint(Activity ctx, final DialogInterface.OnClickListener listener) {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
    dialogBuilder.setTitle(com.animation.animator.videocreator.R.string.backup_can_be_long1);
    dialogBuilder.setMessage(com.animation.animator.videocreator.R.string.backup_can_be_long2);

    dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
          listener.onClick(dialog, which);
        }
        dialog.dismiss();
      }
    });

    Dialog dialog = dialogBuilder.create();
    dialog.show();
  }
  
  @Deprecated
  public static void restoreLocalBackup(final Activity ctx, final File file) {
    // doInBackground runs the zip work off the main thread, and onPostExecute runs on the UI
    // thread, where the toasts, broadcast and dialogs are allowed; ctx must still be a live
    // activity by then.
    new AsyncTask<Void, Void, ArrayList<String>>() {
      @Override
      protected ArrayList<String> doInBackground(Void... params) {
        return restoreFromBackup(file);
      }

      @Override
      protected void onPostExecute(ArrayList<String> item) {
        // A null list is the failure signal from restoreFromBackup.
        if (item == null) {
          Toast.makeText(ctx, com.lansatro.newvp.R.string.error, Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(ctx, com.animation.animator.videocreator.R.string.restore_is_ready, Toast.LENGTH_LONG).show();
          // The custom pack is refreshed and "action_saved" broadcast so screens listing scenes
          // and items reload what was unpacked.
          Manifest.getInstance().updateCustomPack();
          Intent i = new Intent("action_saved");
          LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);

          // if items, offer to start designer
          if (!item.isEmpty()) {
            // When items were restored, an unlocked user goes straight to the designer with their
            // names, and others get a dialog whose button starts the purchase intent.
            if (DbUtils.isUnlocked(ctx, "")) {
              Intent startDesigner = new Intent(ctx, EditorLandingActivity.class);
              startDesigner.setAction("restored");
              startDesigner.putStringArrayListExtra("extra_restored", item);
              ctx.startActivity(startDesigner);
            } else {
              AlertDialog.Builder b = new AlertDialog.Builder(ctx);
              b.setTitle(com.animation.animator.videocreator.R.string.warning);
              b.setMessage(com.animation.animator.videocreator.R.string.backup_restriction_msg);
              b.setPositiveButton(com.animation.animator.videocreator.R.string.buy, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  ctx.startActivity(IntentConnections.purchase());
                  dialog.dismiss();
                }
              });
              b.create().show();
            }
          }
        }
      }
    }.execute();
  }
  
}
