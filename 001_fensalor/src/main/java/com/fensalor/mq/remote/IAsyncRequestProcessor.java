/*
 * An empty interface with no methods, usable only as a type marker.
 */
package com.fensalor.mq.remote;

public interface IAsyncRequestProcessor {
}
