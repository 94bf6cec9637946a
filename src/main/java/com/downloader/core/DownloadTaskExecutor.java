/*
 * Contract for running download tasks, with setup and shutdown calls, a name, a tag and a maximum
 * download count.
 */
package com.downloader.core;

import com.downloader.core.task.DownloadTask;

public interface DownloadTaskExecutor {

    void init();

    void execute(DownloadTask task);

    void shutdown();

    String getName();

    String getTag();

    int getMaxDownloadNumber();

}
