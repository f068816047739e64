/*
 * Tracks in-flight requests by id in a HashMap guarded by the sync lock, issuing ids from an
 * atomic sequence. Futures remove themselves when completed, and close drains the map to complete
 * every remaining future with one response.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.util.SyncObject;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public class RequestManager extends SyncObject {
	static final boolean DEBUG = false;
	final static Logger logger = Env.env.getLogger(RequestManager.class);
	private final AtomicLong request_sequence = new AtomicLong(0);

	public RequestManager() {
		super(null);
	}

	public long nextRequestId() {
		// The first id issued is 1.
		return request_sequence.incrementAndGet();
	}

	protected final HashMap<Long, RequestFuture> map = new HashMap<Long, RequestFuture>();

	public RequestFuture registerRequest(long requestId, long timeout, IRequestCallback callback) {
		RequestFuture future = new RequestFuture(this, requestId, callback, timeout);
		sync.lock();
		try {
			if (future.getResponse() == null) {
				map.put(requestId, future);
			}
		} finally {
			sync.unlock();
		}
		return future;
	}

	public void close(Response response) {
		RequestFuture[] ary;
		sync.lock();
		try {
			// Snapshots and clears under the lock, then completes the futures outside it, since
			// setResponse calls back into remove and into user callbacks.
			ary = map.values().toArray(new RequestFuture[map.size()]);
			map.clear();
		} finally {
			sync.unlock();
		}
		for (RequestFuture future : ary) {
			future.setResponse(response);
		}
	}

	public void remove(RequestFuture future) {
		remove(future.requestId);
	}

	public RequestFuture remove(long requestId) {
		sync.lock();
		try {
			return map.remove(requestId);
		} finally {
			sync.unlock();
		}
	}

	public void setResponse(long requestId, Response response) {
		// Removing first means the future's own remove in setResponse finds nothing left.
		RequestFuture future = remove(requestId);
		if (future != null) {
			// this will remove future also.
			future.setResponse(response);
		}
	}

}
