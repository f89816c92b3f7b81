/*
 * Stand-in for coreprogress's ProgressHelper (io.github.lizhangqu:coreprogress, not served by
 * Maven Central). It wraps an OkHttp request body in one that forwards every byte to the real
 * body, counts the bytes as they are written and posts the progress to the main looper.
 */
package io.github.lizhangqu.coreprogress;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressHelper {

    private ProgressHelper() {
    }

    public static RequestBody withProgress(RequestBody requestBody, ProgressUIListener listener) {
        return new ProgressRequestBody(requestBody, listener);
    }

    private static class ProgressRequestBody extends RequestBody {
        private final RequestBody delegate;
        private final ProgressUIListener listener;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        ProgressRequestBody(RequestBody delegate, ProgressUIListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long totalBytes = contentLength();
            final long startTime = SystemClock.elapsedRealtime();
            // Each write starts counting afresh, so a body written twice (a retry) reports twice.
            Sink countingSink = new ForwardingSink(sink) {
                private long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    postProgress(written, totalBytes, startTime);
                }
            };
            BufferedSink bufferedSink = Okio.buffer(countingSink);
            delegate.writeTo(bufferedSink);
            bufferedSink.flush();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onUIProgressFinish();
                }
            });
        }

        private void postProgress(final long numBytes, final long totalBytes, long startTime) {
            long elapsed = Math.max(SystemClock.elapsedRealtime() - startTime, 1);
            final float percent = totalBytes > 0 ? numBytes / (float) totalBytes : 0f;
            final float speed = numBytes * 1000f / elapsed;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onUIProgressChanged(numBytes, totalBytes, percent, speed);
                }
            });
        }
    }
}
