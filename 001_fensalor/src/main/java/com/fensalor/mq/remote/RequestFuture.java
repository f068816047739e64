/*
 * Handle for one outgoing request, completed once by setResponse from a reply, a cancel, a timeout
 * or a manager close. The first response is stored under the lock, and later attempts return
 * false. After storing it the future removes itself from its RequestManager, zeroes its timeout,
 * runs the callback and then wakes every thread blocked in waitFor.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.remote.util.SyncObject;
import com.fensalor.mq.remote.util.timeout.TimeoutHandle;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

/**
 * send请求后返回的对象, 可用于获得结果or取消请求.
 * 
 */
public class RequestFuture extends SyncObject {
	protected final long timeout;
	protected Response response = null;
	protected final long requestId;
	protected final IRequestCallback callback;
	protected final RequestManager mgr;
	protected final TimeoutHandle timeoutHandle;
	private final Condition waitCond;
	protected volatile boolean toCancel = false;

	RequestFuture(RequestManager mgr, long requestId, IRequestCallback callback, long timeout) {
		super(null);
		this.mgr = mgr;
		this.requestId = requestId;
		this.callback = callback;
		this.timeout = timeout;
		if (this.timeout > 0) {
			// A positive timeout completes the future with canceledResponse when it fires, so
			// getResultThrowError then reports "Canceled"; zero or negative means no timeout.
			this.timeoutHandle = new TimeoutHandle(timeout) {
				@Override
				public void onTimeout() {
					setResponse(Response.canceledResponse);
				}
			};
		} else {
			this.timeoutHandle = null;
		}
		waitCond = sync.newCondition();
	}

	/**
	 * 取消请求, 如果结果已经到达, 则此方法无效
	 */
	public boolean cancel() {
		// Returns false when a response had already arrived.
		toCancel = true;
		return setResponse(Response.canceledResponse);
	}

	/**
	 * 设置请求结果, 请求结果只能设置一次.
	 */
	boolean setResponse(Response response) {
		if (response == null) {
			throw new NullPointerException("null response");
		}
		sync.lock();
		try {
			if (this.response != null) {
				return false;
			}
			this.response = response;
		} finally {
			sync.unlock();
		}
		// These steps run outside the lock, and the callback runs on whichever thread completed
		// the future.
		mgr.remove(this);
		if (timeoutHandle != null) {
			timeoutHandle.setTimeout(0);
		}
		try {
			if (callback != null) {
				callback.onResponse(this);
			}
		} finally {
			// Waiters are signalled in finally so they still wake when the callback throws.
			sync.lock();
			try {
				waitCond.signalAll();
			} finally {
				sync.unlock();
			}
		}
		return true;
	}

	public Response getResponse() {
		return response;
	}

	public Command getResult(long timeout) throws IOException, InterruptedException {
		// Returns null when the wait expired without a response; otherwise converts the response's
		// type into a result or an IOException.
		Response resp = this.waitFor(timeout);
		if (resp == null) {
			return null;
		} else {
			return resp.getResultThrowError();
		}
	}

	public Command getResult() throws IOException, InterruptedException {
		return getResponse().getResultThrowError();
	}

	public Response waitFor() throws InterruptedException {
		sync.lock();
		try {
			for (;;) {
				Response resp = getResponse();
				if (resp != null) {
					return resp;
				} else {
					waitCond.await();
				}
			}
		} finally {
			sync.unlock();
		}
	}

	public Response waitFor(long timeout) throws InterruptedException {
		if (timeout <= 0) {
			return waitFor();
		}
		// Milliseconds become nanoseconds, for example 50 ms becomes 50,000,000 ns. awaitNanos
		// returns what remains, and null is returned once that reaches zero with no response.
		timeout = TimeUnit.MILLISECONDS.toNanos(timeout);
		sync.lock();
		try {
			for (;;) {
				Response resp = getResponse();
				if (resp != null) {
					return resp;
				} else if (timeout > 0) {
					timeout = waitCond.awaitNanos(timeout);
				} else {
					return null;
				}
			}
		} finally {
			sync.unlock();
		}
	}
}
