/*
 * Adapts a DurableSubscription to the MQTransaction interface. The constructor asks the
 * subscription for a TransactionId bound to the given Xid, and operations forward to the
 * subscription with that id. A closed flag, set by commit or rollback, makes each later guarded
 * call throw "Transaction closed". A repeated rollback simply returns.
 */
package com.fensalor.mq.server;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.ListenerHandle;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.MessageQueueListener;
import com.fensalor.mq.selector.MessageSelector;
import com.fensalor.mq.topic.DurableSubscription;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.transaction.TransactionId;

import java.util.List;

import javax.transaction.xa.Xid;

public class DurableTransaction implements MQTransaction {

    //Durable订阅者
    private DurableSubscription durable;

    //事务id
    private TransactionId txid;

    public DurableTransaction(DurableSubscription durable, Xid xid)
        throws MessageQueueException{
        this.durable = durable;
        // If the subscription cannot create the transaction, the exception propagates and no
        // object is built.
        this.txid = durable.createTransaction(xid);
    }

    public DurableSubscription getDurableSubscription() throws MessageQueueException {
        checkState();
        return durable;
    }

    /**
     * @see MQTransaction#getTransactionId()
     */
    public TransactionId getTransactionId() throws MessageQueueException {
        checkState();
        return txid;
    }

    public void putMessage(WireMessage wireMessage) throws MessageQueueException {
        checkState();
        durable.putMessage(txid, wireMessage);
    }

    public WireMessage getMessageNoWait(MessageSelector messageSelector, int messageFreeze)
        throws MessageQueueException {
        checkState();
        // Neither the selector nor messageFreeze is passed on, so the subscription picks the
        // message from the transaction id alone.
        return durable.getMessageNoWait(txid);
    }

    /**
     * 忽略 ackHandles，直接委托给不带确认句柄的版本。
     */
    public WireMessage getMessageNoWait(MessageSelector messageSelector, int messageFreeze, List<MessageHandle> ackHandles) throws MessageQueueException {
        return getMessageNoWait(messageSelector, messageFreeze);
    }

    /**
     * @see MQTransaction#listenMessage(MessageQueueListener, MessageSelector, long, long)
     */
    public ListenerHandle listenMessage(MessageQueueListener localListener,
                                        MessageSelector messageSelector,
                                        long messageFreeze, long originConsumerId)
        throws MessageQueueException {

        checkState();
        // The selector is not forwarded; only the listener, transaction id, freeze value and
        // originating consumer id reach the subscription.
        return durable.listenMessage(localListener, txid, messageFreeze, originConsumerId);
    }

    /**
     * @see MQTransaction#recover()
     */
    public void recover() throws MessageQueueException {
        checkState();
        durable.recover(txid);
    }

    /**
     * @see MQTransaction#prepare()
     */
    public int prepare() throws MessageQueueException {
        checkState();
        return durable.prepare(txid);
    }

    /**
     * @see MQTransaction#commit(boolean)
     */
    public void commit(boolean onePhase) throws MessageQueueException {
        checkState();
        // closed is set before delegating. Even if durable.commit throws, the object stays closed,
        // and a later rollback returns without reaching the subscription.
        closed = true;
        durable.commit(txid, onePhase);
    }

    /**
     * False until commit or rollback runs; read by checkState and by rollback.
     */
    private boolean closed = false;

    /**
     * @see MQTransaction#rollback()
     */
    public void rollback() throws MessageQueueException {
        // rollback does not go through checkState. Calling it after commit or after an earlier
        // rollback is therefore a no-op instead of an error.
        if(closed){ return ;}
        closed = true;
        durable.rollback(txid);
    }

    /**
     * Called first by the operations that read or change the subscription; it throws once closed
     * is true.
     */
    private void checkState() throws MessageQueueException{
        if(!closed){
            return ;
        }
        throw new MessageQueueException("Transaction closed");
    }

	@Override
	public void notifyClosConsumer(int consumerId) {
		
	}
}
