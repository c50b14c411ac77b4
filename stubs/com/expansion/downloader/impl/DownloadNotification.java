// Stand-in for Google Play's expansion-file downloader library (com.expansion.downloader.impl): the id of its progress notification.
package com.expansion.downloader.impl;

public class DownloadNotification {

    public static final int NOTIFICATION_ID = DownloadNotification.class.hashCode();
}
