/*
 * Persists records in a NewDBM file: open creates missing parent directories and opens the file,
 * add stores key and value bytes, remove deletes by key bytes. close drops the handle so open can
 * run again, and removeAll deletes the file and reopens it.
 */
package com.fensalor.mq.record.repository.persistent;

import com.fensalor.mq.record.Record;
import com.fensalor.mq.record.env.Logger;
import com.fensalor.mq.record.env.RuntimeEnv;
import com.fensalor.util.NewDBM;

import java.io.File;
import java.io.IOException;

public final class DBMPersistentAdapter extends BasePersistentAdapter {

    private final File file;

    private volatile NewDBM db;

    private final Logger log = RuntimeEnv.getEnv().getLogger(
            DBMPersistentAdapter.class.getName());

    public DBMPersistentAdapter(String name, File file) {
        super(name);
        this.file = file;
    }

    @Override
    public void open() throws Exception {
        if (db == null) {
            File dir = file.getParentFile();
            // A bare file name has no parent, so no directories are needed.
            if (dir != null) {

                if (!dir.exists()) {
                    // Failure to create the directories aborts open with IOException and leaves db
                    // null.
                    if (!dir.mkdirs()) {
                        throw new IOException(
                                "can not make dirs for such a path:"
                                        + dir.getAbsolutePath());
                    }
                }
            }

            db = new NewDBM(file, 17);

        }
    }

    @Override
    public void close() {
        if (db != null) {
            try {
                db.close();
            } catch (Exception e) {
                this.log.error("Error occured when close dbm:" + file, e);
            } finally {
                // Reset even if closing fails, so open builds a new handle afterwards.
                this.db = null;
            }
        }
    }

    @Override
    public void add(Record rd) throws Exception {
        byte[] key = rd.key2ByteArray();
        byte[] value = rd.value2ByteArray();
        db.store(key, value, 1);

    }

    @Override
    public boolean remove(Record rd) throws Exception {
        return db.delete(rd.key2ByteArray());
    }

    @Override
    public void removeAll() throws Exception {
        delete();
        open();
    }

    @Override
    public void delete() {
        close();
        // File.delete also returns false when the file does not exist, and either case only logs a
        // warning.
        if (!file.delete()) {
            log.warning("Failed to delete dbm file: " + file);
        }

    }

}
