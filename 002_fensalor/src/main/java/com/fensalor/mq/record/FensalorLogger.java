/*
 * Adapts the record package's Logger interface to the host server's com.fensalor.logging.Logger.
 * Each method forwards its message, and any throwable, unchanged to the one host logger looked up
 * by name in the constructor.
 */
package com.fensalor.mq.record;

import com.fensalor.logging.Level2;
import com.fensalor.mq.record.env.Logger;

import java.util.logging.Level;

/**
 * Record logger over the host server's logger of the same name.
 */
public final class FensalorLogger implements Logger {

    private final com.fensalor.logging.Logger log;

    public FensalorLogger(String name) {
        this.log = com.fensalor.logging.Logger.getLogger(name);
    }

    public void debug(String msg) {
        log.debug(msg);
    }

    public void debug(String msg, Throwable trhow) {
        log.debug(msg, trhow);
    }

    public void error(String msg) {
        log.error(msg);
    }

    public void error(String msg, Throwable trhow) {
        log.error(msg, trhow);
    }

    public void info(String msg) {
        log.info(msg);
    }

    public void info(String msg, Throwable trhow) {
        // The throwable goes through the generic log call, with java.util.logging's INFO level,
        // rather than through a named level method as the other overloads do.
        log.log(Level.INFO, msg, trhow);
    }

    public boolean isDebugable() {
        // Reports whether the host logger accepts the DEBUG level from Level2. Callers can check
        // this before building costly debug text.
        return log.isLoggable(Level2.DEBUG);
    }

    public void warning(String msg) {
        log.warning(msg);
    }

    public void warning(String msg, Throwable trhow) {
        log.warning(msg, trhow);
    }

}
