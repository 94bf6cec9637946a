package com.downloader.core;

import com.downloader.Pump;

import java.util.UUID;

import okhttp3.Request;

/**
 * One download as asked for, built fluently from Pump.newRequest(url, filePath) and started with
 * submit().
 */
public class DownloadRequest {

    private static long lastCreateTime;

    private final String url;
    private final String filePath;
    private String tag;
    private boolean forceReDownload;
    private int threadNum = 1;
    private int retryCount;
    private long retryDelay;
    private Request.Builder requestBuilder;
    private DownloadListener listener;
    private DownloadInfo downloadInfo;

    public DownloadRequest(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
    }

    /** true: start from an empty file; false: continue from what the file already holds. */
    public DownloadRequest forceReDownload(boolean forceReDownload) {
        this.forceReDownload = forceReDownload;
        return this;
    }

    /** Kept for the record; the transfer itself uses one connection. */
    public DownloadRequest threadNum(int threadNum) {
        this.threadNum = threadNum;
        return this;
    }

    public DownloadRequest tag(String tag) {
        this.tag = tag;
        return this;
    }

    /** Tries a failed transfer up to count more times, waiting delay ms before each. */
    public DownloadRequest setRetry(int count, long delay) {
        this.retryCount = count;
        this.retryDelay = delay;
        return this;
    }

    /** Template for the HTTP request; the engine sets its url and Range header. */
    public DownloadRequest setRequestBuilder(Request.Builder requestBuilder) {
        this.requestBuilder = requestBuilder;
        return this;
    }

    public DownloadRequest listener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public DownloadInfo submit() {
        downloadInfo = new DownloadInfo(UUID.randomUUID().toString(), url, filePath, tag, nextCreateTime());
        if (listener != null) {
            listener.setDownloadInfo(downloadInfo);
        }
        Pump.submit(this);
        return downloadInfo;
    }

    /** Unique per request, as it also serves as the notification id. */
    private static synchronized long nextCreateTime() {
        lastCreateTime = Math.max(System.currentTimeMillis(), lastCreateTime + 1);
        return lastCreateTime;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isForceReDownload() {
        return forceReDownload;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getRetryDelay() {
        return retryDelay;
    }

    public Request.Builder getRequestBuilder() {
        return requestBuilder;
    }

    public DownloadListener getListener() {
        return listener;
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }
}
