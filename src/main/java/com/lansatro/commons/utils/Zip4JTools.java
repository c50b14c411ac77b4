package com.lansatro.commons.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class Zip4JTools {

    /**
     * Packs a single file, or a folder's contents, into dstPath. A srcPath that is neither file
     * nor folder adds nothing. An empty or null ps writes unencrypted entries.
     */
    public static void zip(String srcPath, String dstPath, String ps, String comment) throws Exception {
        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression

        //Set the compression level. This value has to be in between 0 to 9
        zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        // Folder entries are stored relative to the folder, without its own name as a path prefix.
        zipParameters.setIncludeRootFolder(false);

        //Set the encryption flag to true
        //If this is set to false, then the rest of encryption properties are ignored
        if (!TextUtils.isEmpty(ps)) {
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            zipParameters.setPassword(ps);
        }

        ZipFile zipFile = new ZipFile(dstPath);
        File file2Zip = new File(srcPath);
        if (file2Zip.isFile()) {
            //Add a single file to the zip file
            zipFile.addFile(file2Zip, zipParameters);
        } else if (file2Zip.isDirectory()) {
            //Add folder to the zip file
            zipFile.addFolder(file2Zip, zipParameters);
        }

        if (!TextUtils.isEmpty(comment)) {
            zipFile.setComment(comment);
        }
    }

    /**
     * The passphrase is applied only when the archive reports encryption; for plain archives it is
     * ignored.
     */
    public static void unzip(String targetZipFilePath, String destinationFolderPath, String passphrase) throws Exception {
        ZipFile zipFile = new ZipFile(targetZipFilePath);

        //If zip file is password protected then set the password
        if (zipFile.isEncrypted()) {
            zipFile.setPassword(passphrase);
        }

        zipFile.extractAll(destinationFolderPath);
    }

    /**
     * Extracts the single entry named filename into dstFolder and returns the File it is expected
     * to occupy there. A filename with directory parts resolves under dstFolder the same way.
     */
    public static File unzipEncryptedFile(String archFile, String filename, String dstFolder, String passphrase) throws Exception {
        ZipFile zipFile = new ZipFile(archFile);

        //If zip file is password protected then set the password
        if (zipFile.isEncrypted()) {
            zipFile.setPassword(passphrase);
        }

        Log.d("zip4j", "" + zipFile.getComment());
        zipFile.extractFile(filename, dstFolder);
        return new File(dstFolder, filename);
    }

    /**
     * Opens the archive only to read its encryption flag; nothing is extracted.
     */
    public static boolean isEncrypted(String targetZipFilePath) throws ZipException {
        ZipFile zipFile = new ZipFile(targetZipFilePath);
        return zipFile.isEncrypted();
    }
}
