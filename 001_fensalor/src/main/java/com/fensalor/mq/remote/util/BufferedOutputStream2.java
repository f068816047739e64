/*
 * Collects small writes in buf and passes them to out as whole blocks, either when the buffer
 * fills or on flush or close. Writes at least one buffer long go straight to out once the buffer
 * is empty. pos counts the buffered bytes.
 */
package com.fensalor.mq.remote.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 用于改进OutputStream的write效率,buf的值越大,写次数越少
 */
public class BufferedOutputStream2 extends OutputStream {
	protected final byte[] buf;
	protected final OutputStream out;
	protected int pos;

	public BufferedOutputStream2(OutputStream out, int bufSize) {
		this.out = out;
		this.pos = 0;
		this.buf = new byte[bufSize];
	}

	@Override
	public void close() throws IOException {
		// Flushes first so any buffered bytes reach out before it is closed.
		flush();
		out.close();
	}

	public void flush() throws IOException {
		if (pos > 0) {
			out.write(buf, 0, pos);
			pos = 0;
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// A partly filled buffer is topped up and emitted first to keep byte order. For example,
		// with an 8-byte buffer holding 5 and len 10, 3 bytes fill it, 8 are written, and the
		// remaining 7 are then buffered.
		if (pos > 0) {
			int gap = buf.length - pos;
			if (gap > len) {
				gap = len;
			}
			System.arraycopy(b, off, buf, pos, gap);
			pos += gap;
			off += gap;
			len -= gap;
			if (pos == buf.length) {
				out.write(buf, 0, pos);
				pos = 0;
			}
			if (len == 0) {
				return;
			}
		}
		//当前buf中pos=0,可以直接使用out.write
		assert (pos == 0);
		// Every whole buffer-length chunk is written directly, skipping the copy into buf.
		while (len >= buf.length) {
			out.write(b, off, buf.length);
			off += buf.length;
			len -= buf.length;
		}
		// A tail shorter than the buffer is kept for a later write or flush.
		if (len > 0) {
			System.arraycopy(b, off, buf, 0, len);
			pos = len;
		}
	}

	@Override
	public void write(int b) throws IOException {
		buf[pos++] = (byte) b;
		if (pos == buf.length) {
			out.write(buf, 0, pos);
			pos = 0;
		}
	}
}
