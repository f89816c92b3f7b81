/*
 * Stand-in for thin-downloadmanager's listener (com.thin.downloadmanager, not served by Maven
 * Central). ThinDownloadManager calls it on the main looper.
 */
package com.thin.downloadmanager;

public interface DownloadStatusListenerV1 {
    void onDownloadComplete(DownloadRequest downloadRequest);

    void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage);

    void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress);
}
