/*
 * Reads zip archives either from a path with ZipFile, which looks entries up by name, or from a
 * stream with ZipInputStream, which walks entries in order. Each path-based method opens the
 * archive and closes it quietly in a finally block, so no handle outlives the call. The lookups
 * return null for a missing entry, while unpack throws FileNotFoundException. Extraction to disk
 * goes through write, and the path-based extractions check each target with checkInDir first;
 * password-protected archives are passed on to Zip4JTools.
 */
package com.lansatro.commons.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Used by fromZip, which closes the archive as soon as create returns, so create must read
     * everything it needs from the stream before returning.
     */
    public interface ICreator {
        Object create(InputStream is);
    }

    public static boolean hasFile(String zip, String entry) throws IOException {
        ZipFile zipFile = new ZipFile(zip);
        try {
            return zipFile.getEntry(entry) != null;
        } finally {
            IOUtils.closeQuietly(zipFile);
        }
    }

    /**
     * @return null if there is no such entry
     */
    public static ByteArrayOutputStream fetchFileAsByteArray(String zip, String entry) throws IOException {
        ZipFile zipFile = new ZipFile(zip);
        try {
            ZipEntry ze = zipFile.getEntry(entry);
            if (ze == null) {
                return null;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The whole entry is held in memory; closing the ZipFile in finally also ends the
            // entry stream.
            IOUtils.copyLarge(zipFile.getInputStream(ze), bos);
            return bos;
        } finally {
            IOUtils.closeQuietly(zipFile);
        }
    }

    /**
     * Reads the zip from the stream; the stream is not closed. Returns null if there is no such entry.
     */
    public static ByteArrayOutputStream fetchFileAsByteArray(InputStream in, String entry) throws IOException {
        ZipInputStream zis = new ZipInputStream(in);
        ZipEntry ze;
        // Entries arrive in archive order, so the search reads past every earlier entry, and a
        // stream without the entry is read to its end.
        while ((ze = zis.getNextEntry()) != null) {
            if (ze.getName().equals(entry)) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // After getNextEntry the ZipInputStream yields only the current entry's data, so
                // the copy stops at that entry's end.
                IOUtils.copyLarge(zis, bos);
                return bos;
            }
        }
        return null;
    }

    public static Bitmap getBitmap(String zip, String entry) throws IOException {
        return getBitmap(zip, entry, null);
    }

    public static Bitmap getBitmap(File zip, String entry) throws IOException {
        return getBitmap(zip.getAbsolutePath(), entry, null);
    }

    /**
     * @return null if there is no such entry or it cannot be decoded
     */
    public static Bitmap getBitmap(String zip, String entry, BitmapFactory.Options opts) throws IOException {
        ZipFile zipFile = new ZipFile(zip);
        try {
            ZipEntry ze = zipFile.getEntry(entry);
            if (ze == null) {
                return null;
            }
            // decodeStream returns null when the data is not an image it can decode; opts, when
            // given, controls how it decodes.
            return BitmapFactory.decodeStream(zipFile.getInputStream(ze), null, opts);
        } finally {
            IOUtils.closeQuietly(zipFile);
        }
    }

    /**
     * Passes the entry's stream to the creator and returns what it makes; null if there is no such entry
     */
    public static Object fromZip(File zip, String entry, ICreator creator) throws IOException {
        ZipFile zipFile = new ZipFile(zip);
        try {
            ZipEntry ze = zipFile.getEntry(entry);
            if (ze == null) {
                return null;
            }
            return creator.create(zipFile.getInputStream(ze));
        } finally {
            IOUtils.closeQuietly(zipFile);
        }
    }

    public static void unpackAll(String zip, String dstDir) throws IOException {
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();
                // Entry names may contain folders or '..', so each target is checked before
                // anything is created or written for it.
                File out = new File(dstDir, ze.getName());
                // A rejected entry throws IOException and stops the loop; entries written before
                // it stay on disk.
                checkInDir(dstDir, out, ze.getName());
                // Directory entries only create the folder; write creates missing parents itself,
                // so archives without directory entries still unpack.
                if (ze.isDirectory()) {
                    out.mkdirs();
                } else {
                    write(zipFile.getInputStream(ze), out);
                }
            }
        } finally {
            IOUtils.closeQuietly(zipFile);
        }
    }

    /**
     * Password-protected archives are left entirely to Zip4JTools, which declares Exception, so
     * any failure type may surface.
     */
    public static void unpackAll(String zip, String dstDir, String password) throws Exception {
        Zip4JTools.unzip(zip, dstDir, password);
    }

    public static File unpackEncrypted(String zip, String entry, String dstDir, String password) throws Exception {
        return Zip4JTools.unzipEncryptedFile(zip, entry, dstDir, password);
    }

    /**
     * Names of the entries ending with ext
     */
    public static Set<String> findWithExtension(String zip, String ext) throws IOException {
        // A set, so each matching name appears once; with no match the result is empty, not null.
        Set<String> res = new HashSet<>();
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                // Case-sensitive suffix match on the full entry name: with ext ".png", "img/a.png"
                // matches and "img/a.PNG" does not.
                if (name.endsWith(ext)) {
                    res.add(name);
                }
            }
        } finally {
            IOUtils.closeQuietly(zipFile);
        }
        return res;
    }

    /**
     * Reads the zip from the stream; the stream is not closed
     */
    public static Set<String> findWithExtension(InputStream in, String ext) throws IOException {
        Set<String> res = new HashSet<>();
        ZipInputStream zis = new ZipInputStream(in);
        ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null) {
            if (ze.getName().endsWith(ext)) {
                res.add(ze.getName());
            }
        }
        return res;
    }

    /**
     * Extracts one entry to dstDir
     *
     * @return the extracted file
     */
    public static File unpack(String zip, String entry, String dstDir) throws IOException {
        ZipFile zipFile = new ZipFile(zip);
        try {
            ZipEntry ze = zipFile.getEntry(entry);
            if (ze == null) {
                // Unlike the lookups, a missing entry is an error here rather than null.
                throw new FileNotFoundException(entry + " is not in " + zip);
            }
            // The entry's own folders are kept below dstDir: entry "img/a.png" lands in
            // dstDir/img/a.png.
            File out = new File(dstDir, entry);
            checkInDir(dstDir, out, entry);
            write(zipFile.getInputStream(ze), out);
            return out;
        } finally {
            IOUtils.closeQuietly(zipFile);
        }
    }

    /**
     * Reads the zip from the stream; the stream is not closed
     *
     * @return the extracted file
     */
    public static File unpack(InputStream in, String entry, String dstDir) throws IOException {
        ZipInputStream zis = new ZipInputStream(in);
        ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null) {
            if (ze.getName().equals(entry)) {
                File out = new File(dstDir, entry);
                write(zis, out);
                return out;
            }
        }
        throw new FileNotFoundException(entry + " is not in the stream");
    }

    /**
     * Compares canonical paths, which resolve '..' and symbolic links: with dstDir /data/out,
     * entry "../x" resolves to /data/x and is rejected. Appending the separator stops a sibling
     * such as /data/outer from passing the prefix test; a target equal to dstDir itself is
     * allowed.
     */
    private static void checkInDir(String dstDir, File out, String entry) throws IOException {
        String dstPath = new File(dstDir).getCanonicalPath();
        String outPath = out.getCanonicalPath();
        if (!outPath.equals(dstPath) && !outPath.startsWith(dstPath + File.separator)) {
            throw new IOException("Entry is outside the target directory: " + entry);
        }
    }

    /**
     * Creates missing parent folders, then copies the stream into the file, replacing any existing
     * content; only the output stream is closed, and the input stays with the caller.
     */
    private static void write(InputStream in, File out) throws IOException {
        out.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(out);
        try {
            IOUtils.copyLarge(in, os);
        } finally {
            IOUtils.closeQuietly(os);
        }
    }
}
