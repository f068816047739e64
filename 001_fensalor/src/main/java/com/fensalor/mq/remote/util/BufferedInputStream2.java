/*
 * Wraps an InputStream and refills buf with one bulk read whenever it runs empty. Reads are then
 * served from that buffer. pos is the index of the next unread byte, and remains is how many
 * unread bytes are left, or negative once the source has ended.
 */
package com.fensalor.mq.remote.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * 用于改进InputStream的read效率,buf越大,读取的效率越高
 */
public class BufferedInputStream2 extends InputStream {
	private final byte[] buf;
	private int pos;
	private int remains;
	private final InputStream in;

	public BufferedInputStream2(InputStream in, int bufSize) {
		this.in = in;
		this.buf = new byte[bufSize];
		pos = 0;
		remains = 0;
	}

	@Override
	public int available() throws IOException {
		// Reports only the bytes already buffered; the underlying stream is not queried.
		return remains;
	}

	@Override
	public int read() throws IOException {
		if (remains == 0) {
			remains = in.read(buf, 0, buf.length);
			pos = 0;
		}
		// A negative remains marks end of stream, and since it is never reset, every later read
		// also returns -1.
		if (remains < 0) {
			return -1;
		}
		remains--;
		return (0xff & buf[pos++]);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (remains == 0) {
			remains = in.read(buf, 0, buf.length);
			pos = 0;
		}
		if (remains < 0) {
			return -1;
		}
		// A call never triggers more than one refill. With 10 bytes buffered and len 100, it
		// returns 10 and the caller must read again.
		if (len > remains) {
			len = remains;
		}
		System.arraycopy(buf, pos, b, off, len);
		pos += len;
		remains -= len;
		return len;
	}
}
