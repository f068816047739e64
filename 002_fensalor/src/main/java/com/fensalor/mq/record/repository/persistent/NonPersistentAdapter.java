/*
 * A do-nothing adapter shared through INSTANCE: every operation returns at once, nothing is
 * stored, and remove always reports false.
 */
package com.fensalor.mq.record.repository.persistent;

import com.fensalor.mq.record.Record;

public final class NonPersistentAdapter extends BasePersistentAdapter {

    /**
     * The private constructor leaves this as the only instance.
     */
    public static final PersistentAdapter INSTANCE = new NonPersistentAdapter();

    private NonPersistentAdapter() {
        super("Non_Persistent");
    }

    @Override
    public void add(Record rd) throws Exception {
    }

    @Override
    public boolean remove(Record rd) throws Exception {
        return false;
    }

    @Override
    public void removeAll() throws Exception {
    }

    @Override
    public void close() {
    }

    @Override
    public void delete() {
    }

    @Override
    public void open() {
    }

}
