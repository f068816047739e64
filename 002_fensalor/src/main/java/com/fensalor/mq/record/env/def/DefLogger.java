/*
 * Adapts the Logger interface onto java.util.logging: each method forwards to the wrapped logger
 * at a fixed level, with debug at FINE, info at INFO, warning at WARNING and error at SEVERE.
 */
package com.fensalor.mq.record.env.def;

import com.fensalor.mq.record.env.Logger;

import java.util.logging.Level;

public final class DefLogger implements Logger {

    private final java.util.logging.Logger log;

    /**
     * Package-private, so instances come from DefaultEnv.getLogger.
     */
    DefLogger(java.util.logging.Logger log) {
        this.log = log;
    }

    public void debug(String msg) {
        log.log(Level.FINE, msg);
    }

    public void debug(String msg, Throwable trhow) {
        log.log(Level.FINE, msg, trhow);
    }

    public void error(String msg) {
        log.log(Level.SEVERE, msg);
    }

    public void error(String msg, Throwable trhow) {
        log.log(Level.SEVERE, msg, trhow);
    }

    public void info(String msg) {
        log.log(Level.INFO, msg);
    }

    public void info(String msg, Throwable trhow) {
        log.log(Level.INFO, msg, trhow);
    }

    /**
     * True when FINE records pass the wrapped logger's level, the same level debug writes at.
     */
    public boolean isDebugable() {
        return log.isLoggable(Level.FINE);
    }

    public void warning(String msg) {
        log.log(Level.WARNING, msg);
    }

    public void warning(String msg, Throwable trhow) {
        log.log(Level.WARNING, msg, trhow);
    }

}
