/*
 * Holds the stages a DownloadTask chains for one download, each taking the request from the chain
 * and passing it on with chain.proceed. One stage prepares the target file, one repeats the next
 * stage while it reports a retriable error, and one streams the HTTP body into the file, appending
 * from its current length. The stages report only through the request's DownloadInfo (error code,
 * lengths) and task.onBytes.
 */
package com.downloader.core.task;

import com.downloader.ErrorCode;
import com.downloader.Pump;
import com.downloader.core.DownloadInfo;
import com.downloader.core.DownloadInterceptor;
import com.downloader.core.DownloadRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.UnknownHostException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The chain a DownloadTask runs: CheckFile -> Retry -> Fetch. A failure is left as the
 * DownloadInfo's ErrorCode; a pause or stop just returns early.
 */
final class DownloadInterceptors {

    /**
     * A single client serves every download, so its connection pool is shared.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private DownloadInterceptors() {
    }

    /** Makes sure the target file exists and takes its length as the point to continue from. */
    static class CheckFileInterceptor implements DownloadInterceptor {
        private final DownloadTask task;

        CheckFileInterceptor(DownloadTask task) {
            this.task = task;
        }

        @Override
        public DownloadInfo intercept(DownloadChain chain) {
            DownloadRequest request = chain.request();
            DownloadInfo info = request.getDownloadInfo();
            File file = new File(request.getFilePath());
            // A forced re-download deletes the file only when isFirstRun() is true, so later runs
            // of the same task keep the bytes already written.
            if (task.isFirstRun() && request.isForceReDownload()) {
                file.delete();
            }
            try {
                if (!file.exists()) {
                    // getAbsoluteFile() gives a parent even for a bare name like "a.bin", where
                    // getParentFile() alone would return null.
                    file.getAbsoluteFile().getParentFile().mkdirs();
                    file.createNewFile();
                }
            } catch (IOException ignored) {
            }
            // Whatever happened above, including a caught IOException, only existence decides
            // here. A missing file ends the chain before any request is sent.
            if (!file.exists()) {
                info.setErrorCode(ErrorCode.ERROR_CREATE_FILE_FAILED);
                return info;
            }
            // This reports the bytes already on disk so progress starts from them.
            info.setCompletedSize(file.length());
            return chain.proceed(request);
        }
    }

    /** Repeats the fetch after a transient failure, as set by DownloadRequest.setRetry. */
    static class RetryInterceptor implements DownloadInterceptor {
        private final DownloadTask task;

        RetryInterceptor(DownloadTask task) {
            this.task = task;
        }

        @Override
        public DownloadInfo intercept(DownloadChain chain) {
            DownloadRequest request = chain.request();
            DownloadInfo info = request.getDownloadInfo();
            // For example, a retryCount of 2 allows at most three fetches (attempts 0, 1 and 2).
            for (int attempt = 0; ; attempt++) {
                // The error is cleared so one left by the previous attempt is not read as this
                // attempt's result.
                info.setErrorCode(null);
                chain.proceed(request);
                ErrorCode error = info.getErrorCode();
                // It stops on success, on a requested stop, once retries are used up, or on a
                // missing file or lack of space, since repeating would not change those.
                if (error == null || task.isStopRequested() || attempt >= request.getRetryCount()
                        || error == ErrorCode.ERROR_FILE_NOT_FOUND
                        || error == ErrorCode.ERROR_USABLE_SPACE_NOT_ENOUGH) {
                    return info;
                }
                try {
                    Thread.sleep(request.getRetryDelay());
                } catch (InterruptedException e) {
                    // An interrupt ends retrying, and the last attempt's error stays set.
                    return info;
                }
            }
        }
    }

    /** One HTTP GET, continuing with a Range request from what the file already holds. */
    static class FetchInterceptor implements DownloadInterceptor {
        private final DownloadTask task;

        FetchInterceptor(DownloadTask task) {
            this.task = task;
        }

