package com.fensalor.mq.env;

import java.io.IOException;
import java.util.logging.Level;

/**
 * Defines the kernel logging API interface, all logger implements this
 * interface.
 *
 */
public abstract class Logger {
    protected final String name;
    protected final RuntimeEnv env;

    /**
     * The name and env are fixed at construction; subclasses expose them through the getters
     * below.
     */
    protected Logger(RuntimeEnv env, String name) {
        this.env = env;
        this.name = name;
    }
    /**
     * Checks if a message would actually be logged at a given level
     * @param level
     * @return true or false
     */
    public abstract boolean isLogEnabled(Level level);

    /**
     * Logs a message with an level,which message would be logged,if the message
     * level not less than the logger level.
     * @param level the log level by gave
     * @param msg the log message output
     * @param err the throwable to log with the message
     */
    public abstract void log(Level level, Object msg, Throwable err);

    public String getName() {
        return name;
    }

    public RuntimeEnv getRuntimeEnv() {
        return env;
    }

    /**
     * @return if IOERR level is enable
     */
    public boolean isIOErrEnabled() {
        return isLogEnabled(LogLevel.IOERR);
    }
    /**
     * @return if DEBUG level is enable
     */
    public boolean isDebugEnabled() {
        return isLogEnabled(LogLevel.DEBUG);
    }

    public void dev(Object msg, Throwable err) {
        log(LogLevel.DEV_DEBUG, msg, err);
    }

    public void dev(Object msg) {
        log(LogLevel.DEV_DEBUG, msg, null);
    }

    public void test(Object msg) {
        log(LogLevel.TEST, msg, null);
    }

    public void debug(Object msg, Throwable err) {
        log(LogLevel.DEBUG, msg, err);
    }

    public void debug(Object msg) {
        log(LogLevel.DEBUG, msg, null);
    }

    public void error(Throwable err) {
        // The throwable doubles as the message, so its string form is logged alongside the stack
        // trace.
        log(LogLevel.ERROR, err, err);
    }

    public void error(Object msg, Throwable err) {
        log(LogLevel.ERROR, msg, err);
    }

    public void warn(Object msg, Throwable err) {
        log(LogLevel.WARNING, msg, err);
    }

    public void warn(Object msg) {
        log(LogLevel.WARNING, msg, null);
    }

    public void info(Object msg) {
        log(LogLevel.INFO, msg, null);
    }

    /**
     * Anything that is not an IOException, including null, is logged as ERROR unconditionally.
     * IOExceptions are logged only when IOERR is enabled, so they can be silenced without losing
     * other errors.
     */
    public void ioErr(Object msg, Throwable err) {
        if (err == null || !(err instanceof IOException)) {
            log(LogLevel.ERROR, msg, err);
        } else if ( isIOErrEnabled()) {
            log(LogLevel.IOERR, msg, err);
        }
    }

    public void ioErr(Throwable err) {
        // The throwable is both the message and the error, so the same IOException rule applies.
        ioErr(err, err);
    }
}
