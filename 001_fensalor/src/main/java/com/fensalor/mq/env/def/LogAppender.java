package com.fensalor.mq.env.def;

/**
 * A Log Appender is an object that can use log message.
 *
 */public abstract class LogAppender {

    /**
     * Append the log record to the log.
     * @param log 
     */
    public abstract void appendLog(LogRecord log);

    /**
     * flush the log.
     */
    public abstract void flushLog();
}
