/*
 * Common header view of incoming and outgoing commands, whose codes range from 0 to 0xFFFF.
 */
package com.fensalor.mq.remote;

public interface ICommand {
    public static final int MIN_COMMAND = 0;
    public static final int MAX_COMMAND = 0xFFFF;

    int getCommand();

    boolean isRequest();

    boolean isResponse();

    long getRequestId();
}
