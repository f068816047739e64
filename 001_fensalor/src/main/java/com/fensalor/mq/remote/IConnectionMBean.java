/*
 * Status view of a connection: which side opened it, read and write readiness, connection state,
 * and close.
 */
package com.fensalor.mq.remote;

public interface IConnectionMBean {
    public static final int DIRECTION_CONNECT = 1;
    public static final int DIRECTION_ACCEPT = 2;

    public int getDirection();

    public boolean isReadable();

    public boolean isWritable();

    public boolean isConnected();

    public boolean isClosed();

    public void close();
}
