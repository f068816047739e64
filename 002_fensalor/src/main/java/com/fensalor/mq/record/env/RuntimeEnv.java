/*
 * Resolves the runtime environment that supplies loggers and persistent adapters: a reflectively
 * loaded RecordRuntimeEnv when it can be instantiated, otherwise DefaultEnv.
 */
package com.fensalor.mq.record.env;

import com.fensalor.mq.record.env.def.DefaultEnv;
import com.fensalor.mq.record.repository.persistent.PersistentAdapter;

public abstract class RuntimeEnv {

    public static RuntimeEnv getEnv() {
        try {

            // Each call makes a new instance, and any exception here, including a missing class,
            // falls back to DefaultEnv.
            Class<?> cs = Class.forName("com.fensalor.mq.record.RecordRuntimeEnv");

            return (RuntimeEnv) cs.newInstance();
        } catch (Exception e) {
            return new DefaultEnv();
        }

    }

    public abstract Logger getLogger(String name);

    public abstract PersistentAdapter createPersistentAdapter(String type,
            String fullname) throws Exception;

}
