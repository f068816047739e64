/*
 * Storage operations a repository mirrors its records through: add, remove by record, clear, open,
 * close, delete the storage, and name.
 */
package com.fensalor.mq.record.repository.persistent;

import com.fensalor.mq.record.Record;

public interface PersistentAdapter {

    public void add(Record rd) throws Exception;
    
    public boolean remove(Record rd) throws Exception;
    
    public void removeAll() throws Exception;
    
    public void open() throws Exception;
    
    public void close();
    
    public void delete();
    
    public String getName();
}
