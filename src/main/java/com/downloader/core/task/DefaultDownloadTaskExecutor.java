/*
 * Runs download tasks on a fixed-size thread pool that init() creates. init() must come before
 * execute or shutdown, because the pool field is null until then.
 */
package com.downloader.core.task;

import com.downloader.core.DownloadTaskExecutor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed pool of maxDownloadNumber threads; further tasks wait in its queue (status WAIT).
 */
public class DefaultDownloadTaskExecutor implements DownloadTaskExecutor {

    private final int maxDownloadNumber;
    private ThreadPoolExecutor executor;

    public DefaultDownloadTaskExecutor(int maxDownloadNumber) {
        this.maxDownloadNumber = maxDownloadNumber;
    }

    @Override
    public void init() {
        // Core and maximum size are equal and the queue is unbounded. At most maxDownloadNumber
        // tasks run at once, and the rest wait in submission order. The 0 ms keep-alive has no
        // effect, since there are never threads beyond the core.
        executor = new ThreadPoolExecutor(maxDownloadNumber, maxDownloadNumber, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), runnable -> {
                    Thread thread = new Thread(runnable, "pump-download");
                    // Daemon threads do not keep the JVM alive, so an unfinished download ends
                    // with the process.
                    thread.setDaemon(true);
                    return thread;
                });
    }

    @Override
    public void execute(DownloadTask task) {
        executor.execute(task);
    }

    /** Queued tasks still run; no new ones are taken. */
    @Override
    public void shutdown() {
        executor.shutdown();
    }

    @Override
    public String getName() {
        return "DefaultDownloadTaskExecutor";
    }

    @Override
    public String getTag() {
        return "default";
    }

    @Override
    public int getMaxDownloadNumber() {
        return maxDownloadNumber;
    }
}
