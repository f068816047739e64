/*
 * Claims a directory by holding an operating-system lock on a named file inside it for the
 * object's lifetime, and writes the JVM runtime name into that file. The constructor creates the
 * directory if needed and throws IOException when the path is not a directory or the lock is
 * already held.
 */
package com.fensalor.mq.remote.transfer.sample;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * 此类锁定一个目录。使用锁定文件进行锁定。
 * 
 */
public class PathLocker {
	private final FileOutputStream lockOut;
	public final File path;
	private AtomicBoolean closed = new AtomicBoolean(false);

	public PathLocker(File path, String lockName) throws IOException {
		path.mkdirs();
		if (!path.exists() || !path.isDirectory()) {
			throw new IOException(path + " is not a directory.");
		}
		this.lockOut = new FileOutputStream(new File(path, lockName));
		if (this.lockOut.getChannel().tryLock() == null) {
			throw new IOException("can't lock path ," + path);
		}
		this.lockOut.write(ManagementFactory.getRuntimeMXBean().getName()
				.getBytes());
		this.lockOut.flush();
		this.lockOut.getChannel().force(false);
		this.path = path;
	}

	public boolean isClosed() {
		return this.closed.get();
	}

	public void close() throws IOException {
		// Closing the stream also closes its channel, which releases the file lock; the flag turns
		// repeat calls into no-ops.
		if (this.closed.compareAndSet(false, true)) {
			this.lockOut.close();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
}
