/*
 * Drives SoundMakerActivity through its "method" chooser dialog to record a voice, pick a bundled
 * or stored song, cancel, or remove the sound, then checks the scene's AudioData. soundMaker opens
 * the activity and waits until either the chooser shows or the apply button does; awaitReady waits
 * until the chooser has closed and apply is shown. The voice test also saves and reloads the scene
 * and reads the WAV header of the recording. Scenes come from SceneManagerTest.posedScene, with
 * silentScene removing its song first.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.animation.animator.videocreator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;

import ru.prinoto.stickman.audio.AudioData;
import ru.prinoto.stickman.audio.AudioManager;
import ru.prinoto.stickman.audio.SoundMakerActivity;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;

/** Adding sound to a cartoon (SoundMakerActivity) and keeping it in the saved file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest {

    private StickmanApp mApp;

    @Before
    public void startApp() throws Exception {
        mApp = Host.awaitContent();
        // a device with a microphone (read once, when the voice button is first shown)
        Shadows.shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
    }

    /** The posed scene of SceneManagerTest without its song. */
    private static Scene silentScene() {
        Scene scene = SceneManagerTest.posedScene();
        // Switching to no audio makes the activity open with the chooser.
        AudioManager.getInstance().setModeNoAudio(scene.mAudioData);
        return scene;
    }

    /**
     * Waits up to 10 seconds for either state the activity opens in: apply already shown when the
     * scene has sound, or the chooser when it has none.
     */
    private static SoundMakerActivity soundMaker() throws Exception {
        SoundMakerActivity maker = Robolectric.buildActivity(SoundMakerActivity.class).setup().get();
        View apply = maker.findViewById(R.id.audio_apply);
        Host.idleUntil(10000, () -> apply.getVisibility() == View.VISIBLE || method(maker) != null);
        return maker;
    }

    private static View method(SoundMakerActivity maker) {
        DialogFragment dialog = (DialogFragment) maker.getSupportFragmentManager().findFragmentByTag("method");
        // Returns the chooser's view only while its dialog is showing, otherwise null.
        return dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing() ? null : dialog.getView();
    }

    private static void awaitReady(SoundMakerActivity maker) throws Exception {
        View apply = maker.findViewById(R.id.audio_apply);
        // Ready means the chooser is gone and the apply button is shown.
        Host.idleUntil(10000, () -> apply.getVisibility() == View.VISIBLE && method(maker) == null);
    }

    @Test
    public void aRecordedVoiceIsSavedWithTheSceneAndLoadedBack() throws Exception {
        Scene scene = silentScene();
        SoundMakerActivity maker = soundMaker();
        View voice = method(maker).findViewById(R.id.audio_method_voice);
        // Shown only because the microphone feature was set before the activity started.
        assertEquals(View.VISIBLE, voice.getVisibility());
        voice.performClick();
        awaitReady(maker);

        View rec = maker.findViewById(R.id.recaudio);
        assertEquals(View.VISIBLE, rec.getVisibility());
        rec.performClick();
        assertTrue(AudioManager.getInstance().isPlayingOrRecording());
        // Recording stops by itself; the test waits up to 10 seconds for that.
        Host.idleUntil(10000, () -> !AudioManager.getInstance().isPlayingOrRecording());
        maker.findViewById(R.id.audio_apply).performClick();
        // Applying writes the sound into the scene and closes the activity.
        assertTrue(maker.isFinishing());

        AudioData audio = scene.mAudioData;
        assertEquals(AudioManager.MODE.VOICE, audio.mMode);
        int length = audio.mRecBuf.capacity();
        // a mono 16-bit WAV as long as the movie
        long ms = Scene.playtimeInMs(scene.generateMovie(null));
        // Two bytes per sample after the header; e.g. at 44100 Hz a 2000 ms movie gives 44100 * 2
        // * 2000 / 1000 = 176400 bytes, with 2 bytes of slack.
        assertEquals(audio.mRate * 2 * ms / 1000, length - AudioData.WAV_HEADER_LENGTH, 2);

        String path = SceneManager.doSave(scene, "with voice", mApp);
        SceneManager.getInstance().loadEmptyScene();
        SceneManager.getInstance().loadFromPath(path);
        AudioData loaded = SceneManager.getInstance().getCurrentScene().mAudioData;
        assertEquals(AudioManager.MODE.VOICE, loaded.mMode);
        assertTrue(AudioManager.getInstance().hasVoiceRecorded());
        assertEquals(length, loaded.mRecBuf.capacity());
        // WAV header integers are little-endian; duplicate keeps the buffer's own order and
        // position unchanged.
        ByteBuffer wav = loaded.mRecBuf.duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(new byte[] {wav.get(0), wav.get(1), wav.get(2), wav.get(3)}, "US-ASCII"));
        // At offset 4 the RIFF chunk size is the file length minus 8, at 24 the sample rate, and
        // at 40 the data size, the length minus the 44-byte header.
        assertEquals(length - 8, wav.getInt(4));
        assertEquals(audio.mRate, wav.getInt(24));
        assertEquals(length - 44, wav.getInt(40));
    }

    @Test
    public void aBundledSongIsChosenAndPlayedWithTheMovie() throws Exception {
        Scene scene = silentScene();
        SoundMakerActivity maker = soundMaker();
        View dialog = method(maker);
        dialog.findViewById(R.id.audio_method_music).performClick();
        ListView songs = dialog.findViewById(R.id.audio_method_list);
        assertEquals(View.VISIBLE, songs.getVisibility());
        songs.performItemClick(null, 3, 3); // playful
        awaitReady(maker);

        assertEquals(AudioManager.MODE.MUSIC, scene.mAudioData.mMode);
        assertEquals(new File(StickmanApp.MUSIC, "playful.ogg").getAbsolutePath(), scene.mAudioData.mMusicPath);
        // Playing sets the playing flag until the song ends.
        maker.findViewById(R.id.playaudio).performClick();
        assertTrue(AudioManager.getInstance().isPlayingOrRecording());
        Host.idleUntil(10000, () -> !AudioManager.getInstance().isPlayingOrRecording());
        // The play button is shown again once playback stops.
        assertEquals(View.VISIBLE, maker.findViewById(R.id.playaudio).getVisibility());
    }

    @Test
    public void aSongFileIsPickedFromTheStorage() throws Exception {
        Scene scene = silentScene();
        File song = new File(android.os.Environment.getExternalStorageDirectory(), "Music/song.mp3");
        song.getParentFile().mkdirs();
        // Three bytes are enough, as only the path is taken.
        java.nio.file.Files.write(song.toPath(), new byte[] {1, 2, 3});
        SoundMakerActivity maker = soundMaker();
        View dialog = method(maker);
        dialog.findViewById(R.id.audio_method_music).performClick();
        ListView songs = dialog.findViewById(R.id.audio_method_list);
        // Entry 5 of the song list opens the file picker for a result.
        songs.performItemClick(null, 5, 5);

        Intent pick = Shadows.shadowOf(maker).getNextStartedActivityForResult().intent;
        assertEquals(ExFilePickerActivity.class.getName(), pick.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(ExFilePickerActivity.class, pick).setup().get();
        ListView files = picker.findViewById(android.R.id.list);
        // The picker lists the folder as "Music/", which is entered before the file is chosen.
        files.performItemClick(null, indexOf(files, "Music/"), 0);
        files.performItemClick(null, indexOf(files, "song.mp3"), 0);
        assertTrue(picker.isFinishing());
        // Hands the picker's result intent to the waiting activity, as the system would.
        Shadows.shadowOf(maker).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
        awaitReady(maker);

        assertEquals(AudioManager.MODE.MUSIC, scene.mAudioData.mMode);
        assertEquals(song.getAbsolutePath(), scene.mAudioData.mMusicPath);
    }

    /**
     * Finds a row by its text, failing the test when it is missing.
     */
    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void closingTheChooserOfASilentSceneLeavesIt() throws Exception {
        silentScene();
        SoundMakerActivity maker = soundMaker();
        DialogFragment chooser = (DialogFragment) maker.getSupportFragmentManager().findFragmentByTag("method");
        // Cancelling the chooser of a scene without sound closes the activity.
        chooser.getDialog().cancel();
        Host.idleUntil(0, null);

        assertTrue(maker.isFinishing());
    }

    @Test
    public void theSoundIsRemoved() throws Exception {
        Scene scene = SceneManagerTest.posedScene();
        SoundMakerActivity maker = soundMaker();
        // The posed scene has a song, so the activity opens without the chooser.
        awaitReady(maker);
        // The select button reopens the chooser, which is waited for up to 5 seconds.
        maker.findViewById(R.id.audio_select_btn).performClick();
        Host.idleUntil(5000, () -> method(maker) != null);
        method(maker).findViewById(R.id.audio_method_delete).performClick();

        assertTrue(maker.isFinishing());
        assertEquals(AudioManager.MODE.NO, scene.mAudioData.mMode);
        // Removing the sound clears the music path as well as the mode.
        assertNull(scene.mAudioData.mMusicPath);
    }
}
