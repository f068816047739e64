/*
 * Contract for storing, deleting and fetching messages asynchronously, bracketed by start and
 * stop; fetch reports MessageQueueException, the others MessageStoreException.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.store.MessageStoreException;

public interface AsynStore {
    void start();

    void doAsynStore(WireMessage msg) throws MessageStoreException;

    void doAsynDel(MessageHandle handle) throws MessageStoreException;

    void doAsynFetch() throws MessageQueueException;

    void stop();

}
