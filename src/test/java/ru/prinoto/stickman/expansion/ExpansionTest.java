/*
 * Robolectric tests of the expansion file flow: QuickCheckerActivity's debug button leads either
 * to the download screen or, when an OBB file is present, to UnpackService extracting the packs
 * inside it. The first test binds ExpansionDownloaderService by hand so the checking screen talks
 * to a real service instance and shows its error state. The second builds an OBB in memory,
 * registers it for the current app version, then waits until the packs are installed and the
 * manifest knows them.
 */
package ru.prinoto.stickman.expansion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.animation.animator.videocreator.R;
import com.expansion.downloader.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.Host;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Manifest;

/** Expansion files: the OBB check (QuickCheckerActivity), its download screen, and unpacking an OBB's packs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpansionTest {

    /**
     * Builds a zip in memory from alternating entry names and contents; a content is written as is
     * when it is a byte array and as UTF-8 otherwise. An odd argument count or a name that is not
     * a String throws.
     */
    private static byte[] zip(Object... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zos.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                Object c = namesAndContents[i + 1];
                zos.write(c instanceof byte[] ? (byte[]) c : ((String) c).getBytes("UTF-8"));
                zos.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void withNoExpansionFileTheDownloadIsRefused() throws Exception {
        Application app = Host.awaitContent();
        QuickCheckerActivity checker = Robolectric.buildActivity(QuickCheckerActivity.class).setup().get();
        // The debug button starts ExpansionCheckingActivity.
        checker.findViewById(R.id.debug_init).performClick();
        Intent check = Shadows.shadowOf(checker).getNextStartedActivity();
        assertEquals(ExpansionCheckingActivity.class.getName(), check.getComponent().getClassName());

        // the download service, bound and started as the system would
        ServiceController<ExpansionDownloaderService> downloader = Robolectric.buildService(ExpansionDownloaderService.class).create();
        Intent bind = new Intent(app, ExpansionDownloaderService.class);
        // Registers the service's binder for this intent, so the activity's bindService connects
        // to this service instance.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ExpansionDownloaderService.class), downloader.get().onBind(bind));
        ExpansionCheckingActivity screen = Robolectric.buildActivity(ExpansionCheckingActivity.class, check).setup().get();
        ShadowLooper.idleMainLooper();
        TextView status = screen.findViewById(R.id.extension_capture);
        // Before the service has run, the status shows the idle state.
        assertEquals(screen.getString(R.string.state_idle), status.getText().toString());

        Intent start = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(ExpansionDownloaderService.class.getName(), start.getComponent().getClassName());
        // Runs the start command that the screen sent to the service.
        downloader.withIntent(start).startCommand(0, 1);
        ShadowLooper.idleMainLooper();

        // With no expansion file to fetch, the service reports an error that ends the status text
        // with "(Error 15)"; the retry button is shown and the screen stays open.
        assertTrue(status.getText().toString(), status.getText().toString().endsWith("(Error 15)"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.extension_error_retry).getVisibility());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theExpansionFileOfThisVersionIsUnpackedIntoThePacks() throws Exception {
        Application app = Host.awaitContent();
        byte[] hero;
        try (InputStream in = app.getResources().openRawResource(R.raw.templates)) {
            File dir = new File(app.getCacheDir(), "t");
            // Reads the template character's bytes, to be stored as the pack's only item.
            hero = java.nio.file.Files.readAllBytes(com.lansatro.commons.utils.ZipUtils.unpack(in, "ab_simple.ati", dir.getPath()).toPath());
        }
        byte[] pack = zip("meta.txt", "{\"mSysName\":\"com.obb.heroes\",\"mHumanName\":\"Heroes\",\"version\":1}",
                "manifest.xml", "<manifest><item sname=\"hero\" /></manifest>", "items/hero.ati", hero);
        // The expected OBB path for version 82; its parent directories may not exist yet.
        File obb = Helpers.getObbByVersion(app, 82);
        obb.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(obb)) {
            out.write(zip("heroes.atp", pack));
        }
        // Maps the current app version to OBB version 82, as a JSON object.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ExpansionCheckingActivity.VERSIONS_KEY, "{\"" + Helpers.getAppVersion() + "\":82}").commit();
        assertFalse(UnpackService.isOBBFileUpToDate());

        // nothing to download
        assertTrue(Robolectric.buildActivity(ExpansionCheckingActivity.class).setup().get().isFinishing());

        QuickCheckerActivity checker = Robolectric.buildActivity(QuickCheckerActivity.class).setup().get();
        checker.findViewById(R.id.debug_init).performClick();
        Host.runStartedServices();
        // Runs the started services and idles for up to 10000 ms until the checker's title reports
        // the unpacking.
        Host.idleUntil(10000, () -> "OBB is unpacked".contentEquals(checker.getTitle()));

        assertEquals("OBB is unpacked", checker.getTitle().toString());
        // A marker named after the OBB version marks it as unpacked, which isOBBFileUpToDate now
        // reports.
        assertTrue(new File(StickmanApp.PACKS_DIR, "82.obbv").isFile());
        assertTrue(UnpackService.isOBBFileUpToDate());
        assertTrue(new File(ExternalPack.getPath("com.obb.heroes", ExternalPack.ASSET.ITEMS), "hero.ati").isFile());
        assertNotNull(Manifest.getInstance().getPack("com.obb.heroes"));
        // The temporary unpacking directory is left empty.
        assertEquals(0, new File(StickmanApp.INTERNAL_OBB_UTIL).list().length);
    }
}
