// Stand-in for the host application server's class com.fensalor.logging.Logger:
// a named logger handing its records on to java.util.logging.
package com.fensalor.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class Logger {
    private final java.util.logging.Logger jul;

    private Logger(java.util.logging.Logger jul) {
        this.jul = jul;
    }

    /** Logs with the calling class and method as the source of the record. */
    private void emit(Level level, String msg, Throwable t) {
        if (!jul.isLoggable(level))
            return;
        LogRecord r = new LogRecord(level, msg);
        r.setLoggerName(jul.getName());
        r.setThrown(t);
        StackWalker.getInstance().walk(s -> s.filter(f -> !f.getClassName().equals(Logger.class.getName())).findFirst())
                .ifPresent(f -> {
                    r.setSourceClassName(f.getClassName());
                    r.setSourceMethodName(f.getMethodName());
                });
        jul.log(r);
    }

    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    public String getName() {
        return jul.getName();
    }

    public boolean isLoggable(Level level) {
        return jul.isLoggable(level);
    }

    public void log(Level level, String msg) {
        emit(level, msg, null);
    }

    public void log(Level level, String msg, Throwable t) {
        emit(level, msg, t);
    }

    public void debug(String msg) {
        emit(Level2.DEBUG, msg, null);
    }

    public void debug(String msg, Throwable t) {
        emit(Level2.DEBUG, msg, t);
    }

    public void info(String msg) {
        emit(Level.INFO, msg, null);
    }

    public void notice(String msg, Throwable t) {
        emit(Level.INFO, msg, t);
    }

    public void warning(String msg) {
        emit(Level.WARNING, msg, null);
    }

    public void warning(String msg, Throwable t) {
        emit(Level.WARNING, msg, t);
    }

    public void error(String msg) {
        emit(Level2.ERROR, msg, null);
    }

    public void error(String msg, Throwable t) {
        emit(Level2.ERROR, msg, t);
    }

    public void fatal(String msg) {
        emit(Level.SEVERE, msg, null);
    }
}
