/*
 * Drives the Settings screen the way a user does, through Robolectric, and checks the effects on
 * the app's settings, dialogs, clipboard, purchases, the file system and the item Manifest. start,
 * settings, screen and tap find and click preference rows by key and drain the main looper after
 * each step, so a test can read results right away. templateItem copies the bundled ab_simple.ati
 * out of the raw templates zip. Items reached by tapping in one activity are started by hand from
 * the Intent that the shadow application recorded, since Robolectric launches nothing by itself.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

import ru.prinoto.stickman.editor2.pack.CreatePackActivity;
import ru.prinoto.stickman.editor2.skeleton.CustomUnitIO;
import ru.prinoto.stickman.editor2.skeleton.UnitDrawingScene;
import ru.prinoto.stickman.share.ShareFragment;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.GiftCodeFragment;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ZipUtils;

/** The settings screen, its items sub-screen and About. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Host.Device.class)
public class SettingsTest {

    private StickmanApp mApp;

    @Before
    public void startApp() throws Exception {
        mApp = Host.awaitContent();
    }

    /**
     * Runs every task queued on the main looper, such as posted clicks and dialog callbacks.
     */
    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, and idle() then lets
     * its posted work finish.
     */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    static Settings settings(Intent intent) {
        // A null intent opens the top-level settings screen; a passed intent can select a
        // sub-screen instead.
        return start(Settings.class, intent == null ? new Intent(RuntimeEnvironment.getApplication(), Settings.class) : intent);
    }

    static PreferenceFragment screen(Activity settings) {
        // The preference fragment is placed in the activity's content view, so it is looked up by
        // that id.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of the preference with this key, as a user does. */
    static void tap(Activity settings, String key) {
        // Rows are found through the adapter, whose items are the Preference objects, and not
        // through child views, which only exist once laid out.
        ListView list = (ListView) screen(settings).getView().findViewById(android.R.id.list);
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object p = a.getItem(i);
            if (p instanceof android.preference.Preference && key.equals(((android.preference.Preference) p).getKey())) {
                // A row click on the preference list makes the matching preference handle the
                // click, as a tap would.
                list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
                idle();
                return;
            }
        }
        // Fails the test at once when the key is absent, instead of letting it pass without
        // clicking.
        throw new AssertionError("no preference " + key);
    }

    /** The template character that ships with the app, as an .ati file. */
    private File templateItem(File ati) throws Exception {
        try (InputStream in = mApp.getResources().openRawResource(R.raw.templates)) {
            // The entry is unpacked under its own name into the target's directory and then
            // renamed to the requested file; when both names match, as with ab_simple.ati, the
            // rename keeps the file in place.
            ZipUtils.unpack(in, "ab_simple.ati", ati.getParent()).renameTo(ati);
        }
        return ati;
    }

    @Test
    public void aTickedCheckboxReachesTheAppSettings() {
        Settings s = settings(null);
        // Whatever the starting value, the tap must invert it.
        boolean grid = StickmanApp.getSettings().mShowGrid;

        tap(s, "showGridPref");

        assertEquals(!grid, StickmanApp.getSettings().mShowGrid);
        // Reloading the settings keeps the new value, showing that the checkbox wrote it to
        // storage and did not only change memory.
        mApp.updateSettings();
        assertEquals(!grid, StickmanApp.getSettings().mShowGrid);
    }

    @Test
    public void theSkeletonColourIsPickedInTheColourDialog() {
        Settings s = settings(null);

        tap(s, "skeletonPref");
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((ColorPicker) picker.findViewById(R.id.picker)).setColor(0xFF3366CC);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(0xFF3366CC, StickmanApp.getSettings().mSkeletonColor);
    }

    @Test
    public void aboutShowsTheVersionTermsAndCopiesTheDeviceId() {
        Settings s = settings(null);
        tap(s, "about");
        // The tap only records the About intent; the test starts the activity from it.
        Intent i = Shadows.shadowOf(mApp).getNextStartedActivity();
        About about = start(About.class, i);

        TextView descr = (TextView) about.findViewById(R.id.about_descr);
        assertTrue(descr.getText().toString().contains("Version " + EnvUtils.getVersionName()));

        about.findViewById(R.id.about_terms).performClick();
        CharSequence terms = Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage();
        // The terms arrive as multi-line text.
        assertTrue(terms.toString().contains("\n"));

        about.findViewById(R.id.device_id).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ClipboardManager cb = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(StickmanApp.sAndroidId, cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aGiftCodeUnlocksAllAndAWrongOneNothing() {
        Settings s = settings(null);
        tap(s, "gift_code");
        DialogFragment gift = (DialogFragment) s.getFragmentManager().findFragmentByTag("gift");
        android.view.View v = gift.getView();
        EditText input = (EditText) v.findViewById(R.id.gift_input);
        String id = ((TextView) v.findViewById(R.id.gift_id)).getText().toString();
        // The dialog shows the device id the code is checked against; here it must match this
        // exact string.
        assertEquals("9774d56d682e", id);

        // Sixteen hex digits that are not the hash of the id, so the code is refused and nothing
        // is stored.
        input.setText("0123456789abcdef");
        v.findViewById(R.id.gift_ok).performClick();
        assertEquals("WRONG CODE", ShadowToast.getTextOfLatestToast());
        assertTrue(DbUtils.getPurchases(mApp).isEmpty());

        // The accepted code is the MD5 hash of the shown id, computed by the fragment's own
        // helper.
        input.setText(GiftCodeFragment.getMd5Hash(id));
        v.findViewById(R.id.gift_ok).performClick();
        idle();
        assertTrue(DbUtils.isUnlocked(mApp, "christmas"));
        // A valid code stores the single record "all", and that record also makes "christmas"
        // count as unlocked.
        assertEquals(Collections.singleton("all"), DbUtils.getPurchases(mApp));
    }

    @Test
    public void anItemIsOpenedFromStorageThroughTheFilePicker() throws Exception {
        Settings s = settings(null);
        tap(s, "settings_items");
        // The items sub-screen is opened from the intent the tap recorded.
        Settings items = settings(Shadows.shadowOf(mApp).getNextStartedActivity());
        assertTrue(screen(items) instanceof ItemSettingsFragment);
        File ati = templateItem(new File(Environment.getExternalStorageDirectory(), "hero.ati"));
        // A file with another extension, which the picker must not list.
        new File(ati.getParent(), "notes.txt").createNewFile();

        tap(items, "openFromSD");
        Intent pick = Shadows.shadowOf(mApp).getNextStartedActivity();
        // The picker is asked for item, pack and obb files only.
        assertEquals(Arrays.asList(".ati", ".atp", ".obb"), Arrays.asList(pick.getStringArrayExtra("formats")));
        ExFilePickerActivity picker = start(ExFilePickerActivity.class, pick);
        ListView list = picker.getListView();
        // Stays -1 when hero.ati is not listed, and the click below then hits no row.
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            assertFalse("notes.txt".equals(list.getItemAtPosition(i)));
            if ("hero.ati".equals(list.getItemAtPosition(i))) row = i;
        }
        list.performItemClick(null, row, row);

        // The picker's choice opens EntryActivity, which installs the item under the name stored
        // inside it, ab_simple.ati, not the file name hero.ati.
        start(EntryActivity.class, Shadows.shadowOf(mApp).getNextStartedActivity());
        assertTrue(new File(StickmanApp.CUSTOM_ITEMS_DIR, "ab_simple.ati").isFile());
        // "@" is the pack prefix of the user's own items.
        assertNotNull(Manifest.getInstance().findItemByFullName("@:ab_simple"));
    }

    @Test
    public void theUserPacksItemsAreExportedAsANamedPackThatInstallsAgain() throws Exception {
        // an item saved as "Tom & Jerry" (the save dialog makes its system name of it) and the template
        UnitDrawingScene scene = UnitDrawingScene.getInstance();
        // The template is copied to the cache as tom.ati and loaded into the skeleton editor's
        // scene.
        CustomUnitIO.loadItemFromPath(templateItem(new File(mApp.getCacheDir(), "tom.ati")).getPath(), scene);
        scene.unit().mMeta.name = "Tom & Jerry";
        // Saved with the system name Tom_&_Jerry in pack "@", while the human name keeps the
        // spaces.
        CustomUnitIO.save(scene, StickmanApp.CUSTOM_ITEMS_DIR + "/Tom_&_Jerry.ati", "Tom_&_Jerry", "@", null, false);
        templateItem(new File(StickmanApp.CUSTOM_ITEMS_DIR, "ab_simple.ati"));
        // Re-reads CUSTOM_ITEMS_DIR so both files become items of the "@" pack before they are
        // added.
        Manifest.getInstance().updateCustomPack();
        for (String name : new String[] {"Tom_&_Jerry", "ab_simple"}) {
            Manifest.getInstance().addItemToUDF("@:" + name);
        }
        File exported = new File(Environment.getExternalStorageDirectory(), "AnimatingTouch/exported_items");
        exported.mkdirs();
        // A stale file in the export folder; the assertion below shows that exporting removes it.
        new File(exported, "old.ati").createNewFile();

        // EXTRA_SUB_ITEMS opens the items sub-screen directly.
        Settings items = settings(new Intent(mApp, Settings.class).putExtra(Settings.EXTRA_SUB_ITEMS, true));
        tap(items, "prepare_export_items");

        String[] copied = exported.list();
        Arrays.sort(copied);
        assertEquals(Arrays.asList("Tom_&_Jerry.ati", "ab_simple.ati"), Arrays.asList(copied));
        // The toast counts the copied items, here 2.
        assertEquals("Copied 2 items", ShadowToast.getTextOfLatestToast());
        CreatePackActivity create = start(CreatePackActivity.class, Shadows.shadowOf(mApp).getNextStartedActivity());
        EditText name = create.findViewById(R.id.create_pack_name);
        // Expected pack file: "Друзья & Co" is lowercased, its run of spaces and "&" becomes one
        // underscore, and "my." is prefixed, giving my.друзья_co next to the export folder.
        File atp = new File(exported.getParentFile(), "my.друзья_co.atp");
        create.findViewById(R.id.create_pack_ok).performClick();
        // An empty name is refused with a field error and writes no file.
        assertNotNull(name.getError());
        assertFalse(atp.exists());
        name.setText("Друзья & Co");
        create.findViewById(R.id.create_pack_ok).performClick();
        // A second pack from the same items; "AC\DC" is expected to give my.ac_dc.
        name.setText("AC\\DC");
        create.findViewById(R.id.create_pack_ok).performClick();

        // Opening a pack file with ACTION_VIEW installs it through EntryActivity.
        start(EntryActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(atp)));
        start(EntryActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(atp.getParent(), "my.ac_dc.atp"))));
        // Installation finishes in the background, so the test waits up to 5 seconds for both
        // packs.
        Host.idleUntil(5000, () -> Manifest.getInstance().getPack("my.друзья_co") != null && Manifest.getInstance().getPack("my.ac_dc") != null);
        Manifest.Pack pack = Manifest.getInstance().getPack("my.друзья_co");
        // The pack keeps the name as typed, not its file-safe id.
        assertEquals("Друзья & Co", pack.getTranslatedName());
        assertEquals("AC\\DC", Manifest.getInstance().getPack("my.ac_dc").getTranslatedName());
        assertEquals(2, pack.mItems.size());
        // Inside the pack the item keeps its system name and its human name "Tom & Jerry".
        assertEquals("Tom & Jerry", Manifest.getInstance().findItemByFullName("my.друзья_co:Tom_&_Jerry").mHumanName);
        SceneManager.getInstance().loadEmptyScene();
        Scene cartoon = SceneManager.getInstance().getCurrentScene();
        Unit unit = cartoon.instantiateItem(Manifest.getInstance().findItemByFullName("my.ac_dc:Tom_&_Jerry"), new UPoint(100, 100), cartoon.currentFrame());
        // A placed unit takes the full name of its item, pack id included.
        assertEquals("my.ac_dc:Tom_&_Jerry", unit.getName());
    }

    @Test
    public void theYouTubeAccessIsRevokedFromTheContextMenu() {
        PrefUtils.writeString(ShareFragment.PREF_YT_ACCOUNT, "me@example.com");
        Settings s = settings(null);

        // The tap opens a menu of actions, not the revocation itself.
        tap(s, "revoke_token");
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.revoke_youtube), menu.getListView().getItemAtPosition(0).toString());
        Shadows.shadowOf(menu).clickOnItem(0);
        idle();

        // Revoking removes the stored account key from the default preferences, not just its
        // value.
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(mApp).contains(ShareFragment.PREF_YT_ACCOUNT));
        assertEquals(mApp.getString(R.string.youtube_revoked), ShadowToast.getTextOfLatestToast());
    }
}
