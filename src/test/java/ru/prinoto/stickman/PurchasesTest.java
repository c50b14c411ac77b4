/*
 * Drives the purchase records through Robolectric against the app started in startApp. The first
 * test unlocks "all", reads and edits it through the Adminka list rows, and checks the result with
 * DbUtils. The second fakes an installed ru.prinoto.stickman package and expects
 * PurchaseMigrateActivity to report the stored purchase in a toast.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.animation.animator.videocreator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import ru.prinoto.stickman.editor2.skeleton.PurchaseMigrateActivity;
import ru.prinoto.stickman.utils.DbUtils;

/** The purchase records: Adminka, and the answer to the companion apps. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    private StickmanApp mApp;

    @Before
    public void startApp() throws Exception {
        // Each test starts from the app Host brings up, which the tests use as the Context for
        // DbUtils.
        mApp = Host.awaitContent();
    }

    @Test
    public void adminkaListsDeletesAndAddsRecords() {
        DbUtils.unlock(mApp, "all");
        Adminka adminka = Robolectric.buildActivity(Adminka.class).setup().get();
        ListView list = adminka.getListView();
        // A ListView creates its child rows only during layout, so without measure and layout
        // getChildCount would return 0.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The expected rows are row 0, whose spinner and add button create records, and row 1, the
        // "all" record just unlocked.
        assertEquals(2, list.getChildCount());
        assertEquals("all", ((TextView) list.getChildAt(1).findViewById(R.id.adm_tw)).getText().toString());

        list.getChildAt(1).findViewById(R.id.adm_del).performClick();
        // "editor" was unlocked only through the "all" record, so deleting that row locks it
        // again.
        assertFalse(DbUtils.isUnlocked(mApp, "editor"));

        ((Spinner) list.getChildAt(0).findViewById(R.id.adm_sel)).setSelection(3);
        // Runs the spinner's posted selection callbacks before the add button reads the choice.
        ShadowLooper.idleMainLooper();
        list.getChildAt(0).findViewById(R.id.adm_add).performClick();
        // With "all" deleted, the fourth spinner entry must leave exactly the single record
        // "editor".
        assertEquals(Collections.singleton("editor"), DbUtils.getPurchases(mApp));
    }

    @Test
    public void theStickmanAppAnswersTheEditorWithItsPurchases() {
        DbUtils.unlock(mApp, "christmas");
        PackageInfo stickman = new PackageInfo();
        stickman.packageName = "ru.prinoto.stickman";
        stickman.versionCode = 105;
        // Registers a fake stickman package with versionCode 105, so the migration screen finds
        // that app as installed.
        Shadows.shadowOf(mApp.getPackageManager()).installPackage(stickman);

        Robolectric.buildActivity(PurchaseMigrateActivity.class).setup();
        ShadowLooper.idleMainLooper();

        // The toast carries the fixed prefix followed by the stored purchase, here "christmas".
        assertEquals("lalala! christmas", ShadowToast.getTextOfLatestToast());
    }
}
