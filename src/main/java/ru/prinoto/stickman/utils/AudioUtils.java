/*
 * Constants for accepted audio file extensions and the voice recording file name.
 */
package ru.prinoto.stickman.utils;

public class AudioUtils {

    public static final String[] SUPPORTED_FORMATS = {".wav", ".mp3", ".ogg"};

    public static final String VOICE_FN = "voice.wav";
}
