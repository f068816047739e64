/*
 * Identifies a transferred message by its handle and transaction id, and acknowledges it through
 * that handle.
 */
package com.fensalor.mq.net.transfer;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.remote.transfer.MQMessageKey;
import com.fensalor.mq.transaction.TransactionId;
import com.fensalor.mq.util.ex.MQIOException;

import java.io.IOException;

public class TransferMQMessageKey extends MQMessageKey {
    private final TransactionId txid;
    private final MessageHandle handle;

    public TransferMQMessageKey(MessageHandle handle, TransactionId txid) {
        this.handle = handle;
        this.txid = txid;
    }

    public MessageHandle getHandle() {
        return handle;
    }

    public void ack() throws IOException {
        try {
            // A MessageQueueException from acknowledge is rethrown wrapped in an MQIOException, so
            // callers only deal with IOException.
            handle.acknowledge();
        }catch(MessageQueueException ex) {
            throw new MQIOException("Error occured when ack message.",ex);
        }
    }

    public TransactionId getTransactionId() {
        return txid;
    }

}
