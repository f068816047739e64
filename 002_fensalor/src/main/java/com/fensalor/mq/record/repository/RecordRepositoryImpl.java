/*
 * Keeps records in a TreeSet guarded by one lock and mirrors them to a PersistentAdapter from the
 * runtime environment. With the policy's flush flag set, each add, eviction, remove and clear is
 * written through at once; otherwise the store is rewritten from memory only when close runs.
 * After close or delete, operations that call checkState throw IllegalStateException.
 */
package com.fensalor.mq.record.repository;

import com.fensalor.mq.record.Record;
import com.fensalor.mq.record.RecordRepositoryPolicy;
import com.fensalor.mq.record.env.Logger;
import com.fensalor.mq.record.env.RuntimeEnv;
import com.fensalor.mq.record.repository.persistent.PersistentAdapter;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RecordRepositoryImpl implements RecordRepository {

    private static final RuntimeEnv env = RuntimeEnv.getEnv();

    /**
     * Sorted by the records' natural ordering; removeOldest takes the first element, so that
     * ordering decides which records are evicted.
     */
    private final SortedSet<Record> records;

    private final RecordRepositoryPolicy policy;

    private final PersistentAdapter persistent;

    private final Object lock = new Object();//操作的互斥锁

    private final String type;

    private final boolean flush;

    private final Logger log = env.getLogger(RecordRepositoryImpl.class
            .getName());

    private final String name;

    private final AtomicBoolean closed = new AtomicBoolean(false);

    public RecordRepositoryImpl(String name, RecordRepositoryPolicy policy)
            throws Exception {
        this.name = name;
        // Keeps the object returned by policy.clone(), and updatePolicy edits that held object.
        this.policy = policy.clone();
        this.records = new TreeSet<Record>();
        this.type = policy.getPersistent();
        this.persistent = env.createPersistentAdapter(type, name);
        this.flush = policy.isFlush();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean add(Record record) {

        synchronized (lock) {
            checkState();
            final boolean result = this.records.add(record);
            // Eviction runs only when the record was new. Example: maxKeep=3 with three held,
            // adding a fourth gives size 4 > 3, so the first record in order is removed; maxKeep
            // of 0 or below disables the cap.
            if (result) {
                int maxKeep = policy.getMaxKeep();
                while (maxKeep > 0 && records.size() > maxKeep) {
                    Record old = removeOldest();
                    if (flush) {
                        removeInPersistent(old);
                    }
                }
                if (flush) {
                    addInPersistent(record);
                }
            }

            return result;
        }

    }

    @Override
    public boolean exist(Record tuple) {
        synchronized (lock) {
            checkState();
            return this.records.contains(tuple);
        }

    }

    @Override
    public boolean remove(Record tuple) {
        synchronized (lock) {
            checkState();
            // With flush, the store delete is attempted even when the record is not held in
            // memory.
            if (flush) {
                removeInPersistent(tuple);
            }

            return records.remove(tuple);
        }

    }

    @Override
    public void removeAll() {
        synchronized (lock) {
            checkState();

            if (flush) {
                clearInPersistent();
            }
            records.clear();
        }

    }

    @Override
    public void updatePolicy(RecordRepositoryPolicy policy) throws Exception {
        // Both checks run before taking the lock and reject any change of persistence type or
        // flush mode; only maxKeep and expiration are copied over.
        if (!this.type.equals(policy.getPersistent())) {
            throw new Exception(String.format(
                    "The older persistent type=%s is confit with newer type=%s.",
                    this.type, policy.getPersistent()));
        }

        if (this.policy.isFlush() != policy.isFlush()) {
            throw new Exception(String.format(
                    "The older flush=%s is confit with newer flush=%s.",
                    this.policy.isFlush(), policy.isFlush()));
        }

        synchronized (lock) {
            checkState();
            // A lowered maxKeep is enforced only when the next new record is added.
            this.policy.setMaxKeep(policy.getMaxKeep());
            this.policy.setExpiration(policy.getExpiration());
        }
    }

    @Override
    public void close(Throwable e) {

        synchronized (lock) {

            // compareAndSet lets the body run once; later calls do nothing.
            if (closed.compareAndSet(false, true)) {

                if (e != null) {
                    log.error(String.format(
                            "Error cause the RDRepository=%s to close.", name),
                            e);
                }
                //如果没有持久化的,则全部一次性保存
                if (!flush) {
                    // Without flush, this is the only point where records reach the store: it is
                    // cleared, refilled from memory, then closed.
                    clearInPersistent();
                    for (Record rd : records) {
                        addInPersistent(rd);
                    }
                }
                records.clear();
                this.persistent.close();
            }

        }
    }

    public boolean isClosed() {
        return this.closed.get();
    }

    /**
     * The three store helpers log and swallow failures, so in-memory state changes even when the
     * store operation fails.
     */
    private void removeInPersistent(Record rd) {
        try {
            this.persistent.remove(rd);
        } catch (Exception ie) {
            log.error("Error occured when remove rd in RDRepository = " + name,
                    ie);
        }
    }

    private void addInPersistent(Record rd) {
        try {
            this.persistent.add(rd);
        } catch (Exception ie) {
            log.error("Error occured when add rd in RDRepository = " + name, ie);
        }
    }

    private void clearInPersistent() {
        try {
            this.persistent.removeAll();
        } catch (Exception ie) {
            log.error("Error occured when remove all rds in RDRepository = "
                    + name, ie);
        }
    }

    /**
     * Caller must hold the lock and ensure the set is non-empty, since first() throws on an empty
     * set.
     */
    private Record removeOldest() {
        Record rd = records.first();
        this.records.remove(rd);
        return rd;
    }

    private void checkState() {
        if (this.closed.get()) {
            throw new IllegalStateException("The RDRepository is closed.");
        }
    }

    @Override
    public RecordRepositoryPolicy getRepositoryPolicy() {
        synchronized (lock) {

            return this.policy.clone();
        }
    }

    @Override
    public void delete() {
        synchronized (lock) {
            // Marks the repository closed without the save done by close, then has the adapter
            // remove its storage; a later close does nothing because the flag is already set.
            this.closed.set(true);
            records.clear();
            this.persistent.delete();
        }
    }

    @Override
    public String getPersistentType() {
        return this.type;
    }

    @Override
    public void addAll(Collection<Record> col) {
        synchronized (lock) {
            // Each record goes through add, re-entering the same lock, so eviction and
            // write-through apply per record; an empty collection skips even the state check.
            for (Record rd : col) {
                this.add(rd);
            }
        }
    }

    @Override
    public int getRecordSize() {
        synchronized(lock){
       return records.size();
        }
    }

}
