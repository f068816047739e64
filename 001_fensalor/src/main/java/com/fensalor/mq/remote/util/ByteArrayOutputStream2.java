/*
 * Keeps everything written in a growable array and hands back that array itself through getBuffer,
 * without copying. Only the first size() bytes are valid. close and flush do nothing, so the data
 * can still be read after closing.
 */
package com.fensalor.mq.remote.util;

import java.io.OutputStream;

/**
 * 用于将写入的数据放到一个buffer中,可以在close后取回这个buffer
 */
public class ByteArrayOutputStream2 extends OutputStream {
    public static final int DEFAULT_INIT_SIZE = 8;
    protected byte[] buffer;
    protected int size;

    /**
     * The argument is the starting capacity; the stream starts with zero bytes written.
     */
    public ByteArrayOutputStream2(int size) {
        buffer = new byte[size];
    }

    public ByteArrayOutputStream2() {
        this(DEFAULT_INIT_SIZE);
    }

    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }

    /**
     * Returns the backing array itself, which may be longer than size(). A later write that grows
     * the buffer replaces it, so a reference taken earlier no longer sees new bytes.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    public int size() {
        return size;
    }

    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        if (len == 0) {
            return;
        }
        int rest_size = size + len;
        if (rest_size > buffer.length) {
            // Capacity doubles, or grows to exactly the needed size if that is larger. For
            // example, with length 8, size 6 and a 20-byte write, the new capacity is max(16, 26)
            // = 26.
            byte[] new_buffer = new byte[Math.max(buffer.length << 1, rest_size)];
            System.arraycopy(buffer, 0, new_buffer, 0, size);
            buffer = new_buffer;
        }
        System.arraycopy(b, off, buffer, size, len);
        size += len;
    }

    @Override
    public void write(int b) {
        // Same growth rule as the array write, applied to one byte.
        int rest_size = size + 1;
        if (rest_size > buffer.length) {
            byte[] new_buffer = new byte[Math.max(buffer.length << 1, rest_size)];
            System.arraycopy(buffer, 0, new_buffer, 0, size);
            buffer = new_buffer;
        }
        buffer[size++] = (byte) b;
    }

}
