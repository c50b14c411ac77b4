/*
 * Moves .ati files from the customs folder under StickmanApp.APP_DIR into the app's private
 * "customs" directory. Files are copied one by one. The source folder is deleted only when every
 * copy succeeded, so one failed copy leaves all sources in place for a later call.
 */
package ru.prinoto.stickman.utils;

import android.content.Context;

import com.lansatro.commons.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import ru.prinoto.stickman.StickmanApp;

public class Legacy {

    public static void copyCustomsFromSD(Context ctx) {
        File dir = new File(StickmanApp.APP_DIR + "/customs");
        // getDir creates the private directory if needed, so it exists before any copy.
        File privateDir = ctx.getDir("customs", Context.MODE_PRIVATE);
        if (dir.exists()) {
            File[] srcs = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return s.endsWith(".ati");
                }
            });

            // listFiles returns null when the folder cannot be listed, and then nothing is copied
            // or deleted.
            if (srcs != null) {

                boolean allCopied = true;
                for (File src : srcs) {

                    try {
                        FileUtils.copyFile(src, new File(privateDir, src.getName()), false);
                    } catch (IOException ignored) {
                        allCopied = false;
                    }
                }

                // The whole folder is removed, including files that do not end in .ati. A folder
                // with no .ati files at all also reaches this point, because allCopied stays true.
                if (allCopied) {
                    try {
                        FileUtils.deleteDirectory(dir);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
