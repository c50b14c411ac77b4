// Stand-in for the BASS audio library (com.un4seen.bass.BASS over the native libbass): there is no sound device, so channels only keep their state and position, and recording delivers silence.
package com.un4seen.bass;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BASS {

    public interface RECORDPROC {
        boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user);
    }

    /** bytes a second assumed for compressed files (44100 Hz, stereo, 16 bit) */
    private static final int DEFAULT_BYTES_PER_SEC = 44100 * 2 * 2;

    private static final int RECORD_PERIOD_MS = 100;

    private static boolean sInit, sRecordInit;
    private static final AtomicInteger sNextHandle = new AtomicInteger(0x10000);
    private static final Map<Integer, Channel> sChannels = new ConcurrentHashMap<Integer, Channel>();

    private static class Channel {
        final int bytesPerSec;
        volatile long position;
        volatile boolean active;

        Channel(int bytesPerSec) {
            this.bytesPerSec = bytesPerSec;
        }
    }

    public static synchronized boolean BASS_Init(int device, int freq, int flags) {
        if (sInit) {
            return false;
        }
        sInit = true;
        return true;
    }

    public static synchronized boolean BASS_RecordInit(int device) {
        if (sRecordInit) {
            return false;
        }
        sRecordInit = true;
        return true;
    }

    public static int BASS_RecordStart(int freq, int chans, int flags, final RECORDPROC proc, final Object user) {
        if (!sRecordInit || freq <= 0 || chans <= 0) {
            return 0;
        }
        final Channel channel = new Channel(freq * chans * 2);
        channel.active = true;
        final int handle = add(channel);
        final int chunk = channel.bytesPerSec * RECORD_PERIOD_MS / 1000;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (channel.active) {
                    try {
                        Thread.sleep(RECORD_PERIOD_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                    if (!channel.active) {
                        break;
                    }
                    ByteBuffer silence = ByteBuffer.allocateDirect(chunk);
                    channel.position += chunk;
                    if (proc != null && !proc.RECORDPROC(handle, silence, chunk, user)) {
                        break;
                    }
                }
                channel.active = false;
                sChannels.remove(handle);
            }
        }, "BASS record");
        t.setDaemon(true);
        t.start();
        return handle;
    }

    /** A WAV file in memory: the stream keeps the byte rate of its header. */
    public static int BASS_StreamCreateFile(ByteBuffer mem, long offset, long length, int flags) {
        if (!sInit || mem == null) {
            return 0;
        }
        ByteBuffer b = mem.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        byte[] head = new byte[44];
        if (offset < 0 || b.limit() - offset < head.length) {
            return 0;
        }
        b.position((int) offset);
        b.get(head);
        int rate = wavByteRate(head);
        return rate > 0 ? add(new Channel(rate)) : 0;
    }

    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        if (!sInit || file == null || !new File(file).isFile()) {
            return 0;
        }
        byte[] head = new byte[44];
        int rate = DEFAULT_BYTES_PER_SEC;
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                if (in.read(head) == head.length && wavByteRate(head) > 0) {
                    rate = wavByteRate(head);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return 0;
        }
        return add(new Channel(rate));
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel c = sChannels.get(handle);
        if (c == null) {
            return false;
        }
        if (restart) {
            c.position = 0;
        }
        c.active = true;
        return true;
    }

    public static boolean BASS_ChannelStop(int handle) {
        Channel c = sChannels.get(handle);
        if (c == null) {
            return false;
        }
        c.active = false;
        return true;
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Channel c = sChannels.get(handle);
        if (c == null) {
            return -1;
        }
        long bytes = (long) (pos * c.bytesPerSec);
        return bytes - bytes % 2;
    }

    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Channel c = sChannels.get(handle);
        if (c == null || pos < 0) {
            return false;
        }
        c.position = pos;
        return true;
    }

    public static synchronized boolean BASS_RecordFree() {
        if (!sRecordInit) {
            return false;
        }
        sRecordInit = false;
        return true;
    }

    public static synchronized boolean BASS_Free() {
        if (!sInit) {
            return false;
        }
        for (Channel c : sChannels.values()) {
            c.active = false;
        }
        sChannels.clear();
        sInit = false;
        return true;
    }

    private static int add(Channel c) {
        int handle = sNextHandle.incrementAndGet();
        sChannels.put(handle, c);
        return handle;
    }

    /** byte rate of a PCM WAV header, 0 if the header is not one */
    private static int wavByteRate(byte[] h) {
        if (h[0] != 'R' || h[1] != 'I' || h[2] != 'F' || h[3] != 'F'
                || h[8] != 'W' || h[9] != 'A' || h[10] != 'V' || h[11] != 'E') {
            return 0;
        }
        return ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN).getInt(28);
    }
}
