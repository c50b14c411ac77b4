package ru.prinoto.stickman.firebase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.animation.animator.videocreator.R;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.prinoto.stickman.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirebaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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
    public void thePromoChannelsAreListedFromTheDatabase() throws Exception {
        Map<String, Object> channels = new HashMap<>();
        channels.put("1", channel("Stick Wars", "UCwars"));
        channels.put("2", channel("Stick Dance", "UCdance"));
        FirebaseDatabase.getInstance().getReference().child("promo_channels").setValue(channels);

        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView list = new RecyclerView(home);
        list.setLayoutManager(new LinearLayoutManager(home));
        list.setVisibility(View.GONE);
        home.setContentView(list);
        ChannelAdapter adapter = new ChannelAdapter(home, list);
        list.setAdapter(adapter);
        assertEquals(1, adapter.getItemCount());
        assertEquals(1, adapter.getItemViewType(0));

        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, adapter.getItemCount());
        assertEquals(2, list.getChildCount());
        Host.idleUntil(5000, () -> ((ImageView) list.getChildAt(1).findViewById(R.id.channels_banner)).getDrawable() != null);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ImageView banner = list.getChildAt(i).findViewById(R.id.channels_banner);
            assertNotNull(banner.getDrawable());
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.channels_flag).getVisibility());
            banner.performClick();
            opened.add(Shadows.shadowOf(home).getNextStartedActivity().getDataString());
        }
        opened.sort(null);
        assertEquals("[https://www.youtube.com/channel/UCdance, https://www.youtube.com/channel/UCwars]", opened.toString());
    }

    @Test
    public void aStoredFileIsDownloadedWithItsProgress() throws Exception {
        byte[] pack = new byte[5120];
        new java.util.Random(1).nextBytes(pack);
        FirebaseStorage.getInstance().getReference().child("packs/heroes.atp").putBytes(pack);
        final List<String> heard = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("firebase.downloading");
        filter.addAction(FirebaseDlService.ACTION_DOWNLOADED);
        filter.addAction(FirebaseDlService.ACTION_FAILED);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                heard.add(i.hasExtra("firebase.downloading.extra") ? i.getStringExtra("firebase.downloading.extra") : i.getAction());
            }
        }, filter);

        File dst = new File(tmp.getRoot(), "heroes.atp");
        File missing = new File(tmp.getRoot(), "villains.atp");
        for (File f : new File[] {dst, missing}) {
            final int ends = f == dst ? 1 : 2;
            app.startService(new Intent(app, FirebaseDlService.class)
                    .putExtra(FirebaseDlService.EXTRA_PATH, "packs/" + f.getName()).putExtra(FirebaseDlService.EXTRA_FILE, f.getPath()));
            Host.runStartedServices();
            Host.idleUntil(5000, () -> heard.stream().filter(h -> h.startsWith("firebase.")).count() == ends);
        }

        assertArrayEquals(pack, Files.readAllBytes(dst.toPath()));
        assertEquals("[20%, 40%, 60%, 80%, 100%, firebase.downloaded, firebase.failed]", heard.toString());
        assertFalse(missing.exists());
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }
}
