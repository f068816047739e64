/*
 * Immutable outcome of a request: a status code, an optional result Command and an optional error.
 * Codes 0 to 5 are the same values RemoteChannel writes as the response status byte.
 * getResultThrowError turns every non-OK code into an IOException and returns the result only for
 * RESULT_OK. Three shared instances carry no result or error.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.remote.util.IOUtil;

import java.io.IOException;

public class Response {
	public static final int RESULT_OK = 0;
	public static final int TIMEOUT = 1;
	public static final int CANCELED = 2;
	public static final int SYSTEM_ERROR = 3;
	public static final int SERVICE_ERROR = 4;
	public static final int REQUEST_NOT_PROCESSED = 5;

	public static String typeName(int type) {
		switch (type) {
		case RESULT_OK:
			return "RESULT_OK";
		case TIMEOUT:
			return "TIMEOUT";
		case CANCELED:
			return "CANCELED";
		case SYSTEM_ERROR:
			return "SYSTEM_ERROR";
		case SERVICE_ERROR:
			return "SERVICE_ERROR";
		case REQUEST_NOT_PROCESSED:
			return "REQUEST_NOT_PROCESSED";
		default:
			return "UNKNWON(" + type + ")";
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getTypeName());
		if (err != null) {
			sb.append(" ");
			sb.append(err.toString());
		}
		return sb.toString();
	}

	protected final int type;
	protected final Command result;
	protected final Throwable err;

	public Response(int type, Command result, Throwable err) {
		this.type = type;
		this.result = result;
		this.err = err;
	}

	public String getTypeName() {
		return typeName(type);
	}

	public int getType() {
		return type;
	}

	public boolean isOk() {
		return type == RESULT_OK;
	}

	public Throwable getError() {
		return err;
	}

	/** 返回结果, 不检查错误. */
	public Command getResult() {
		return result;
	}

	/**
	 * 根据结果类型抛出错误信息, 成功时返回result.
	 */
	public Command getResultThrowError() throws IOException {
		// SYSTEM_ERROR and SERVICE_ERROR rethrow the stored error through IOUtil.createIOException
		// when there is one. For example, a peer's SERVICE_ERROR becomes an IOException carrying
		// its message; without an error a fixed message is used.
		if (type == TIMEOUT) {
			throw new IOException("Timeout");
		} else if (type == CANCELED) {
			throw new IOException("Canceled");
		} else if (type == REQUEST_NOT_PROCESSED) {
			throw new IOException("Request is not processed by server.");
		} else if ((type == SYSTEM_ERROR) || (type == SERVICE_ERROR)) {
			if (err != null) {
				throw IOUtil.createIOException(err);
			} else if (type == SYSTEM_ERROR) {
				throw new IOException("System error");
			} else {
				throw new IOException("service error");
			}
		} else {
			// Only checked with assertions enabled; otherwise any unlisted code also returns
			// result.
			assert (type == RESULT_OK);
			return result;
		}
	}

	public static final Response timeoutResponse = new Response(TIMEOUT, null, null);
	public static final Response canceledResponse = new Response(CANCELED, null, null);
	public static final Response notProcessedResponse = new Response(REQUEST_NOT_PROCESSED, null, null);
}
