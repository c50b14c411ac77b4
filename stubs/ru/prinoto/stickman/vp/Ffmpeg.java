// Stand-in for the native video encoder (libffmpeg.so + libpipes.so behind ProcessingService.callFfmpeg): hands the arguments to the system's `ffmpeg` program when there is one, else fails.
package ru.prinoto.stickman.vp;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Ffmpeg {

    private static final String TAG = "Ffmpeg";

    /** @return ffmpeg's exit code, -1 if there is no ffmpeg program */
    public static int callFfmpeg(int argc, String[] argv) {
        String program = find();
        if (program == null) {
            Log.e(TAG, "no ffmpeg program");
            return -1;
        }
        List<String> cmd = new ArrayList<String>();
        cmd.add(program);
        for (int i = 0; i < argc; i++) {
            cmd.add(argv[i]);
        }
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return p.waitFor();
        } catch (IOException e) {
            Log.e(TAG, "ffmpeg failed", e);
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    private static String find() {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File f = new File(dir, "ffmpeg");
            if (f.isFile() && f.canExecute()) {
                return f.getAbsolutePath();
            }
        }
        return null;
    }
}
