package com.downloader.core;

/**
 * Callbacks of one download, all on the main thread. onProgress comes as the data grows and on
 * every status change; onFailed or onSuccess ends it.
 */
public class DownloadListener {

    private DownloadInfo downloadInfo;

    public void onProgress(int progress) {
    }

    public void onFailed() {
    }

    public void onSuccess() {
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    void setDownloadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }
}
