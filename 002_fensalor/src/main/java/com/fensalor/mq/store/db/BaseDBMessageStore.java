/*
 * Opens one named Berkeley DB database inside the provider's environment and gives subclasses the
 * shared steps to turn a handle and message into a key/value pair, decode stored values and scan
 * all keys. open must run first, because checkState throws while db is null. usedVolume is reset
 * on open and close, rebuilt by getAllKeys, and adjusted by subclasses as records come and go.
 */
package com.fensalor.mq.store.db;

import com.fensalor.logging.Logger;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.store.MessageStore;
import com.fensalor.mq.store.MessageStoreException;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.mq.util.ReflectUtils;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

public abstract class BaseDBMessageStore implements MessageStore {
    
    protected final String name;
    protected Database db;
    protected final AtomicLong usedVolume = new AtomicLong();
    protected final boolean deferredWrite;
    protected final boolean txnSupported;
    protected final boolean temporary;
    private final Logger log;
    protected BerkeleyStoreProvider provider;
    
    BaseDBMessageStore(Logger log, BerkeleyStoreProvider provider, String name, boolean txnSupported,
                boolean deferredWrite, boolean temporary) {
        this.provider = provider;
        this.name = name;
        this.db = null;
        this.deferredWrite = deferredWrite;
        this.txnSupported = txnSupported;
        this.temporary = temporary;
        this.log = log;
    }

    public void open() throws MessageStoreException {
        try {
            DatabaseConfig config = new DatabaseConfig();
            // Settings are applied by setter name through ReflectUtils; if setDeferredWrite or
            // setTemporary does not exist, the NoSuchMethodException is caught and logged and the
            // open continues.
            ReflectUtils.setter(config, "setAllowCreate", true, boolean.class);
            ReflectUtils.setter(config, "setTransactional", txnSupported, boolean.class);
            // Deferred-write and temporary flags are applied only to non-transactional databases;
            // with txnSupported true both keep the library defaults.
            if (!txnSupported) {
                try {
                    ReflectUtils.setter(config, "setDeferredWrite", deferredWrite, boolean.class);
                } catch (NoSuchMethodException e) {
                    log.warning("The property 'deferredWrite' need a high version.");
                }
                try {
                    ReflectUtils.setter(config, "setTemporary", temporary, boolean.class);
                } catch (NoSuchMethodException e) {
                    log.warning("The property 'temporary' need a high version.");
                }
            }
            Environment environment = provider.getEnvironment();
            db = environment.openDatabase(null, name, config);
            usedVolume.set(0L);
        } catch (Exception e) {
            throw new MessageStoreException(e);
        }
    }

    public void close() throws MessageStoreException {
        if (db != null) {
            try {
                db.close();
                db = null;
                usedVolume.set(0L);
            } catch (DatabaseException e) {
                throw new MessageStoreException(e);
            }
        }
    }

    public void delete() throws MessageStoreException {
        close();
        // A non-transactional temporary database is only closed; every other kind is also removed
        // from the environment by name, dropping its records.
        if (!txnSupported && temporary) {
            return;
        }
        try {
            BerkeleyStoreProvider provider = this.provider;
            Environment environment = provider.getEnvironment();
            environment.removeDatabase(null, name);
        } catch (DatabaseException e) {
            throw new MessageStoreException(e);
        }
    }

    protected void checkState() {
        if (db == null) {
            throw new IllegalStateException("Database closed");
        }
    }

    public long getUsedVolume() {
        return usedVolume.get();
    }

    /**
     * The message is encoded first and its byte count stored on the handle before the handle
     * becomes the key, so the key carries the size that getAllKeys later reads back. Only the
     * first out.size() bytes of the buffer are used.
     */
    protected void entryBind(MessageHandle handle, WireMessage message, DatabaseEntry key,
                DatabaseEntry data) throws MessageStoreException {
        try {
            DataByteArrayOutputStream out = new DataByteArrayOutputStream();
            message.writeContent(out);
            handle.setMessageSize(out.size());
            key.setData(handle.toByteArray());
            data.setData(out.getBuffer(), 0, out.size());
        } catch (Exception e) {
            throw new MessageStoreException(e);
        }
    }

    /**
     * A null array, as from a lookup that found nothing, yields null instead of an exception.
     */
    protected WireMessage read(byte[] data) throws MessageStoreException {
        if (data == null) {
            return null;
        }
        try {
            DataByteArrayInputStream in = new DataByteArrayInputStream(data);
            return new WireMessage().readContent(in);
        } catch (Exception e) {
            throw new MessageStoreException(e);
        }
    }
    
    /**
     * Walks every record, collecting persistable handles and copies of non-persistable keys, and
     * returns the largest handle timestamp, or 0 for an empty database. Only persistable sizes are
     * summed, and the sum replaces the counter after the scan, e.g. sizes 100 and 250 plus one
     * non-persistable record give 350; if the scan throws, the counter keeps its old value.
     */
    protected long getAllKeys(Collection<MessageHandle> handles, 
                Collection<DatabaseEntry> nonPersistentKeys) throws MessageStoreException {
        long expires = 0L;
        Cursor cursor = null;
        long usedVolume = 0L;
        try {
            cursor = db.openCursor(null, null);
            DatabaseEntry key = new DatabaseEntry();
            DatabaseEntry data = new DatabaseEntry();
            while (cursor.getNext(key, data, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
                MessageHandle handle = new MessageHandle(key.getData());
                long timestamp = handle.getTimestamp();
                if (timestamp > expires) {
                    expires = timestamp;
                }
                if (handle.isPersistable()) {
                    handles.add(handle);
                    usedVolume += handle.getMessageSize();
                } else {
                    // the cursor reuses the key entry, so keep a copy
                    nonPersistentKeys.add(new DatabaseEntry(key.getData()));
                }
            }
        } catch (DatabaseException e) {
            throw new MessageStoreException(e);
        } finally {
            if (cursor != null) {
                try {
                    // Close errors are dropped so they cannot replace the scan's result or
                    // exception.
                    cursor.close();
                } catch (Exception e) {}
            }
        }
        this.usedVolume.set(usedVolume);
        return expires;
    }

}
