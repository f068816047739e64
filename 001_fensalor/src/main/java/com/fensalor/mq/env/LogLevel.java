package com.fensalor.mq.env;

import java.util.logging.Level;

/**
 * A LogLevel represents a level from logging
 *
 */public class LogLevel extends Level{
     /**
     * TEST level provides a fine tuning debugging information.
     */
    public static final Level TEST = new LogLevel("TEST", 3000);
    /**
     * DEV DEBUG level provides a fine debugging information.
     * The DEV DEBUG level is meant for development.
     */
    public static final Level DEV_DEBUG = new LogLevel("DEV_DEBUG", 2000);    
    /**
     * DEBUG level provides a coarse-grained informational message
     * about the successful logic components initialization,
     * start,stop,and the close of system.
     */
    public static final Level DEBUG = new LogLevel("DEBUG", 650);
    /**
     * ERROR level provides a failure message such as serious
     * logic mistakes,PANIC errors,and serious resource leakage.
     */
    public static final Level ERROR = new LogLevel("ERROR", 950);
    /**
     * IOERROR level provides an recoverable error message which
     * for logic component when it dealing with IO request, such
     * as IOException,socket error,and timeout error.
     */
    public static final Level IOERR = new LogLevel("IOERR", 630);
    /**
     * Supplies a resource bundle name for localizing the level name.
     */
    public LogLevel(String name, int value,String resourceBundleName) {
        super(name, value, resourceBundleName);
    }
    /**
     * Values follow java.util.logging ordering: ERROR at 950 sits just above WARNING (900), and
     * DEBUG at 650 and IOERR at 630 fall below INFO (800).
     */
    public LogLevel(String name, int value){
        super(name,value);
    }
}
