/*
 * Contract for a named, closeable store of Record objects governed by a RecordRepositoryPolicy,
 * covering membership checks, single and bulk add and remove, policy updates, deletion and size
 * queries.
 */
package com.fensalor.mq.record.repository;

import com.fensalor.mq.Closeable;
import com.fensalor.mq.record.Record;
import com.fensalor.mq.record.RecordRepositoryPolicy;

import java.util.Collection;

/**
 * 负责存储Record的仓库
 */
public interface RecordRepository extends Closeable {

    
    /**
     * Tests whether the record is currently held in the repository.
     */
    public boolean exist(Record tuple);
    
    /**
     * 添加一个Record到仓库(此方法是线程安全的)
     * @param record
     */
    public boolean add(Record record);

    /**
     * 添加集合中的元素。此方法是否支持将取决于底层的实现算法
     * 目前接口没有约束线程安全性,如果要求线程安全,请用外部同步或增加约束
     * @param records
     */
    public void addAll(Collection<Record> records);
    
    /**
     * 从仓库(此方法是线程安全的)
     * @param tuple
     */
    public boolean remove(Record tuple);
    

    /**
     * 更新策略,持久化的类型必须相同
     * @param policy
     * @throws Exception 
     */
    public void updatePolicy(RecordRepositoryPolicy policy) throws Exception;
    
    public void removeAll();

    /**
     * 获取此仓库的策略
     */
    public RecordRepositoryPolicy getRepositoryPolicy();
    
    public String getName();
    
    /**
     * Drops the repository together with its persistent storage.
     */
    public void delete();

    public String getPersistentType();
    
    /**
     * Number of records currently held.
     */
    public int getRecordSize();
}
