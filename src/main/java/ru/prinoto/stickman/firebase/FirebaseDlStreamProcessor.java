/*
 * Copies a Firebase Storage download stream into a file in chunks of up to 1 KB. After each chunk
 * it sends a local broadcast with action firebase.downloading, carrying the progress as a percent
 * string. The FirebaseDlService passed in serves as the Context for the toast and the broadcast
 * manager.
 */
package ru.prinoto.stickman.firebase;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.firebase.storage.StreamDownloadTask;
import com.lansatro.commons.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class FirebaseDlStreamProcessor implements StreamDownloadTask.StreamProcessor {
    final FirebaseDlService service;
    final File outputFile;

    FirebaseDlStreamProcessor(FirebaseDlService service, File f) {
        this.service = service;
        this.outputFile = f;
    }

    @Override
    public void doInBackground(StreamDownloadTask.TaskSnapshot taskSnapshot, InputStream inputStream) throws IOException {
        long totalBytes = taskSnapshot.getTotalByteCount();
        long bytesDownloaded = 0L;
        byte[] buffer = new byte[1024];
        int size;
        // createNewFile leaves an existing file alone. The isFile check then catches a non-file at
        // the path (such as a directory), shows a toast and writes nothing.
        outputFile.createNewFile();

        if (!outputFile.isFile()) {
            Toast.makeText(service, "File error", Toast.LENGTH_LONG).show();
            return;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
            while ((size = inputStream.read(buffer)) != -1) {
                bytesDownloaded += size;
                fos.write(buffer, 0, size);

                Intent intent = new Intent("firebase.downloading");
                // Float division, then truncation: 512 of 2048 bytes gives 0.25 * 100 = 25, sent
                // as "25%".
                int percent = (int)(((float)bytesDownloaded / (float)totalBytes) * 100);
                intent.putExtra("firebase.downloading.extra", percent + "%");
                // One broadcast is sent per read, so receivers often get the same percent several
                // times.
                LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
            }
        } finally {
            // The output stream is closed even when a read or write throws. The input stream is
            // closed only after a full copy.
            IOUtils.closeQuietly(fos);
        }
        inputStream.close();
    }
}
