/*
 * Holds one clip's audio state: a mode that picks no audio, a music file path or a recorded voice
 * buffer, plus the sample rate. A voice buffer is a whole 16-bit mono PCM WAV image in
 * little-endian order, a 44-byte header followed by samples, so it can be saved or streamed as it
 * is.
 */
package ru.prinoto.stickman.audio;

import android.util.Log;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.prinoto.stickman.audio.AudioManager.MODE;

public class AudioData {
  
  public ByteBuffer mRecBuf;
  
  public String mMusicPath;
  
  public MODE mMode = MODE.NO;
  
  public int mRate = AudioManager.NORMAL_RATE;
  
  private String TAG = "stickman." + getClass().getName();

  public static final int WAV_HEADER_LENGTH = 44;


  /**
   * Mode and rate are copied but the ByteBuffer reference is shared, so clone and original see
   * each other's writes and position changes.
   */
  public AudioData thriftyClone() {
    AudioData d = new AudioData();
    d.mMode = mMode;
    d.mRate = mRate;
    
    d.mRecBuf = mRecBuf;
    d.mMusicPath = mMusicPath;
    
    return d;
  }
  
  @Override
  public String toString() {
    String str = "";
    
    if (mMode == MODE.VOICE) {
      str = "voice, buf len: " + (mRecBuf == null ? "null" : mRecBuf.capacity());
    } else if (mMode == MODE.MUSIC) {
      str = "music, path " + mMusicPath;
    }
    
    return str;
  }
  
  public boolean isValid() {
    boolean ret = true;
    if (mMode == MODE.VOICE)
      ret = mRecBuf != null && mRecBuf.capacity() > 0;
    else if (mMode == MODE.MUSIC){
      ret = mMusicPath != null && new File(mMusicPath).exists();
    }
    
    return ret;
  }
  
  /**
   * @param msec
   *          milliseconds
   */
  void initRecordBuffer(long msec) {
    Log.i(TAG, "Allocated audio buffer for " + msec + " msec");
    // Rate times seconds times 2 bytes plus one: at 22050 Hz, 2000 ms gives 88201 bytes, and the
    // header makes the capacity 88245.
    float sec = (float) msec / 1000f;
    // mult. by 2 because of short
    int length = (int) (mRate * sec * 2) + 1;
    initRecordBuffer(length, false);
  }
  
  void initRecordBuffer(int length, boolean hasHeader) {
    Log.i(TAG, "Allocated " + length + " for audio buffer");
    // When hasHeader is true, length already counts the header; otherwise 44 bytes are added for
    // it.
    mRecBuf = ByteBuffer.allocateDirect( hasHeader ? length : length + WAV_HEADER_LENGTH);

    mRecBuf.order(ByteOrder.LITTLE_ENDIAN);
    ((Buffer) mRecBuf).position(0);

    /* write wav header */
    mRecBuf.put(new byte[]{'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0});
    mRecBuf.putShort((short) 1);
    mRecBuf.putShort((short) 1);
    mRecBuf.putInt(mRate);
    mRecBuf.putInt(mRate * 2);
    mRecBuf.putShort((short) 2);
    mRecBuf.putShort((short) 16);
    mRecBuf.put(new byte[]{'d', 'a', 't', 'a'});
    // Absolute puts patch the RIFF size (capacity minus 8) and the data size (capacity minus 44)
    // without moving the position.
    mRecBuf.putInt(4, mRecBuf.capacity() - 8);
    mRecBuf.putInt(40, mRecBuf.capacity() - 44);

    ((Buffer) mRecBuf).position(0);
  }

}
