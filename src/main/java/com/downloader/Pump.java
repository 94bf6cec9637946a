package com.downloader;

import com.downloader.callback.Filter;
import com.downloader.config.DownloadConfig;
import com.downloader.core.DownloadInfo;
import com.downloader.core.DownloadRequest;
import com.downloader.core.DownloadTaskExecutor;
import com.downloader.core.task.DefaultDownloadTaskExecutor;
import com.downloader.core.task.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of the download engine. Records live in memory, in submission order, until
 * deleteById or deleteByIdButNotFile drops them.
 */
public final class Pump {

    private static final List<DownloadTask> tasks = new ArrayList<>();
    private static DownloadConfig downloadConfig = DownloadConfig.newBuilder().build();
    private static DownloadTaskExecutor executor;

    private Pump() {
    }

    /** Applies to tasks handed to the executor from now on. */
    public static synchronized void setDownloadConfig(DownloadConfig config) {
        downloadConfig = config;
        if (executor != null && executor.getMaxDownloadNumber() != config.getMaxRunningTaskNum()) {
            executor.shutdown();
            executor = null;
        }
    }

    public static synchronized DownloadConfig getDownloadConfig() {
        return downloadConfig;
    }

    public static DownloadRequest newRequest(String url, String filePath) {
        return new DownloadRequest(url, filePath);
    }

    /** Called by DownloadRequest.submit(). */
    public static void submit(DownloadRequest request) {
        DownloadTask task = new DownloadTask(request);
        synchronized (Pump.class) {
            tasks.add(task);
        }
        task.notifyProgress();
        executor().execute(task);
    }

    /** A new list on each call, holding the live DownloadInfo objects. */
    public static synchronized List<DownloadInfo> getDownloadingList() {
        List<DownloadInfo> list = new ArrayList<>();
        for (DownloadTask task : tasks) {
            list.add(task.getDownloadInfo());
        }
        return list;
    }

    public static void pause(String id) {
        DownloadTask task = find(t -> t.getId().equals(id));
        if (task != null) {
            task.pause();
        }
    }

    public static void resume(String id) {
        DownloadTask task = find(t -> t.getId().equals(id));
        if (task != null && task.resume()) {
            executor().execute(task);
        }
    }

    /** Stops the task, drops its record, deletes its file and silences its listener. */
    public static void deleteById(String id) {
        DownloadTask task = remove(id);
        if (task != null) {
            task.stop(true);
        }
    }

    /** Drops the record (stopping the task if still live) and keeps the file. */
    public static void deleteByIdButNotFile(String id) {
        DownloadTask task = remove(id);
        if (task != null) {
            task.stop(false);
        }
    }

    private static synchronized DownloadTask find(Filter<DownloadTask> filter) {
        for (DownloadTask task : tasks) {
            if (filter.filter(task)) return task;
        }
        return null;
    }

    private static synchronized DownloadTask remove(String id) {
        DownloadTask task = find(t -> t.getId().equals(id));
        tasks.remove(task);
        return task;
    }

    private static synchronized DownloadTaskExecutor executor() {
        if (executor == null) {
            executor = new DefaultDownloadTaskExecutor(downloadConfig.getMaxRunningTaskNum());
            executor.init();
        }
        return executor;
    }
}
