/*
 * An interceptor takes a chain, reads its request, and may proceed to produce a DownloadInfo.
 */
package com.downloader.core;

public interface DownloadInterceptor {

    DownloadInfo intercept(DownloadChain chain);

    interface DownloadChain {
        DownloadRequest request();

        DownloadInfo proceed(DownloadRequest request);
    }
}
