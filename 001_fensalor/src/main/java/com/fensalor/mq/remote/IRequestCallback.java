/*
 * Receives the RequestFuture for a request once its response is handled.
 */
package com.fensalor.mq.remote;

public interface IRequestCallback {
    void onResponse(RequestFuture response);
}
