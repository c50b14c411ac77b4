// Stand-in for Google Play's expansion-file downloader library (com.expansion.downloader): what a screen asks the download service.
package com.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {

    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void setDownloadFlags(int flags);

    void requestContinueDownload();

    void onClientUpdated(Messenger clientMessenger);
}
