/*
 * Stand-in for thin-downloadmanager's ThinDownloadManager (com.thin.downloadmanager, not served by
 * Maven Central). It really downloads: each request is fetched with OkHttp on a background thread
 * (higher priority first) and written to its destination file; progress, completion and failure
 * are reported on the main looper.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ThinDownloadManager {

    /** The destination could not be written. */
    public static final int ERROR_FILE_ERROR = 1001;
    /** The server answered with a status other than 2xx. */
    public static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
    /** The connection failed or broke off. */
    public static final int ERROR_HTTP_DATA_ERROR = 1004;

    private static final OkHttpClient client = new OkHttpClient();
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "ThinDownloadManager");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    public ThinDownloadManager() {
    }

    /**
     * Queues the request and returns its id.
     */
    public int add(DownloadRequest request) {
        if (request.getDestinationURI() == null) {
            throw new IllegalArgumentException("DownloadRequest has no destination URI");
        }
        int id = nextId.getAndIncrement();
        executor.execute(new Job(id, request));
        return id;
    }

    /**
     * Takes no new requests. Requests already queued still run to their end.
     */
    public void release() {
        executor.shutdown();
    }

    private class Job implements Runnable, Comparable<Job> {
        private final int id;
        private final DownloadRequest request;

        Job(int id, DownloadRequest request) {
            this.id = id;
            this.request = request;
        }

        @Override
        public int compareTo(Job other) {
            // Higher priority first; equal priorities in the order they were added.
            int byPriority = other.request.getPriority().ordinal() - request.getPriority().ordinal();
            return byPriority != 0 ? byPriority : Integer.compare(id, other.id);
        }

        @Override
        public void run() {
            File destination = new File(request.getDestinationURI().getPath());
            Request httpRequest;
            try {
                // The library refuses a non-http(s) address when the request is built, but this
                // stub only reports it here, as an ERROR_HTTP_DATA_ERROR failure on the listener.
                httpRequest = new Request.Builder().url(request.getUri().toString()).build();
            } catch (IllegalArgumentException e) {
                // Only http and https addresses can be downloaded.
                fail(ERROR_HTTP_DATA_ERROR, e.getMessage());
                return;
            }
            try (Response response = client.newCall(httpRequest).execute()) {
                if (!response.isSuccessful()) {
                    fail(ERROR_UNHANDLED_HTTP_CODE, "HTTP " + response.code() + " " + response.message());
                    return;
                }
                ResponseBody body = response.body();
                long totalBytes = body.contentLength();
                File parent = destination.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                long downloaded = 0;
                int lastProgress = -1;
                try (InputStream in = body.byteStream(); OutputStream out = openDestination(destination)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        downloaded += read;
                        int progress = totalBytes > 0 ? (int) (downloaded * 100 / totalBytes) : 0;
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            progress(totalBytes, downloaded, progress);
                        }
                    }
                } catch (FileError e) {
                    fail(ERROR_FILE_ERROR, e.getMessage());
                    return;
                }
                complete();
            } catch (IOException e) {
                destination.delete();
                fail(ERROR_HTTP_DATA_ERROR, String.valueOf(e.getMessage()));
            }
        }

        private OutputStream openDestination(File destination) throws FileError {
            try {
                return new FileOutputStream(destination);
            } catch (IOException e) {
                throw new FileError(e.getMessage());
            }
        }

        private void progress(final long totalBytes, final long downloaded, final int progress) {
            final DownloadStatusListenerV1 listener = request.getStatusListener();
            if (listener == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(request, totalBytes, downloaded, progress);
                }
            });
        }

        private void complete() {
            final DownloadStatusListenerV1 listener = request.getStatusListener();
            if (listener == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadComplete(request);
                }
            });
        }

        private void fail(final int errorCode, final String errorMessage) {
            final DownloadStatusListenerV1 listener = request.getStatusListener();
            if (listener == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadFailed(request, errorCode, errorMessage);
                }
            });
        }
    }

    /** The destination file could not be opened for writing. */
    private static class FileError extends IOException {
        FileError(String message) {
            super(message);
        }
    }
}
