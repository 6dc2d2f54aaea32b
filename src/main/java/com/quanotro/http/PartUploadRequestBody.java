/*
 * Streams one byte range of a file as an OkHttp request body, so a file can be uploaded in parts.
 * The constructor fixes the body length from the file size and the start and end offsets. writeTo
 * then seeks to the start and copies exactly that many bytes to the sink in chunks of up to 4096
 * bytes. Because writeTo opens the file again and resets its counters on each call, the same body
 * can be written more than once.
 */
package com.quanotro.http;

import io.reactivex.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class PartUploadRequestBody extends RequestBody {

    private static final int DEFAULT_BUFFER_SIZE = 4096;

    private File uploadFile;

    private int mEachBufferSize = DEFAULT_BUFFER_SIZE;

    //文件分块上传字节开始位置
    private long startBytes;

    //文件分块上传字节结束位置
    private long endBytes;

    // 数据流的总字节长度
    private long contentLength;

    private MediaType contentType;
    private long fileLength;

    //已上传字节数
    private long uploadBytes;

    private int readBytes = 0;

    public PartUploadRequestBody(@Nullable final MediaType contentType, final File file, final long startBytes, final long endBytes) {
        this.contentType = contentType;
        // A null or missing file leaves contentLength at 0, so the failure shows up later, when
        // writeTo throws, rather than here.
        if (null == file || !file.exists()) {
            return;
        }

        this.uploadFile = file;
        this.fileLength = file.length();
        this.startBytes = startBytes;
        this.endBytes = endBytes;
        // A negative start counts as 0, and the end is exclusive. Example with a 10000-byte file:
        // start 4000 and end 6000 give 2000; an end of 0 or past the file gives 10000 - 4000 =
        // 6000; a start of 12000 gives 0.
        long start = startBytes < 0 ? 0 : startBytes;
        if (start >= this.fileLength) {
            this.contentLength = 0;
        } else if (endBytes > 0 && endBytes < this.fileLength) {
            this.contentLength = endBytes - start;
        } else {
            this.contentLength = file.length() - start;
        }
        // Shrinks the chunk size for short bodies. writeTo recomputes it anyway, so this value
        // only matters before the first write.
        if (contentLength < mEachBufferSize) {
            mEachBufferSize = (int) contentLength;
        }
    }

    @Override
    public MediaType contentType() {
        return this.contentType;
    }

    @Override
    public long contentLength() {
        return this.contentLength;
    }

    @Override
    public void writeTo(final BufferedSink sink) throws IOException {
        // A zero length covers a missing file and a start at or past the end of the file.
        if (contentLength <= 0) {
            throw new IOException("upload byte length error!");
        }
        // Each write starts over, as the client may write the body more than once.
        uploadBytes = 0;
        mEachBufferSize = (int) Math.min(DEFAULT_BUFFER_SIZE, contentLength);
        byte[] buffer = new byte[mEachBufferSize];
        RandomAccessFile raf = new RandomAccessFile(uploadFile, "r");
        try {
            // Clamps a negative start the same way the constructor does, so the bytes read match
            // contentLength.
            raf.seek(Math.max(startBytes, 0));

            // Stops at end of file or once contentLength bytes are sent. On the last pass the
            // chunk shrinks so no byte past the range is read. Example: a length of 10000 sends
            // 4096, 4096, then 1808; the chunk then becomes 0, the read returns 0 instead of -1,
            // and the length check ends the loop.
            while ((readBytes = raf.read(buffer, 0, mEachBufferSize)) != -1 && uploadBytes < contentLength) {
                sink.write(buffer, 0, readBytes);
                uploadBytes += readBytes;
                if (contentLength - uploadBytes < mEachBufferSize) {
                    mEachBufferSize = (int) (contentLength - uploadBytes);
                }
            }
        } finally {
            // The file is released even when a sink write throws part way through.
            raf.close();
        }
    }

}
