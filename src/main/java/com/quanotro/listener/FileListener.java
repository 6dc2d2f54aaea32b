/*
 * Per-chunk, end-of-stream and speed hooks for a streaming file writer.
 */
package com.quanotro.listener;

public interface FileListener {

    long getByte();

    boolean fileWhile(byte[] buff, int nread);

    boolean fileEnd();

    void speed(long speed);

}
