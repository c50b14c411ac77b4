/*
 * Robolectric tests of the ad logic without a live ad network. The full-screen preview of a saved
 * demo cartoon must hold an AdmobFragment, and whether its banner shows depends on the
 * interstitial's turn and on a purchase of "all". A second test drives the ad library's
 * CacheManager with local file URIs and checks that the attribution reader returns no id.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.animation.animator.videocreator.R;
import com.chartboost.sdk.Model.CBError;
import com.facebook.ads.internal.c.AttributionIdReader;
import com.facebook.ads.internal.d.CacheCallback;
import com.facebook.ads.internal.d.CacheManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.prinoto.stickman.utils.AdsUtils;
import ru.prinoto.stickman.utils.DbUtils;

/** Ads in the full preview (no ad network here), the ad caches, and the IAB purchaser (no billing here). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsAndBillingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Plays a demo cartoon full screen; returns whether the banner is shown, after closing the preview. */
    private static boolean bannerShownInPreview() {
        Intent play = new Intent().putExtra(FullPreviewOld.EXTRA_FULL_PATH, new File(StickmanApp.SAVED_DIR, "best_dance.ats").getPath());
        ActivityController<FullPreviewOld> controller = Robolectric.buildActivity(FullPreviewOld.class, play).setup();
        FullPreviewOld preview = controller.get();
        Fragment slot = preview.getSupportFragmentManager().findFragmentById(R.id.ad_fragment_subst);
        assertTrue(slot instanceof AdmobFragment);
        assertNotNull(slot.getView());
        boolean banner = preview.findViewById(R.id.ad_cont).getVisibility() == View.VISIBLE;
        // Each call tears its preview down fully, so the three calls in one test leave no earlier
        // activity running.
        controller.pause().stop().destroy();
        return banner;
    }

    @Test
    public void theInterstitialTakesItsTurnThenTheBannerUntilAdsAreBought() throws Exception {
        StickmanApp app = Host.awaitContent();
        assertFalse(AdsUtils.hideAds());
        assertTrue(AdsUtils.shouldLoadInterstitial());
        // While the interstitial is due, the preview keeps the banner hidden.
        assertFalse(bannerShownInPreview());

        // the interstitial network had nothing to show: the banner's turn
        new InterstitialFailureListener().didFailToLoadInterstitial("preview", CBError.CBImpressionError.NO_AD_FOUND);
        // Calling the failure listener directly plays the network reporting no ad; after it the
        // interstitial is no longer due and the preview shows the banner.
        assertFalse(AdsUtils.shouldLoadInterstitial());
        assertTrue(bannerShownInPreview());

        // Unlocking "all" records the purchase; from then on hideAds is true and the banner stays
        // hidden.
        DbUtils.unlock(app, "all");
        assertTrue(AdsUtils.hideAds());
        assertFalse(bannerShownInPreview());
    }

    @Test
    public void theAdCachesFetchWhatIsQueued() throws Exception {
        File image = tmp.newFile("ad.png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        final List<String> results = new ArrayList<>();
        // Records each outcome in call order, so the list shows which download batch succeeded.
        CacheCallback callback = new CacheCallback() {
            public void onSuccess() { results.add("ok"); }
            public void onFailure() { results.add("failed"); }
        };
        CacheManager cache = new CacheManager(Robolectric.buildActivity(Activity.class).get());
        String video = image.toURI().toString();
        // The same file URI is queued both as an image and as a video.
        cache.queueImage(video);
        cache.queueVideo(video);
        cache.downloadAll(callback);
        // The first batch must report before the second is queued, so the two results cannot
        // arrive out of order.
        Host.idleUntil(5000, () -> results.size() == 1);
        // A URI for a file that does not exist, so this batch reports failure.
        cache.queueVideo(new File(tmp.getRoot(), "gone.mp4").toURI().toString());
        cache.downloadAll(callback);
        Host.idleUntil(5000, () -> results.size() == 2);

        assertEquals("[ok, failed]", results.toString());
        // The cached video copy holds the three bytes written to the source file.
        assertEquals(3, new File(cache.getVideoPath(video)).length());
        assertNull(AttributionIdReader.getAttributionId(Robolectric.buildActivity(Activity.class).get().getContentResolver()).attributionId);
    }
}