        @Override
        public DownloadInfo intercept(DownloadChain chain) {
            DownloadRequest request = chain.request();
            DownloadInfo info = request.getDownloadInfo();
            File file = new File(request.getFilePath());
            // The resume point is the on-disk length, not info's completed size. A 1000-byte file
            // asks for "bytes=1000-".
            long completed = file.length();
            // A caller's builder is reused and changed in place, so its url and Range header are
            // set anew on each attempt.
            Request.Builder builder = request.getRequestBuilder() != null
                    ? request.getRequestBuilder() : new Request.Builder();
            builder.url(request.getUrl());
            if (completed > 0) {
                builder.header("Range", "bytes=" + completed + "-");
            } else {
                // This clears a Range header left on a reused builder by an earlier attempt, so an
                // empty file is requested whole.
                builder.removeHeader("Range");
            }
            Call call = CLIENT.newCall(builder.build());
            task.setCall(call);
            // Checked after setCall, so a stop requested before this point sends no request.
            if (task.isStopRequested()) return info;
            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                if (response.code() == 416 && completed > 0
                        && ("bytes */" + completed).equals(response.header("Content-Range"))) {
                    // The file already holds all of it.
                    info.setContentLength(completed);
                    return info;
                }
                if (response.code() == 404) {
                    info.setErrorCode(ErrorCode.ERROR_FILE_NOT_FOUND);
                    return info;
                }
                // Any other non-2xx code, or a missing body, counts as a server error, which
                // RetryInterceptor may retry.
                if (!response.isSuccessful() || body == null) {
                    info.setErrorCode(ErrorCode.ERROR_UNKNOWN_SERVER_ERROR);
                    return info;
                }
                // A 200 to a Range request means the range was ignored. For example, with 1000
                // bytes on disk and a 5000-byte 200 response, completed becomes 0 and the file is
                // rewritten from byte 0.
                if (response.code() != 206) {
                    // The server sends the whole file, so it is written from the start.
                    completed = 0;
                }
                long length = body.contentLength();
                // With a 206 the body holds only the rest, so the total is 1000 + 4000 = 5000. An
                // unknown length (-1) gives 0 here until the end.
                info.setContentLength(length < 0 ? 0 : completed + length);
                long usable = file.getAbsoluteFile().getParentFile().getUsableSpace();
                // The rest of the body plus the configured floor must fit in the free space. For
                // example, 10 MB usable, an 8 MB body and a 5 MB floor give 2 < 5, which is an
                // error. An unknown length counts as 0.
                if (usable - Math.max(length, 0) < Pump.getDownloadConfig().getMinUsableStorageSpace()) {
                    info.setErrorCode(ErrorCode.ERROR_USABLE_SPACE_NOT_ENOUGH);
                    return info;
                }
                try (RandomAccessFile out = new RandomAccessFile(file, "rw");
                     InputStream in = body.byteStream()) {
                    // This truncates anything past the resume point, such as old bytes when a 200
                    // restarts the file, before writing.
                    out.setLength(completed);
                    out.seek(completed);
                    // Progress is reported from the resume point before the first read.
                    task.onBytes(completed);
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        completed += read;
                        task.onBytes(completed);
                        // The stop check runs after each chunk of at most 8192 bytes. A stop
                        // leaves the file holding what was written so far.
                        if (task.isStopRequested()) return info;
                    }
                }
                // When the length was unknown, the total is the byte count actually written.
                if (length < 0) {
                    info.setContentLength(completed);
                }
                return info;
            } catch (IOException e) {
                // An IOException after a requested stop is not recorded as an error.
                if (!task.isStopRequested()) {
                    // An unknown host or a refused connection gives ERROR_NETWORK_UNAVAILABLE. Any
                    // other IOException, including one mid-stream, gives ERROR_DOWNLOAD_FAILED.
                    // RetryInterceptor may repeat either.
                    info.setErrorCode(e instanceof UnknownHostException || e instanceof ConnectException
                            ? ErrorCode.ERROR_NETWORK_UNAVAILABLE : ErrorCode.ERROR_DOWNLOAD_FAILED);
                }
                return info;
            }
        }
    }
}
