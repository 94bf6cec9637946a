package com.downloader.core.task;

import android.os.Handler;
import android.os.Looper;

import com.downloader.callback.Func;
import com.downloader.core.DownloadInfo;
import com.downloader.core.DownloadInfo.Status;
import com.downloader.core.DownloadInterceptor;
import com.downloader.core.DownloadListener;
import com.downloader.core.DownloadRequest;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;

/**
 * Runs one request through the interceptor chain on an executor thread and reports to its
 * listener on the main thread. Status moves under this object's lock:
 * WAIT -> RUNNING -> FINISHED | FAILED, RUNNING -> PAUSING -> PAUSED -> WAIT, any live state -> STOPPED.
 */
public class DownloadTask implements Runnable {

    private static final long UNKNOWN_LENGTH_STEP = 512 * 1024;

    private final DownloadRequest request;
    private final DownloadInfo info;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Call call;
    private volatile boolean muted;
    private volatile boolean deleteFile;
    private volatile boolean firstRun = true;
    private final AtomicBoolean progressPending = new AtomicBoolean();
    private int reportedProgress = -1;
    private long reportedSize;

    public DownloadTask(DownloadRequest request) {
        this.request = request;
        this.info = request.getDownloadInfo();
    }

    public String getId() {
        return info.getId();
    }

    public DownloadInfo getDownloadInfo() {
        return info;
    }

    @Override
    public void run() {
        synchronized (this) {
            // A paused, resumed or deleted task may still sit in the executor queue; only WAIT runs.
            if (info.getStatus() != Status.WAIT) return;
            info.setStatus(Status.RUNNING);
            info.setErrorCode(null);
        }
        notifyProgress();
        List<DownloadInterceptor> interceptors = Arrays.asList(
                new DownloadInterceptors.CheckFileInterceptor(this),
                new DownloadInterceptors.RetryInterceptor(this),
                new DownloadInterceptors.FetchInterceptor(this));
        new RealDownloadChain(interceptors, 0, request).proceed(request);
        firstRun = false;
        final Status end;
        synchronized (this) {
            call = null;
            if (info.getStatus() == Status.PAUSING) {
                info.setStatus(Status.PAUSED);
            } else if (info.getStatus() == Status.RUNNING) {
                if (info.getErrorCode() != null) {
                    info.setStatus(Status.FAILED);
                } else {
                    info.setCompletedSize(info.getContentLength());
                    info.setProgress(100);
                    info.setStatus(Status.FINISHED);
                }
            }
            end = info.getStatus();
        }
        if (deleteFile) {
            new File(request.getFilePath()).delete();
        }
        post(listener -> {
            listener.onProgress(info.getProgress());
            if (end == Status.FAILED) {
                listener.onFailed();
            } else if (end == Status.FINISHED) {
                listener.onSuccess();
            }
        });
    }

    public void pause() {
        synchronized (this) {
            if (info.getStatus() == Status.WAIT) {
                info.setStatus(Status.PAUSED);
            } else if (info.getStatus() == Status.RUNNING) {
                info.setStatus(Status.PAUSING);
            } else {
                return;
            }
        }
        cancelCall();
        notifyProgress();
    }

    /** @return true when the task went back to WAIT and must be handed to the executor again. */
    public boolean resume() {
        synchronized (this) {
            if (info.getStatus() != Status.PAUSED) return false;
            info.setStatus(Status.WAIT);
        }
        notifyProgress();
        return true;
    }

    /** Stops the transfer for good; with deleteFile the listener hears nothing more and the file goes. */
    public void stop(boolean deleteFile) {
        synchronized (this) {
            if (deleteFile) {
                muted = true;
                this.deleteFile = true;
            }
            Status status = info.getStatus();
            if (status == Status.WAIT || status == Status.RUNNING
                    || status == Status.PAUSING || status == Status.PAUSED) {
                info.setStatus(Status.STOPPED);
            }
        }
        cancelCall();
        if (deleteFile) {
            new File(request.getFilePath()).delete();
        }
    }

    boolean isFirstRun() {
        return firstRun;
    }

    boolean isStopRequested() {
        Status status = info.getStatus();
        return status == Status.PAUSING || status == Status.STOPPED;
    }

    void setCall(Call call) {
        this.call = call;
    }

    private void cancelCall() {
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }

    /** Records the bytes on disk; reports each new percent, or every step when the length is unknown. */
    void onBytes(long completedSize) {
        info.setCompletedSize(completedSize);
        long total = info.getContentLength();
        if (total > 0) {
            // 100 is reported once, with FINISHED.
            int progress = (int) Math.min(99, completedSize * 100 / total);
            info.setProgress(progress);
            if (progress == reportedProgress) return;
            reportedProgress = progress;
        } else {
            if (completedSize - reportedSize < UNKNOWN_LENGTH_STEP) return;
            reportedSize = completedSize;
        }
        notifyProgress();
    }

    /**
     * At most one progress call waits on the main thread; it reads the info as it is then. Once
     * the task has FINISHED or FAILED, only the final call of run() reports it.
     */
    public void notifyProgress() {
        if (!progressPending.compareAndSet(false, true)) return;
        post(listener -> {
            progressPending.set(false);
            Status status = info.getStatus();
            if (status != Status.FINISHED && status != Status.FAILED) {
                listener.onProgress(info.getProgress());
            }
        });
    }

    private void post(Func<DownloadListener> func) {
        final DownloadListener listener = request.getListener();
        if (listener == null) return;
        mainHandler.post(() -> {
            if (!muted) {
                func.call(listener);
            }
        });
    }

    private static class RealDownloadChain implements DownloadInterceptor.DownloadChain {
        private final List<DownloadInterceptor> interceptors;
        private final int index;
        private final DownloadRequest request;

        RealDownloadChain(List<DownloadInterceptor> interceptors, int index, DownloadRequest request) {
            this.interceptors = interceptors;
            this.index = index;
            this.request = request;
        }

        @Override
        public DownloadRequest request() {
            return request;
        }

        @Override
        public DownloadInfo proceed(DownloadRequest request) {
            if (index >= interceptors.size()) return request.getDownloadInfo();
            return interceptors.get(index).intercept(new RealDownloadChain(interceptors, index + 1, request));
        }
    }
}
