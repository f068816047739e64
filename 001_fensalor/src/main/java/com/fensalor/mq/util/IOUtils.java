package com.fensalor.mq.util;

import com.fensalor.mq.transport.AbstractConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Static I/O helpers.
 */
public class IOUtils {
	private IOUtils() {
	}

	/**
	 * Closes each given stream, socket, file or connection, skipping nulls; a failure to close one
	 * is ignored and the rest are still closed.
	 */
	public static void closeIO(Object... ios) {
		for (Object io : ios) {
			try {
				// Closeable is checked first, so a connection that is also Closeable closes that
				// way.
				if (io instanceof Closeable) {
					((Closeable) io).close();
				} else if (io instanceof AbstractConnection) {
					((AbstractConnection<?, ?>) io).close();
				}
			} catch (Exception e) {
				// closing quietly
			}
		}
	}

	public static byte[] compressWithGzip(byte[] data) throws IOException {
		// Only a starting capacity; the buffer grows as needed.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length / 2 + 32);
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		try {
			gzip.write(data);
		} finally {
			// Closing writes the gzip trailer, so the bytes are taken only after it.
			gzip.close();
		}
		return bytes.toByteArray();
	}

	public static byte[] decompressWithGzip(byte[] data) throws IOException {
		GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
		try {
			// Only a starting capacity; the buffer grows as needed.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length * 2);
			byte[] buf = new byte[4096];
			int n;
			// Ends when read returns -1 at the end of the stream.
			while ((n = gzip.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			gzip.close();
		}
	}

	/**
	 * Loads a properties file from the given path.
	 */
	public static Properties loadProperties(String file) throws IOException {
		Properties props = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			// Properties.load on a byte stream reads the text as ISO 8859-1.
			props.load(in);
		} finally {
			in.close();
		}
		return props;
	}
}
