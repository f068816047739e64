/*
 * Reads from the slice data[off, off+size) of a caller's array without copying it. off advances as
 * bytes are consumed, and size counts the bytes still unread, so end of stream is size == 0.
 */
package com.fensalor.mq.remote.util;

import java.io.InputStream;

public class ByteArrayInputStream2 extends InputStream {

    protected final byte[] data;
    protected int size;
    protected int off;

    public ByteArrayInputStream2(byte[] data, int off, int size) {
        // Bounds are checked only by this assert, which runs only when assertions are enabled.
        assert (data != null && off >= 0 && size >= 0 && off + size <= data.length);
        this.data = data;
        this.off = off;
        this.size = size;
    }

    public ByteArrayInputStream2(byte[] buf) {
        this(buf, 0, buf.length);
    }

    @Override
    public int available() {
        return size;
    }

    @Override
    public void close() {
    }

    @Override
    public int read() {
        if (size == 0) {
            return -1;
        }
        size--;
        return 0xff & data[off++];
    }

    @Override
    public int read(byte[] b) {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // A zero-length request returns 0 even at end of stream, before the -1 check.
        if (len == 0) {
            return 0;
        }
        if (size == 0) {
            return -1;
        }
        if (len > size) {
            len = size;
        }
        System.arraycopy(data, this.off, b, off, len);
        this.off += len;
        size -= len;
        return len;
    }

    @Override
    public long skip(long n) {
        int size;
        // The skip is clamped to what remains, e.g. with 5 bytes left, skip(8) advances 5 and
        // returns 5.
        if (n >= this.size) {
            size = this.size;
        } else {
            // The cast is exact because n is below this.size, which is an int.
            size = (int) n;
        }
        off += size;
        this.size -= size;
        return size;
    }

}
