/*
 * Robolectric tests of backup and restore started from the settings screen. backup() plays a whole
 * round: it taps the backup preference, presses a button in its dialog, checks that the request
 * asks for a local-only backup, runs the started activity until it finishes and hands its result
 * code back to the settings. One test restores a deleted scene and checks what the archive and the
 * notification hold; the other restores a custom item and expects an offer to buy.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.animation.animator.videocreator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.zip.ZipFile;

import com.google.drive.CreateBackupActivity;
import com.google.drive.RestoreBackupActivity;

import ru.prinoto.stickman.backup.Backup;

/** Backup and restore through the settings' backup preference (kept locally: no Google Drive here). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupTest {

    private StickmanApp mApp;

    @Before
    public void startApp() throws Exception {
        mApp = Host.awaitContent();
    }

    /** Backup in the settings, then the button of the dialog; runs the activity it starts until it finishes. */
    private Activity backup(Settings settings, int button) throws Exception {
        // The preference opens an AlertDialog; the button id chooses between create and restore.
        SettingsTest.tap(settings, "backup");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(button).performClick();
        // The settings screen starts the backup activity for a result, and its intent must ask for
        // a local-only backup.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        assertTrue(started.intent.getBooleanExtra("local_only", false));
        Shadows.shadowOf(mApp).clearNextStartedActivities();
        // The class comes from the intent's component, so whichever activity the settings chose is
        // the one run; the tests check its type afterwards.
        Activity a = Robolectric.buildActivity(
                Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent)
                .setup().get();
        // Waits, with a limit of 10000, until the activity finishes its work.
        Host.idleUntil(10000, a::isFinishing);
        // Delivers the activity's result code to the settings as the system would on return, with
        // no data.
        Shadows.shadowOf(settings).receiveResult(started.intent, Shadows.shadowOf(a).getResultCode(), null);
        return a;
    }

    @Test
    public void aDeletedSceneComesBackFromTheBackup() throws Exception {
        File scene = new File(SceneManager.doSave(SceneManagerTest.posedScene(), "mine", null));
        Settings settings = SettingsTest.settings(null);

        Activity create = backup(settings, R.id.backup_what_create);
        assertTrue(create instanceof CreateBackupActivity);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(create).getResultCode());
        // After a single backup there is exactly one archive in the backup folder.
        File[] backups = new File(Backup.BACKUP_SAVED_DIR).listFiles();
        assertEquals(1, backups.length);
        try (ZipFile zip = new ZipFile(backups[0])) {
            assertTrue(zip.getEntry(scene.getName()) != null);
            // The archive holds the user's saved scene but not demo_walk.ats.
            assertTrue(zip.getEntry("demo_walk.ats") == null);
        }
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = Shadows.shadowOf(Shadows.shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Tapping the notification would open with the archive's file name under the extra
        // "hightlight".
        assertEquals(backups[0].getName(), tap.getStringExtra("hightlight"));
        assertEquals(mApp.getString(R.string.backup_can_be_long1),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Changed to 7 bytes after the backup; the last assertion shows that the restore leaves
        // this file as it now is.
        File best = new File(StickmanApp.SAVED_DIR, "best_dance.ats");
        java.nio.file.Files.write(best.toPath(), "changed".getBytes());

        assertTrue(scene.delete());
        Activity restore = backup(settings, R.id.backup_what_restore);
        assertTrue(restore instanceof RestoreBackupActivity);
        // The backup list is the second child of the first view under the content root.
        ListView list = (ListView) ((android.view.ViewGroup) ((android.view.ViewGroup) restore.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // Picks the first row of the backup list.
        list.performItemClick(null, 0, 0);
        // The restore runs in the background, so the test waits for its completion toast.
        Host.idleUntil(10000, () -> mApp.getString(R.string.restore_is_ready).equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(scene.isFile());
        // The deleted scene is back and loads with two frames.
        assertEquals(2, SceneManager.getInstance().getSceneFromPath(scene.getPath()).getFramesNumber());
        assertEquals(mApp.getString(R.string.restore_is_ready), ShadowToast.getTextOfLatestToast());
        assertEquals(7, best.length());
    }

    @Test
    public void aRestoredItemIsOfferedForSaleWhenNothingIsBought() throws Exception {
        // A custom item file for the backup to carry.
        File item = new File(StickmanApp.CUSTOM_ITEMS_DIR, "hero.ati");
        java.nio.file.Files.write(item.toPath(), "item".getBytes());
        Settings settings = SettingsTest.settings(null);
        backup(settings, R.id.backup_what_create);
        assertTrue(item.delete());

        Activity restore = backup(settings, R.id.backup_what_restore);
        ListView list = (ListView) ((android.view.ViewGroup) ((android.view.ViewGroup) restore.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        list.performItemClick(null, 0, 0);
        // Polls until the latest dialog is the one whose positive button reads the buy string; an
        // earlier dialog, or none, may be showing first.
        Host.idleUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && mApp.getString(R.string.buy).equals(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()));

        // The item is restored before the offer is shown.
        assertTrue(item.isFile());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.backup_restriction_msg), Shadows.shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing buy starts the purchase screen from the restore activity.
        assertEquals("checkout.app.PurchaseActivity3", Shadows.shadowOf(restore).getNextStartedActivity().getComponent().getClassName());
    }
}
