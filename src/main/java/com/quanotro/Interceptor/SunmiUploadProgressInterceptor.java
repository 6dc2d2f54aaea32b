/*
 * Wraps each outgoing request body so that every write into the connection also reports the
 * running byte count to the callback. Requests without a body pass through unchanged.
 */
package com.quanotro.Interceptor;

import com.quanotro.listener.ProgressChangedCallback;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Reports to the callback how many bytes of the request body have been written, out of its
 * length.
 */
public class SunmiUploadProgressInterceptor implements Interceptor {
    private final ProgressChangedCallback mCallback;

    public SunmiUploadProgressInterceptor(ProgressChangedCallback callback) {
        this.mCallback = callback;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        RequestBody body = request.body();
        if (body == null) {
            return chain.proceed(request);
        }
        // The request is rebuilt with the same method and a body that delegates type and length to
        // the original, so only the writing is observed.
        return chain.proceed(request.newBuilder().method(request.method(), new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Read once per write: for a 115000-byte body the last write brings written to
                // 115000 and reports finished; a length of -1, which OkHttp uses for unknown,
                // never reports finished.
                long total = contentLength();
                // A new counting sink per writeTo call, so a body written twice counts from zero
                // each time.
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long written = 0;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        mCallback.onProgressChanged(written, total, written == total);
                    }
                });
                body.writeTo(counting);
                // The buffered wrapper holds bytes until flushed; without this the tail would
                // neither reach the connection nor be counted.
                counting.flush();
            }
        }).build());
    }
}
