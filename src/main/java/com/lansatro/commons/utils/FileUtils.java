package com.lansatro.commons.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private static final String ILLEGAL_CHARS = "/\\:*?\"<>|";

    public static void copyFile(File src, File dst, boolean preserveDate) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            IOUtils.copyLarge(in, out);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        if (preserveDate) {
            dst.setLastModified(src.lastModified());
        }
    }

    public static void copyFile(String src, String dst, boolean preserveDate) throws IOException {
        copyFile(new File(src), new File(dst), preserveDate);
    }

    /**
     * Deletes everything inside the directory, keeps the directory itself.
     * Does nothing if there is no such directory.
     *
     * @throws IOException if something cannot be deleted
     */
    public static void cleanDirectory(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteDirectory(f);
            } else if (!f.delete()) {
                throw new IOException("Cannot delete " + f);
            }
        }
    }

    public static void cleanDirectory(String dir) throws IOException {
        cleanDirectory(new File(dir));
    }

    /**
     * Deletes the directory with its contents. Does nothing if there is no such directory.
     *
     * @throws IOException if something cannot be deleted
     */
    public static void deleteDirectory(File dir) throws IOException {
        if (!dir.exists()) {
            return;
        }
        cleanDirectory(dir);
        if (!dir.delete()) {
            throw new IOException("Cannot delete " + dir);
        }
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * A name is good if it is not blank and has none of the characters / \ : * ? " < > |
     */
    public static boolean isGoodFileName(String name) {
        if (name == null || name.trim().length() == 0) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if (ILLEGAL_CHARS.indexOf(name.charAt(i)) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the characters rejected by isGoodFileName with '_'
     */
    public static String cleanFilename(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(ILLEGAL_CHARS.indexOf(c) >= 0 ? '_' : c);
        }
        return sb.toString();
    }
}
