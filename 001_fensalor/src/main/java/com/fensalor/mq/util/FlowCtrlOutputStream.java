package com.fensalor.mq.util;

import com.fensalor.server.Config;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Output stream that writes at most <code>rate</code> bytes a second to the stream beneath; a rate
 * of 0 or less means no limit. The allowance is refilled each second by a task on
 * {@link #getScheduleder()}.
 */
public class FlowCtrlOutputStream extends FilterOutputStream {
	private final int rate;
	private final Object lock = new Object();
	private int allowance;
	private ScheduledFuture<?> refill;
	private boolean closed;

	public FlowCtrlOutputStream(OutputStream out, int rate) {
		super(out);
		this.rate = rate;
		// The first second's allowance is there before any refill has run.
		this.allowance = rate;
	}

	/**
	 * The executor that runs the refill task; the host server's timer by default.
	 */
	protected ScheduledExecutorService getScheduleder() {
		return Config.getTimer();
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// A rate of 0 or less bypasses the accounting and never schedules a refill.
		if (rate <= 0) {
			out.write(b, off, len);
			return;
		}
		while (len > 0) {
			int n = take(len);
			// Written in slices no larger than the allowance taken, outside the lock: rate 1000
			// and a 2500-byte write go out as 1000, 1000 and 500 over about two seconds.
			out.write(b, off, n);
			off += n;
			len -= n;
		}
	}

	/**
	 * Waits until some allowance is left and takes up to len bytes of it.
	 */
	private int take(int len) throws IOException {
		synchronized (lock) {
			// Scheduled once, on the first limited write, and never after close.
			if (refill == null && !closed) {
				refill = getScheduleder().scheduleAtFixedRate(new Runnable() {
					public void run() {
						synchronized (lock) {
							// Resets rather than adds, so unused allowance does not pile up beyond
							// rate.
							allowance = rate;
							lock.notifyAll();
						}
					}
				}, 1, 1, TimeUnit.SECONDS);
			}
			try {
				while (allowance <= 0) {
					if (closed) {
						throw new IOException("Stream closed");
					}
					// wait releases the lock, letting the refill task and close get in.
					lock.wait();
				}
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
			int n = Math.min(allowance, len);
			allowance -= n;
			return n;
		}
	}

	@Override
	public void close() throws IOException {
		synchronized (lock) {
			closed = true;
			if (refill != null) {
				refill.cancel(false);
			}
			// Wakes writers blocked in take so they fail with "Stream closed".
			lock.notifyAll();
		}
		// Outside the lock, so closing the stream beneath does not hold up the refill task.
		super.close();
	}
}
