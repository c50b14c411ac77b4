/*
 * These Robolectric tests hand EntryActivity a VIEW Intent for a file in a temporary folder and
 * check the outcome for each kind of file. A cartoon is copied into the saved directory and
 * played. A character joins the custom items and is previewed. A pack is installed into Manifest,
 * and a pack without meta is refused with a toast. A background is stored under its own name, and
 * an unrecognised zip is ignored. Each test builds its input on disk, opens it, then inspects the
 * next started activity, files on disk and Manifest state.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.units.Manifest;

/** Opening a shared file with the app (a VIEW Intent to EntryActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntryActivityTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so inputs never leak between
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StickmanApp mApp;

    @Before
    public void startApp() throws Exception {
        // The returned app instance supplies resources and records started activities for the
        // assertions.
        mApp = Host.awaitContent();
    }

    private EntryActivity open(File file) {
        // Only create() is driven, so every check that follows without waiting must already hold
        // once creation returns.
        return Robolectric.buildActivity(EntryActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
                .create().get();
    }

    /** The template character that ships with the app, as a shared .ati file. */
    private File templateItem() throws Exception {
        // The empty placeholder reserves the .ati name that the unpacked template is then moved
        // onto.
        File ati = tmp.newFile("shared.ati");
        try (InputStream in = mApp.getResources().openRawResource(R.raw.templates)) {
            ZipUtils.unpack(in, "ab_simple.ati", tmp.getRoot().getPath()).renameTo(ati);
        }
        return ati;
    }

    /**
     * Arguments alternate entry name and content, so their count must be even. A File content is
     * copied byte for byte, and a String is written as UTF-8; for example, zip(f, "a.txt", "hi")
     * writes one two-byte entry.
     */
    public static void zip(File dst, Object... namesAndContents) throws Exception {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dst))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zos.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                Object c = namesAndContents[i + 1];
                zos.write(c instanceof File ? java.nio.file.Files.readAllBytes(((File) c).toPath()) : ((String) c).getBytes("UTF-8"));
                zos.closeEntry();
            }
        }
    }

    @Test
    public void aSharedCartoonIsCopiedToTheSavedOnesAndPlayed() throws Exception {
        File shared = tmp.newFile("from_a_friend.ats");
        String saved = SceneManager.doSave(SceneManagerTest.posedScene(), "friends", null);
        // Moving the saved scene to a .ats name makes the extension, not the save location, decide
        // how the file is handled.
        new File(saved).renameTo(shared);

        EntryActivity entry = open(shared);

        Intent play = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertEquals(FullPreviewOld.class.getName(), play.getComponent().getClassName());
        File copy = new File(play.getStringExtra("full_path"));
        // Canonical forms are compared so that relative paths or links to the same directory still
        // match.
        assertEquals(new File(StickmanApp.SAVED_DIR).getCanonicalFile(), copy.getParentFile().getCanonicalFile());
        // The copy must load back as a scene with the two frames of the posed source.
        assertEquals(2, SceneManager.getInstance().getSceneFromPath(copy.getPath()).getFramesNumber());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void aSharedCharacterJoinsTheCustomItems() throws Exception {
        EntryActivity entry = open(templateItem());

        assertTrue(new File(StickmanApp.CUSTOM_ITEMS_DIR, "ab_simple.ati").isFile());
        Intent preview = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertEquals(ItemPreview.class.getName(), preview.getComponent().getClassName());
        assertEquals("ab_simple", preview.getStringExtra("item"));
        assertNotNull(Manifest.getInstance().findItemByFullName("@:ab_simple"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void aSharedPackIsInstalledAndListedInTheCatalogue() throws Exception {
        File pack = tmp.newFile("heroes.atp");
        zip(pack, "meta.txt", "{\"mSysName\":\"com.friend.heroes\",\"mHumanName\":\"Heroes\",\"version\":1}",
                "manifest.xml", "<manifest><item sname=\"hero\" /></manifest>",
                "items/hero.ati", templateItem());

        open(pack);
        // The pack becomes visible in Manifest only later, so this polls for it with a limit of
        // 5000 instead of asserting at once.
        Host.idleUntil(5000, () -> Manifest.getInstance().getPack("com.friend.heroes") != null);

        assertTrue(new File(ExternalPack.getPath("com.friend.heroes", ExternalPack.ASSET.ITEMS), "hero.ati").isFile());
        Manifest.Pack installed = Manifest.getInstance().getPack("com.friend.heroes");
        assertNotNull(installed);
        assertEquals("hero", installed.mItems.get(0).mSystemName);
        // Installing a new pack must leave the built-in "common" pack registered.
        assertNotNull(Manifest.getInstance().getPack("common"));
    }

    @Test
    public void aPackWithoutMetaIsRefused() throws Exception {
        File pack = tmp.newFile("heroes.atp");
        // The same pack as above, but without meta.txt.
        zip(pack, "manifest.xml", "<manifest><item sname=\"hero\" /></manifest>", "items/hero.ati", templateItem());

        open(pack);

        assertEquals("Meta error", ShadowToast.getTextOfLatestToast());
        assertTrue(ExternalPack.getPacks().isEmpty());
    }

    @Test
    public void aSharedPaintedBackgroundKeepsItsName() throws Exception {
        File bg = tmp.newFile("sunset.atb");
        // The PNG entries are empty; only the stored name, sunset.zip derived from sunset.atb, is
        // checked.
        zip(bg, "bg.png", tmp.newFile("bg.png"), "thumb.png", tmp.newFile("thumb.png"));

        EntryActivity entry = open(bg);

        assertTrue(new File(StickmanApp.CUSTOM_BG_DIR, "sunset.zip").isFile());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void aFileOfNoKnownKindIsLeftAlone() throws Exception {
        File other = tmp.newFile("notes.zip");
        zip(other, "notes.txt", "hello");

        EntryActivity entry = open(other);

        assertTrue(entry.isFinishing());
        // A zip of no known kind starts no activity and is not stored as a background.
        assertNull(Shadows.shadowOf(mApp).getNextStartedActivity());
        assertFalse(new File(StickmanApp.CUSTOM_BG_DIR, "notes.zip").exists());
    }
}
