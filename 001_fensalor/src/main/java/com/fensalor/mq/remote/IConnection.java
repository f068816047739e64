/*
 * Combines connection status, state reporting and Closeable into one connection type.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.remote.util.IStateSource;

import java.io.Closeable;

public interface IConnection extends IConnectionMBean, IStateSource, Closeable {

}
