/*
 * Saves a posed scene with SceneManager.doSave and loads it back with loadFromPath, then compares
 * frames, background, the moved point and the music mode. posedScene builds that scene on
 * SceneManager's current scene and is shared with ShareTest and SoundTest, which call it after
 * their own Host.awaitContent has started the app.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import ru.prinoto.stickman.audio.AudioManager;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneManagerTest {

    @Before
    public void startApp() throws Exception {
        Host.awaitContent();
    }

    /** A new scene with a stickman on two frames, the second posed, over a background, with a song. */
    static Scene posedScene() {
        // Replaces whatever scene an earlier test left, so each caller starts from one empty
        // frame.
        SceneManager.getInstance().loadEmptyScene();
        Scene scene = SceneManager.getInstance().getCurrentScene();
        scene.currentFrame().setBg("common:field");
        Manifest.Item item = Manifest.getInstance().findItemByFullName("common:stickman");
        // At this point the scene has one frame, so the unit is placed only there, at (150, 300).
        Unit unit = scene.instantiateItemOnFrames(item, new UPoint(150, 300), scene.getFrames());
        // The added frame carries the unit, which findPoint on the second frame relies on.
        scene.addFrame();
        Frame second = scene.currentFrame();
        UPoint hand = second.findPoint(unit.getName(), 6);
        // Shifts point 6 of the unit 20 right and 40 up, so the two frames differ and the pose
        // must survive saving.
        second.move(hand, hand.x + 20, hand.y - 40);
        // Attaches the bundled "playful" song in music mode to the scene's own audio data.
        AudioManager.getInstance().setModeMusic(AudioManager.ensureEmbeddedSong("playful"), scene.mAudioData);
        return scene;
    }

    @Test
    public void aSavedSceneLoadsBackWithItsUnitsFramesBackgroundAndSound() throws Exception {
        Scene scene = posedScene();
        // The unit's generated name is read back so the loaded frame can be searched under the
        // same name.
        String unitName = scene.currentFrame().getUnits().get(0).getName();
        UPoint hand = scene.currentFrame().findPoint(unitName, 6);

        String path = SceneManager.doSave(scene, "my scene", RuntimeEnvironment.getApplication());
        // The space in "my scene" becomes an underscore and .ats is appended inside SAVED_DIR;
        // absolute paths are compared so relative forms still match.
        assertEquals(new File(StickmanApp.SAVED_DIR, "my_scene.ats").getAbsolutePath(), new File(path).getAbsolutePath());

        SceneManager.getInstance().loadFromPath(path);
        Scene loaded = SceneManager.getInstance().getCurrentScene();
        assertEquals(scene.getFramesNumber(), loaded.getFramesNumber());
        // The last frame is the posed one.
        Frame last = loaded.getFrameByIndex(loaded.getFramesNumber() - 1);
        assertEquals("common:field", last.getBg());
        assertEquals(1, last.getUnits().size());
        UPoint loadedHand = last.findPoint(unitName, 6);
        // A tolerance of 1 absorbs float rounding through the saved file.
        assertEquals(hand.x, loadedHand.x, 1f);
        assertEquals(hand.y, loadedHand.y, 1f);
        assertEquals(AudioManager.MODE.MUSIC, loaded.mAudioData.mMode);
        // Loading also reselects the song in the AudioManager singleton, not only in the scene's
        // data.
        assertTrue(AudioManager.getInstance().hasMusicSelected());
    }
}
