package com.lansatro.commons.utils;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    private static final int BUFFER_SIZE = 8192;

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * @return number of bytes copied, -1 if it does not fit into int
     */
    public static int copy(InputStream in, OutputStream out) throws IOException {
        long count = copyLarge(in, out);
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    public static long copyLarge(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static String toString(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        copyLarge(in, bos);
        return bos.toString("UTF-8");
    }

    /**
     * Copies an asset to the file dstPath
     */
    public static void copyFromAssets(AssetManager assets, String assetPath, String dstPath) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assets.open(assetPath);
            out = new FileOutputStream(dstPath);
            copyLarge(in, out);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static String getFileAsString(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            return toString(in);
        } finally {
            closeQuietly(in);
        }
    }
}
