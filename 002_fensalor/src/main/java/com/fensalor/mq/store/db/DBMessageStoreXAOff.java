/*
 * Implements a message store without XA on top of the base class, passing a null transaction on
 * each database call so nothing is grouped across calls. add and remove keep usedVolume in step
 * with the bytes written and deleted, and getAll rebuilds it while purging records whose handles
 * are not persistable.
 */
package com.fensalor.mq.store.db;

import com.fensalor.logging.Logger;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.store.MessageStoreException;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class DBMessageStoreXAOff extends BaseDBMessageStore {
    
    public DBMessageStoreXAOff(Logger log, BerkeleyStoreProvider provider,
            String name, boolean txnSupported, boolean deferredWrite,
            boolean temporary) {
        super(log, provider, name, txnSupported, deferredWrite, temporary);
        this.provider = provider;
    }
    
    public boolean add(MessageHandle handle, WireMessage message)
            throws MessageStoreException {
        checkState();
        DatabaseEntry key = new DatabaseEntry();
        DatabaseEntry data = new DatabaseEntry();
        entryBind(handle, message, key, data);
        try {
            // The volume grows by the encoded message size, the same number entryBind stored on
            // the handle, which remove later subtracts.
            db.put(null, key, data);
            usedVolume.addAndGet(data.getSize());
        } catch (DatabaseException e) {
            throw new MessageStoreException(e);
        }
        return true;
    }
    
    public WireMessage get(MessageHandle handle) throws MessageStoreException {
        checkState();
        byte[] data = null;
        DatabaseEntry key = new DatabaseEntry(handle.toByteArray());
        DatabaseEntry value = new DatabaseEntry();
        try {
            // READ_COMMITTED reads only committed data; a missing key leaves data null, so the
            // caller gets null rather than an exception.
            OperationStatus status = db.get(null, key, value, LockMode.READ_COMMITTED);
            if (status == OperationStatus.SUCCESS) {
                data = value.getData();
            }
        } catch (DatabaseException e) {
            throw new MessageStoreException(e);
        }
        return read(data);
    }
    
    public long getAll(Collection<MessageHandle> handles) throws MessageStoreException {
        return getAllKeys(handles);
    }

    private long getAllKeys(Collection<MessageHandle> handles) throws MessageStoreException {
        checkState();
        List<DatabaseEntry> nonPersistentKeys = new ArrayList<DatabaseEntry>();
        // Non-persistable records are deleted after the scan has finished and its cursor is
        // closed. They were never counted, so the volume stays as the scan set it unless a delete
        // fails, which resets it to 0.
        long expiryTime = super.getAllKeys(handles, nonPersistentKeys);
        try {
            if (nonPersistentKeys.size() > 0) {
                Iterator<DatabaseEntry> iter = nonPersistentKeys.iterator();
                while (iter.hasNext()) {
                    DatabaseEntry key = iter.next();
                    db.delete(null, key);
                }
            }
        } catch (Exception e) {
            usedVolume.set(0L);
            throw new MessageStoreException(e);
        }
        return expiryTime;
    }
    
    public boolean isTransactional() {
        return false;
    }
    
    public boolean remove(MessageHandle handle) throws MessageStoreException {
        checkState();
        try {
            DatabaseEntry key = new DatabaseEntry(handle.toByteArray());
            // The volume drops only when a record was actually deleted; the method still returns
            // true for a missing key.
            if (db.delete(null, key) == OperationStatus.SUCCESS) {
                usedVolume.addAndGet(-handle.getMessageSize());
            }
        } catch (DatabaseException e) {
            throw new MessageStoreException(e);
        }
        return true;
    }
}
