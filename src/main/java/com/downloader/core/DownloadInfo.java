/*
 * Holds one download's identity, fixed at construction, and its changing state: status, progress,
 * bytes done, total length and error. Each state field is volatile, so another thread sees each
 * write. The fields are written separately, though, so a reader can see a new completedSize next
 * to an older progress.
 */
package com.downloader.core;

import com.downloader.ErrorCode;

/**
 * The live record of one download. The engine updates it from its worker thread; listeners read it
 * on the main thread. Sizes are in bytes, progress is a percentage (0..100).
 */
public class DownloadInfo {

    public enum Status {
        WAIT, RUNNING, PAUSING, PAUSED, STOPPED, FAILED, FINISHED
    }

    private final String id;
    private final String url;
    private final String filePath;
    private final String tag;
    private final long createTime;
    /**
     * Every new record starts as WAIT.
     */
    private volatile Status status = Status.WAIT;
    private volatile int progress;
    private volatile long completedSize;
    /**
     * This stays 0 while the server gives no length. FetchInterceptor then sets it to the bytes
     * actually written once the body ends.
     */
    private volatile long contentLength;
    /**
     * A null value means no error. RetryInterceptor clears it before each attempt and reads it
     * afterwards to decide whether to try again.
     */
    private volatile ErrorCode errorCode;
    /**
     * Unlike the state fields, this is not volatile, so a value set on one thread has no
     * visibility guarantee on another.
     */
    private Object extraData;

    public DownloadInfo(String id, String url, String filePath, String tag, long createTime) {
        this.id = id;
        this.url = url;
        this.filePath = filePath;
        this.tag = tag;
        this.createTime = createTime;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getTag() {
        return tag;
    }

    public long getCreateTime() {
        return createTime;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Only RUNNING counts; PAUSING does not.
     */
    public boolean isRunning() {
        return status == Status.RUNNING;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getCompletedSize() {
        return completedSize;
    }

    public void setCompletedSize(long completedSize) {
        this.completedSize = completedSize;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    /** Why the download failed; null while it has not failed. */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public Object getExtraData() {
        return extraData;
    }

    public void setExtraData(Object extraData) {
        this.extraData = extraData;
    }
}
