/*
 * Tree of loggers keyed by dot-separated names under a nameless root. getLogger walks the path and
 * creates it one segment at a time, and each node guards its own child map with a Sync. Levels are
 * copied into children when they are created and pushed down by setLogLevel. log turns an enabled
 * call into a LogRecord and queues it on the environment's shared outputer.
 */
package com.fensalor.mq.env.def;

import com.fensalor.mq.env.Logger;

import java.util.HashMap;
import java.util.logging.Level;

public class LoggerImpl extends Logger {
    final DefaultEnv env;
    int logLevel;
    final LoggerImpl parent;
    final Sync sync = new Sync();
    
    public LoggerImpl(DefaultEnv env, LoggerImpl parent, String name, int logLevel) {
        super(env, name == null ? "" : name);
        this.env = env;
        this.logLevel = logLevel;
        this.parent = parent;
    }
    
    /**
     * Children are keyed by their full name, and the map is created lazily under sync.
     */
    private HashMap<String, LoggerImpl> subs = null;
    
    /**
     * Example from the root: getLogger("a.b.c") finds a dot at 1 and gets or creates child "a".
     * That child skips its prefix to offset 2, finds a dot at 3 and creates "a.b". That node finds
     * no dot past offset 4 and creates "a.b.c". Each new node copies its parent's current level.
     */
    public LoggerImpl getLogger(String loggerName) {
        if (loggerName == null) {
            loggerName = "";
        }
        if (loggerName.equals(name)) {
            return this;
        }
        LoggerImpl first = null;
        sync.lock();
        try {
            if (subs == null) {
                subs = new HashMap<String, LoggerImpl>();
            }
            int offset = 0;
            if (name.length() > 0) {
                // Names passed here are expected to lie under this node's prefix, and the offset
                // skips that prefix and its dot.
                assert(loggerName.startsWith(name + "."));
                offset = name.length() + 1;
            }
            int dot = loggerName.indexOf('.', offset);
            if (dot < 0) {
                LoggerImpl logger = subs.get(loggerName);
                if (logger == null) {
                    logger = new LoggerImpl(env, this, loggerName, logLevel);
                    subs.put(loggerName, logger);
                }
                return logger;
            }
            String subName = loggerName.substring(0, dot); 
            LoggerImpl logger = subs.get(subName);
            if (logger == null) {
                logger = new LoggerImpl(env, this, subName, logLevel);
                subs.put(subName, logger);
            }
            first = logger;
        } finally {
            sync.unlock();
        }
        // The recursion happens after unlocking, so each node holds only its own non-reentrant
        // lock at any one time.
        return first.getLogger(loggerName);
    }

    @Override
    public boolean isLogEnabled(Level level) {
        // A level is enabled when its value is at least logLevel. For example, with a threshold of
        // 650, DEBUG (650) passes but IOERR (630) does not.
        return !(level.intValue() < logLevel);
    }

    /**
     * Overwrites this node's level and, recursively, the level of every existing descendant,
     * replacing any finer setting they had.
     */
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
        if (subs != null) {
            sync.lock();
            try {
                for (LoggerImpl sub : subs.values()) {
                    sub.setLogLevel(logLevel);
                }
            } finally {
                sync.unlock();
            }
        }
    }

    @Override
    public void log(Level level, Object msg, Throwable err) {
        if (!isLogEnabled(level)) return;
        String msgStr;
        // A null message falls back to the throwable's text, or to "null" when both are null.
        if (msg == null) {
            msgStr = String.valueOf(err);
        } else {
            msgStr = String.valueOf(msg);
        }
        LogRecord log = new LogRecord(this, level, msgStr, 
                Thread.currentThread().toString(), System.currentTimeMillis(), err);
        env.outputer.appendLog(log);
    }
}
