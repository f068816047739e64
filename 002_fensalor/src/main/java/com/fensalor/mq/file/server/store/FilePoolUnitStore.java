/*
 * Defines the storage contract for one file's split messages: the store is opened before use,
 * messages are added, read and removed by sequence number, getAll rebuilds the held set, and the
 * store is closed or deleted at the end. The implementations here use either one Berkeley DB
 * database or several NewDBM slice files.
 */
package com.fensalor.mq.file.server.store;

import com.fensalor.mq.file.FileTransportInfo;
import com.fensalor.mq.file.server.FileStoreException;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.util.FixedBitSet;

public interface FilePoolUnitStore {

    /**
     * 打开存储
     */
    void open() throws FileStoreException;

    /**
     * 关闭存储
     */
    void close() throws FileStoreException;

    /**
     * 删除存储中的所有数据
     */
    void delete() throws FileStoreException;

    /**
     * 获取存储是否是事务的
     * @return <code>true</code>如果存储是事务的;<code>false</code>否则
     */
    boolean isTransactional();

    /**
     * 从存储中取出该文件已经存储的切片情况。
     * @param fp 该文件的传输信息
     */
    FixedBitSet getAll(FileTransportInfo fp) throws FileStoreException;

    /**
     * 将该文件的 message 增加到存储中
     */
    void add(int seqNo, WireMessage wireMessage) throws FileStoreException;

    /**
     * 根据文件的序号，读取消息体
     */
    WireMessage get(int seqNo) throws FileStoreException;

    /**
     * 删除seqNo的消息
     * @param seqNo 文件序号
     */
    void remove(int seqNo) throws FileStoreException;
}
