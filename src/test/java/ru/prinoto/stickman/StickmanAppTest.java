package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import ru.prinoto.stickman.units.Manifest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickmanAppTest {

    @Test
    public void theStartMakesTheDirsAndUnpacksTheContent() throws Exception {
        StickmanApp app = (StickmanApp) RuntimeEnvironment.getApplication();
        assertFalse(app.assetsAreReady());
        assertTrue(new File(StickmanApp.SAVED_DIR).isDirectory());
        assertTrue(new File(StickmanApp.CUSTOM_ITEMS_DIR).isDirectory());
        assertTrue(new File(StickmanApp.PACKS_DIR).isDirectory());

        Host.awaitContent();

        assertTrue(app.assetsAreReady());
        for (String demo : app.getAssets().list("demos")) {
            assertTrue(demo, new File(StickmanApp.SAVED_DIR, demo).isFile());
        }
        Manifest.Item stickman = Manifest.getInstance().findItemByFullName("common:stickman");
        assertNotNull(stickman);
        assertTrue(stickman.mIsFaceable);
        assertEquals("gplay", app.getString(com.animation.animator.videocreator.R.string.FLAVOR));
    }
}
