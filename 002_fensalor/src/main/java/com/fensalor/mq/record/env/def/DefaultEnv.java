/*
 * Fallback runtime environment: hands out java.util.logging-backed loggers and creates persistent
 * adapters by delegating to one of three providers chosen by a type key ("NON", "BDB" or "DBM").
 * The provider map is filled once in the constructor and only read afterwards.
 */
package com.fensalor.mq.record.env.def;

import com.fensalor.mq.record.env.Logger;
import com.fensalor.mq.record.env.RuntimeEnv;
import com.fensalor.mq.record.repository.persistent.PersistentAdapter;
import com.fensalor.mq.record.repository.provider.BDBPersistentProvider;
import com.fensalor.mq.record.repository.provider.DBMPersistentProvider;
import com.fensalor.mq.record.repository.provider.NonPersistentProvider;
import com.fensalor.mq.record.repository.provider.RecordPersistentProvider;

import java.util.HashMap;
import java.util.Map;

public final class DefaultEnv extends RuntimeEnv {

    private final Map<String, RecordPersistentProvider> providers;

    public DefaultEnv() {
        providers = new HashMap<String, RecordPersistentProvider>();
        providers.put("NON", NonPersistentProvider.INSTANCE);
        try{
        // A checked failure while building the BDB provider is rethrown unchecked, so constructing
        // DefaultEnv fails, and RuntimeEnv.getEnv, which builds it inside its catch block, throws
        // as well.
        providers.put("BDB",
                new BDBPersistentProvider(1024, true, "store/rd/bdb"));
        }catch(Exception e){
            throw new RuntimeException(e);
        }
        providers.put("DBM", new DBMPersistentProvider("store/rd/bdb"));
    }

    public Logger getLogger(String name) {
        java.util.logging.Logger log = java.util.logging.Logger.getLogger(name);
        return new DefLogger(log);
    }

    public static void main(String[] args) throws Exception {
        DefaultEnv env = new DefaultEnv();
        env.getLogger("aa").error("test");
        env.getLogger("aa").info("test");
        env.getLogger("aa").debug("test");
    }

    @Override
    public PersistentAdapter createPersistentAdapter(String type, String fullname)
            throws Exception {

        // The type must be one of the three keys; any other value gets null from the map and the
        // call throws NullPointerException.
        return providers.get(type).createPersistentAdapter(fullname);
    }

}
