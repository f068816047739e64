package com.fensalor.mq.store;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;

import java.util.Collection;

/**
 * A persistent store for the messages of one destination or subscription.
 */
public interface MessageStore {

    boolean isTransactional();

    void open() throws MessageStoreException;

    void close() throws MessageStoreException;

    void delete() throws MessageStoreException;

    /**
     * Stores the message under its handle; the return value reports whether it was added.
     */
    boolean add(MessageHandle handle, WireMessage message)
    throws MessageStoreException;

    WireMessage get(MessageHandle handle) throws MessageStoreException;

    /**
     * Fetches messages from the message store.
     * <p>On return, <code>recovered</code> contains the references
     * to the recovered messages.
     * @param recovered The collection to contain the recovered
     *   messages on return; cannot be <code>null</code>.
     * @throws MessageStoreException Thrown on error.
     */
    long getAll(Collection<MessageHandle> recovered)
    throws MessageStoreException;

    /**
     * Deletes the message stored under the handle; the return value reports whether one was
     * removed.
     */
    boolean remove(MessageHandle handle) throws MessageStoreException;

    /**
     * 得到store 已经使用的存储空间大小(not in swap file)
     * @return long 存储空间大小
     **/
    long getUsedVolume();

}
