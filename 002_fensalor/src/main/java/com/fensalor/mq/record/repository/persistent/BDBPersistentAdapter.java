/*
 * Stores each record in a Berkeley DB JE database named after the adapter, with the record's key
 * bytes as key and value bytes as data. open creates the handle lazily and close nulls it, so add
 * and remove need a prior open.
 */
package com.fensalor.mq.record.repository.persistent;

import com.fensalor.mq.record.Record;
import com.fensalor.mq.record.env.Logger;
import com.fensalor.mq.record.env.RuntimeEnv;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.Environment;
import com.sleepycat.je.OperationStatus;

/**
 * 此类不是线程安全的
 */
public final class BDBPersistentAdapter extends BasePersistentAdapter {

    private final Environment env;

    private volatile Database db;

    private final DatabaseConfig config;

    private final Logger log = RuntimeEnv.getEnv().getLogger(
            BDBPersistentAdapter.class.getName());

    public BDBPersistentAdapter(String name, Environment env,
            DatabaseConfig config) {
        super(name);
        this.env = env;
        // Keeps its own copy of the configuration for every later open.
        this.config = config.cloneConfig();
    }

    @Override
    public void open() throws Exception {
        if (db == null) {
            db = env.openDatabase(null, name, config);
        }
    }

    @Override
    public void add(Record rd) throws Exception {
        DatabaseEntry en1 = new DatabaseEntry(rd.key2ByteArray());
        DatabaseEntry en2 = new DatabaseEntry(rd.value2ByteArray());
        db.put(null, en1, en2);
    }

    @Override
    public void close() {
        if (db != null) {
            try {
                db.close();
            } catch (Exception e) {
                log.error("Error occured when close dbd:" + name, e);
            } finally {
                // Cleared even when closing fails, so a later open gets a new handle.
                db = null;
            }
        }
    }

    @Override
    public void delete() {
        close();

        try {
            // Removing a database requires its handles to be closed, which is why close runs
            // first.
            env.removeDatabase(null, name);
        } catch (Exception e) {
            log.warning("Failed to delete dbd file:" + name);
        }

    }

    @Override
    public boolean remove(Record rd) throws Exception {
        DatabaseEntry key = new DatabaseEntry(rd.key2ByteArray());
        return db.delete(null, key) == OperationStatus.SUCCESS;
    }

    @Override
    public void removeAll() throws Exception {
        // Clearing drops the whole database and opens it again under the same name.
        delete();
        open();
    }

}
