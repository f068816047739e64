/*
 * Gives the remote package one shared RuntimeEnv, from which the other classes obtain loggers,
 * plus compile-time debug and test switches and assertion helpers.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.env.LogLevel;
import com.fensalor.mq.env.RuntimeEnv;

public class Env {
    public static final boolean DEBUG = false;
    public static final boolean TEST = false;
    public Env() {
        super();
        this.env.setLogLevel(null, LogLevel.DEBUG);
    }

    public static final RuntimeEnv env = RuntimeEnv.getEnv("com.fensalor.eventsytem");

    /**
     * Throws AssertionError whether or not the JVM runs with assertions enabled.
     */
    public static void assertThat(boolean cond, Object _msg) {
        if (!cond) {
            throw new AssertionError(_msg);
        }
    }

    public static void assertThat(boolean cond) {
        if (!cond) {
            throw new AssertionError("assert failed");
        }
    }
}
