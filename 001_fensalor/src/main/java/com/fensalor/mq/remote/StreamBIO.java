/*
 * Groups a blocking input stream and output stream with the object they came from. The socket
 * constructor buffers each stream to the socket's receive and send buffer sizes. close shuts the
 * output first, then the input, then the source, each through IOUtil.closeAny.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.remote.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class StreamBIO {
	public final Object source;
	public final InputStream in;
	public final OutputStream out;

	public StreamBIO(Object source, InputStream in, OutputStream out) {
		this.source = source;
		this.in = in;
		this.out = out;
	}

	public StreamBIO(Socket sock) throws IOException {
		this(sock, new BufferedInputStream(sock.getInputStream(), sock.getReceiveBufferSize()), new BufferedOutputStream(sock.getOutputStream(),
		        sock.getSendBufferSize()));
	}

	public void close() {
		IOUtil.closeAny(out);
		IOUtil.closeAny(in);
		IOUtil.closeAny(source);
	}
}
