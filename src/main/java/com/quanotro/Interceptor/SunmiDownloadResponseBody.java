package com.quanotro.Interceptor;

import com.quanotro.listener.ProgressChangedCallback;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Reports to the callback how many bytes of the file are there as the body is read: the bytes
 * read so far plus start, out of the body's length plus start.
 */
public class SunmiDownloadResponseBody extends ResponseBody {
    private final ResponseBody mBody;
    private final ProgressChangedCallback mCallback;
    private final long mStart;
    private BufferedSource mSource;

    public SunmiDownloadResponseBody(ResponseBody body, ProgressChangedCallback callback, long start) {
        this.mBody = body;
        this.mCallback = callback;
        this.mStart = start;
    }

    @Override
    public MediaType contentType() {
        return mBody.contentType();
    }

    @Override
    public long contentLength() {
        return mBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (mSource == null) {
            mSource = Okio.buffer(new ForwardingSource(mBody.source()) {
                long read = 0;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long n = super.read(sink, byteCount);
                    read += n == -1 ? 0 : n;
                    mCallback.onProgressChanged(mStart + read, mStart + contentLength(), n == -1);
                    return n;
                }
            });
        }
        return mSource;
    }
}
