/*
 * Owns one BASS audio device and drives recording into, playback of and export of the current
 * AudioData. getInstance creates the singleton, whose constructor opens output at the first rate
 * that works and then the recording device; setData or the setMode methods pick what is active,
 * and startAtTime seeks into it by milliseconds. Both channel handles are shared fields where 0
 * means idle. The stop methods reset them, and the start methods open a channel only while the
 * handle is 0.
 */
package ru.prinoto.stickman.audio;

import android.util.Log;
import android.widget.Toast;

import com.un4seen.bass.BASS;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.prinoto.stickman.StickmanApp;

public class AudioManager {

  public static enum MODE {
    NO, MUSIC, VOICE
  };

  public static final int LOW_RATE = 22050;
  public static final int NORMAL_RATE = 44100;

  private AudioData mAudioData = new AudioData();

  private static AudioManager sInstance;

  private int mRecChan, mPlaybackChan;

  private String TAG = "stickman." + getClass().getName();

  /**
   * BASS calls this with each captured chunk, which is appended only if it fits with one byte to
   * spare; returning false ends the recording, so the clip never grows past its allocated length.
   */
  private BASS.RECORDPROC mRecordingCallback = new BASS.RECORDPROC() {

    @Override
    public boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user) {
     boolean ret = false;
      if (mAudioData != null && mAudioData.mRecBuf.position() + buffer.capacity() + 1 <= mAudioData.mRecBuf.capacity()) {
        mAudioData.mRecBuf.put(buffer);
        ret = true;
      }
      
      return ret;
    }
  };

  private AudioManager() {
    // Tries 22050 Hz first and falls back to 44100 Hz; the rate chosen goes into the default
    // AudioData and so sets later buffer sizes. If neither works, recording is never set up.
    if (BASS.BASS_Init(-1, LOW_RATE, 0)) {
      Log.i(TAG, "using " + LOW_RATE);
      mAudioData.mRate = LOW_RATE;
    } else if (BASS.BASS_Init(-1, NORMAL_RATE, 0)) {
      Log.i(TAG, "using " + NORMAL_RATE);
      mAudioData.mRate = NORMAL_RATE;
    } else {
      Log.e(TAG, "Can't initialize audio device");
      return;
    }

    if (!BASS.BASS_RecordInit(-1))
      error("Can't initialize recording device");
  }

  static public synchronized AudioManager getInstance() {
    if (sInstance == null) {
      sInstance = new AudioManager();
    }

    return sInstance;
  }
  
  /**
   * Stops any active channel first so no stream or callback keeps using the old data.
   */
  public void setData(AudioData data) {
    stopAll();
    mAudioData = data;
  }
  
  public AudioData getData() {
    return mAudioData;
  }
  
  public MODE getMode() {
    return mAudioData.mMode;
  }
  
  private void error(String es) {
    Toast.makeText(StickmanApp.sInstance, es, Toast.LENGTH_LONG).show();
  }

  public void stopRecording() {
    BASS.BASS_ChannelStop(mRecChan);
    mRecChan = 0;
  }

  public void stopPlaying() {
    BASS.BASS_ChannelStop(mPlaybackChan);
    mPlaybackChan = 0;
  }
  
  /**
   * Stops at most one channel per call, and recording comes before playback.
   */
  public void stopAll() {
    if (mRecChan != 0) {
      stopRecording();
    } else if (mPlaybackChan != 0) {
      stopPlaying();
    }
  }
  
  public boolean isPlayingOrRecording() {
    return mRecChan != 0 || mPlaybackChan != 0;
  }

  private void startRecording(long msOffset) {
    if (mRecChan == 0) {
      mRecChan = BASS.BASS_RecordStart(mAudioData.mRate, 1, 0, mRecordingCallback, 0);
      if (mRecChan == 0) {
        error("Couldn't start recording");
        return;
      }
    }

    // The time becomes a byte offset, and the position is set that far past the header so new
    // samples overwrite from that moment: 1500 ms at 22050 Hz mono 16-bit is 66150 bytes, position
    // 66194.
    int offset = (int) BASS.BASS_ChannelSeconds2Bytes(mRecChan, msOffset / 1000.0);
    ((Buffer) mAudioData.mRecBuf).position(offset + AudioData.WAV_HEADER_LENGTH);
  }

  private void startPlayVoice(long msOffset) {
    if (mPlaybackChan == 0) {
      ((Buffer) mAudioData.mRecBuf).position(0);
      // The stream covers the whole buffer, header included, so BASS reads it as a WAV image; the
      // seek after play adds the header length to the converted offset.
      mPlaybackChan = BASS.BASS_StreamCreateFile(mAudioData.mRecBuf, 0, mAudioData.mRecBuf.limit(), 0);
      if (mPlaybackChan == 0) {
        error("Couldn't start playing");
      } else {
        BASS.BASS_ChannelPlay(mPlaybackChan, true);
        int offset = (int) BASS.BASS_ChannelSeconds2Bytes(mPlaybackChan, msOffset / 1000.0);
        BASS.BASS_ChannelSetPosition(mPlaybackChan, offset + AudioData.WAV_HEADER_LENGTH, 0);
      }
    }
  }

  private void startPlayMusic(long msOffset, AudioData data) {
    if (mPlaybackChan == 0) {
      mPlaybackChan = BASS.BASS_StreamCreateFile(data.mMusicPath, 0, 0, 0);
      if (mPlaybackChan == 0) {
        error("Couldn't start playing");
      } else {
        BASS.BASS_ChannelPlay(mPlaybackChan, true);
        long offset = BASS.BASS_ChannelSeconds2Bytes(mPlaybackChan, msOffset / 1000.0);
        BASS.BASS_ChannelSetPosition(mPlaybackChan, offset, 0);
      }
    }
  }

  /**
   * Writes the whole buffer, header included, to a timestamp-named .wav in dir and returns its
   * absolute path, or null if creating or writing fails.
   */
  public String saveVoice(AudioData data, File dir) {
    File ffile = new File(dir, "voice" + System.currentTimeMillis() + ".wav");
    String ret;
    try {
      ffile.createNewFile();

      FileChannel fc = (new FileOutputStream(ffile)).getChannel();

      ((Buffer) data.mRecBuf).position(0);
      fc.position(0);
      fc.write(data.mRecBuf);
      fc.close();

      ret = ffile.getAbsolutePath();
    } catch (IOException e) {
      e.printStackTrace();
      ret = null;
    }

    return ret;
  }
  
  public void writeAudioBuffer(OutputStream os) throws IOException {
    BASS.BASS_ChannelStop(mRecChan);
    writeAudioBuffer(os, mAudioData);
  }
  
  public void writeAudioBuffer(OutputStream os, AudioData data) throws IOException {
    // Recording is halted so the callback cannot append while the buffer is written out from
    // position 0.
    BASS.BASS_ChannelStop(mRecChan);

    ((Buffer) data.mRecBuf).position(0);
    WritableByteChannel channel = Channels.newChannel(os);
    channel.write(data.mRecBuf);
    Log.e(TAG, "writing buffer: " + data.mRecBuf.capacity());
  }
  
  /**
   * Copies the music file into the given output stream
   */
  @Deprecated
  public void writeMusic(OutputStream os) throws IOException {
    writeMusic(os, mAudioData);
  }
  
  public void writeMusic(OutputStream os, AudioData data) throws IOException {
    FileInputStream is = new FileInputStream(data.mMusicPath);
    IOUtils.copyLarge(is, os);
  }

  public void loadRecordedVoice(String zipPath, String fn, AudioData data) throws IOException {
    // A 0 time switches to voice without allocating; the buffer is then sized exactly to the
    // archived entry, which already carries its own header.
    setModeVoice(true, 0, data);

    ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(zipPath, fn);

    data.initRecordBuffer(bos.size(), true);
    ((Buffer) data.mRecBuf).position(0);
    // The archived bytes overwrite the generated header, and the position is left just after the
    // header, ready for recording over it.
    data.mRecBuf.put(bos.toByteArray());
    ((Buffer) data.mRecBuf).position(AudioData.WAV_HEADER_LENGTH);
  }

  public void startAtTime(long timeInMs, boolean record) {
    // The record flag matters only in voice mode, and NO mode starts nothing.
    stopAll();
    
    switch (mAudioData.mMode) {
    case VOICE:
      if (record) {
        startRecording(timeInMs);
      } else {
        startPlayVoice(timeInMs);
      }
      break;
    case MUSIC:
      startPlayMusic(timeInMs, mAudioData);
      break;
    default:
      break;
    }
  }
  
  public boolean hasVoiceRecorded() {
    return mAudioData.mMode == MODE.VOICE && mAudioData.isValid();
  }

  public boolean hasNothing() {
    return mAudioData == null || mAudioData.mMode == MODE.NO;
  }

  /**
   * Looks only at the path, not at the mode or whether the file exists.
   */
  public boolean hasMusicSelected() {
    return mAudioData.mMusicPath != null;
  }
  
  public void loadMusicFromArchive(String archName, String name) throws IOException {
    loadMusicFromArchive(archName, name, mAudioData);
  }

  public void loadMusicFromArchive(String archName, String name, AudioData data)
      throws IOException {

    // The unpacked copy in the music directory becomes the music path, and setModeMusic throws if
    // it is missing.
    ZipUtils.unpack(archName, name, StickmanApp.MUSIC);

    String path = StickmanApp.MUSIC + "/" + name;
    setModeMusic(path, data);
  }

  
  public void setModeVoice(boolean initNewBuffer, long initialTimeMsec) {
    stopAll();
    setModeVoice(initNewBuffer, initialTimeMsec, mAudioData);
  }
  
  public void setModeVoice(boolean initNewBuffer, long initialTimeMsec, AudioData data) {
    data.mMusicPath = null;
    data.mMode = MODE.VOICE;

    // Without a new buffer, the existing one, possibly null, is kept.
    if (initNewBuffer && initialTimeMsec > 0) {
      data.initRecordBuffer(initialTimeMsec);
    }
  }

  public void setModeMusic(String musicPath, AudioData data) {
    if (musicPath == null || !new File(musicPath).exists())
      throw new IllegalStateException("illegal file name: either null or doesn't exists");
    data.mMusicPath = musicPath;
    data.mRecBuf = null;
    data.mMode = MODE.MUSIC;
  }

  
  public void setModeNoAudio(AudioData data) {
    stopAll();
    
    data.mMusicPath = null;
    data.mRecBuf = null;
    data.mMode = MODE.NO;
  }

  public static String ensureEmbeddedSong(String song) {
    // Copies the bundled asset music/<song>.ogg to the music directory once, and later calls
    // return that file; returns null if the copy throws.
    File mf = new File(StickmanApp.MUSIC, song + ".ogg");

    if (!mf.exists()) {
      try {
        mf.createNewFile();
        InputStream is = StickmanApp.sInstance.getAssets().open("music/" + song + ".ogg");
        IOUtils.copy(is, new FileOutputStream(mf));
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }

    return mf.getAbsolutePath();
  }
  
  public String getMusicFullPath() {
    return mAudioData.mMusicPath;
  }
  
  public static String getMusicFullPath(AudioData data) {
    return data.mMusicPath;
  }

  public static String getMusicFormat(AudioData audioData) {
    String res = "";
    if (audioData.mMode == MODE.MUSIC && audioData.isValid()) {
      // Captures the last extension with its dot: /sdcard/a/track.mp3 gives .mp3, while
      // /dir.v2/track has no dot after the last slash and gives an empty string.
      Pattern p = Pattern.compile("(\\.[^./]+)$");
      Matcher m = p.matcher(audioData.mMusicPath);
      if (m.find()) {
        res = m.group(1);
      }
    }
    return res;
  }
  
  /**
   * Releases the recording device, then the output device opened by the constructor.
   */
  public void destroy() {
    BASS.BASS_RecordFree();
    BASS.BASS_Free();
  }
  
}
