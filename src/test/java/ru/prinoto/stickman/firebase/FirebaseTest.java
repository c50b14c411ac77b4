/*
 * Robolectric tests of data read from Firebase: promo channels stored in the database are listed
 * on the home screen, and packs stored in Firebase Storage are downloaded and installed from
 * FirebaseDlActivity. channel builds one database record with a generated PNG banner, and pack
 * builds the bytes of a pack archive holding the app's template character. The download test lists
 * three packs but stores only two, so the last download fails. Each test idles until the
 * asynchronous work shows on screen before it asserts.
 */
package ru.prinoto.stickman.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.animation.animator.videocreator.R;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.lansatro.commons.utils.ZipUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.prinoto.stickman.EntryActivityTest;
import ru.prinoto.stickman.HomeTest;
import ru.prinoto.stickman.Host;
import ru.prinoto.stickman.NewLandingActivity3;
import ru.prinoto.stickman.units.Manifest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirebaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns one channel record; the banner is a 64x16 PNG written into the temporary folder
     * under the channel id, and the record points to it by path.
     */
    private Map<String, Object> channel(String name, String yt) throws Exception {
        File banner = tmp.newFile(yt + ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(banner)) {
            Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<String, Object> c = new HashMap<>();
        c.put("name", name);
        c.put("country", "ZZ"); // no flag ships for it
        c.put("yt", yt);
        c.put("thumb", banner.getPath());
        c.put("subscribers", 100);
        return c;
    }

    @Test
    public void thePromoChannelsAreListedOnTheHomeScreen() throws Exception {
        Map<String, Object> channels = new HashMap<>();
        channels.put("1", channel("Stick Wars", "UCwars"));
        channels.put("2", channel("Stick Dance", "UCdance"));
        // Writes both channels under promo_channels before the home screen reads them.
        FirebaseDatabase.getInstance().getReference().child("promo_channels").setValue(channels);

        NewLandingActivity3 home = HomeTest.launch();
        RecyclerView list = home.findViewById(R.id.landing_channels);
        // Waits up to 5000 ms for both rows and for the second banner to have its image loaded.
        Host.idleUntil(5000, () -> list.getChildCount() == 2
                && ((ImageView) list.getChildAt(1).findViewById(R.id.channels_banner)).getDrawable() != null);

        assertEquals(View.VISIBLE, list.getVisibility());
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ImageView banner = list.getChildAt(i).findViewById(R.id.channels_banner);
            // Each banner is as wide as the list itself.
            assertEquals(list.getWidth(), banner.getWidth());
            // The flag view is hidden because no flag exists for the country code.
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.channels_flag).getVisibility());
            banner.performClick();
            opened.add(Shadows.shadowOf(home).getNextStartedActivity().getDataString());
        }
        // Sorted because the click order follows the rows, and the test does not fix the order of
        // the rows.
        opened.sort(null);
        assertEquals("[https://www.youtube.com/channel/UCdance, https://www.youtube.com/channel/UCwars]", opened.toString());
    }

    /** A pack, as ExternalPack reads it, with the app's template character as its item. */
    private byte[] pack(String sysName) throws Exception {
        // Path where ZipUtils.unpack places the template in the temporary folder; each call
        // unpacks it again.
        File ati = new File(tmp.getRoot(), "ab_simple.ati");
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.templates)) {
            ZipUtils.unpack(in, "ab_simple.ati", tmp.getRoot().getPath());
        }
        File atp = tmp.newFile(sysName + ".atp");
        // The pack carries the given system name in meta.txt and one item, hero, stored as
        // items/hero.ati.
        EntryActivityTest.zip(atp, "meta.txt", "{\"mSysName\":\"" + sysName + "\",\"version\":1}",
                "manifest.xml", "<manifest><item sname=\"hero\" /></manifest>", "items/hero.ati", ati);
        return Files.readAllBytes(atp.toPath());
    }

    @Test
    public void storedPacksAreDownloadedOneAfterTheOtherAndInstalledAndAMissingOneFails() throws Exception {
        Host.awaitContent();
        Map<String, Object> packs = new HashMap<>();
        // Three packs are listed, but only the first two are uploaded below, so ghosts has nothing
        // in storage.
        packs.put("1", "packs/heroes.atp");
        packs.put("2", "packs/villains.atp");
        packs.put("3", "packs/ghosts.atp");
        FirebaseDatabase.getInstance().getReference().child("packs").setValue(packs);
        FirebaseStorage.getInstance().getReference().child("packs/heroes.atp").putBytes(pack("com.friend.heroes"));
        FirebaseStorage.getInstance().getReference().child("packs/villains.atp").putBytes(pack("com.friend.villains"));

        FirebaseDlActivity screen = Robolectric.buildActivity(FirebaseDlActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = screen.findViewById(R.id.firebase_dl_list);
        TextView status = screen.findViewById(R.id.firebase_dl_status);
        ProgressBar progress = screen.findViewById(R.id.firebase_dl_progress);
        String[] packNames = {"com.friend.heroes", "com.friend.villains", null};
        for (int i = 0; i < 3; i++) {
            // The rows keep the listed order: heroes, villains, ghosts.
            assertEquals(new String[] {"heroes", "villains", "ghosts"}[i], ((TextView) list.getChildAt(i)).getText().toString());
            list.performItemClick(list.getChildAt(i), i, i);
            // The list is disabled while a download runs and enabled again when it ends, which is
            // what the wait below polls.
            assertFalse(list.isEnabled());
            Host.runStartedServices();
            Host.idleUntil(5000, list::isEnabled);
            if (packNames[i] != null) {
                // A successful download shows the completed state, a full progress bar and the
                // installed pack in the manifest.
                assertEquals(screen.getString(R.string.state_completed), status.getText().toString());
                assertEquals(100, progress.getProgress());
                assertNotNull(Manifest.getInstance().getPack(packNames[i]));
            }
        }
        // The missing ghosts file ends in the failed state and a "Download failed" toast.
        assertEquals(screen.getString(R.string.state_failed), status.getText().toString());
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }
}
