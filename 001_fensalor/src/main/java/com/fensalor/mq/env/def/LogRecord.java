/*
 * Immutable snapshot of one log call, built by LoggerImpl.log. It holds the message already turned
 * into a string, the caller's Thread.toString text and the time in epoch milliseconds.
 */
package com.fensalor.mq.env.def;

import java.util.logging.Level;

public class LogRecord {
    public final LoggerImpl logger;
    public final Level level;
    public final String msg;
    public final String thread;
    public final long time;
    public final Throwable err;
    
    public LogRecord(LoggerImpl logger, Level level, String msg, String thread, 
            long time, Throwable err) {
        this.logger = logger;
        this.level = level;
        this.msg = msg;
        this.thread = thread;
        this.time = time;
        this.err = err;
    }
}
