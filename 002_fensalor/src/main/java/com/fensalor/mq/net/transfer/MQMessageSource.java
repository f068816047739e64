/*
 * Exposes a local queue bound to a remote queue as the sending side of a transfer. Each getMessage
 * takes one message under a new queue transaction, and the receiver's outcome settles it.
 * ackMessage commits the transaction, and recoverMessage rolls it back. With an error report it
 * either commits (discard) or rolls back. Each step signals state bits so waiters recheck, and
 * getState reports readable while the queue has readable messages.
 */
package com.fensalor.mq.net.transfer;

import com.fensalor.logging.Logger;
import com.fensalor.mq.config.resource.DestType;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.Interested;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.remote.RemoteChannel;
import com.fensalor.mq.remote.transfer.IMQMessageSource;
import com.fensalor.mq.remote.transfer.MQMessage;
import com.fensalor.mq.remote.transfer.MQMessageKey;
import com.fensalor.mq.remote.util.IDataOutput;
import com.fensalor.mq.resource.ManagedRemoteQueue;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.transaction.MQTransactionFactory;
import com.fensalor.mq.transaction.QueueTransactionFactory;
import com.fensalor.mq.transaction.TransactionId;
import com.fensalor.mq.util.MessageUtils;
import com.fensalor.mq.util.ex.MQIOException;

import java.io.IOException;

public class MQMessageSource extends AbstractMQSite implements IMQMessageSource {
    /**
     * Passed into each outgoing TransferMQMessage.
     */
    private final boolean twoPhase;
    private final MQTransactionFactory factory;
    private RemoteChannel remoteChannel;
    private final LocalQueue queue;
    private final ManagedRemoteQueue remoteQueue;
    private final int transportPriority;
    private final static Logger log = Logger.getLogger(MQMessageSource.class.getName());
    /**
     * Volatile so the next getMessage sees a change. It is null until set, and is handed unchanged
     * to TransferMQMessage.
     */
    private volatile String checkSumAlg;
    
    public MQMessageSource(ManagedRemoteQueue remoteQueue) {
        this.remoteQueue = remoteQueue;
        this.queue = remoteQueue.getLocalQueue();
        this.twoPhase = remoteQueue.isTwoPhaseTransfer();
        this.factory = new QueueTransactionFactory(queue);
        this.transportPriority = remoteQueue.getTransportPriority();
        // From here on, queue events reach the inherited listener and signal this source's state
        // bits.
        queue.addInterested(interested);
    }

    public String getCheckSumAlg() {
        return checkSumAlg;
    }

    public void setCheckSumAlg(String checkSumAlg) {
        this.checkSumAlg = checkSumAlg;
    }

    public String getBindingName() {
        return remoteQueue.getBindingLinker();
    }

    public void ackMessage(MQMessageKey msgKey) throws IOException {
        try {
            TransferMQMessageKey mskey = (TransferMQMessageKey) msgKey;
            // The commit makes the take final. Bit 2 is then signalled, stamping lastWriteable,
            // although getState itself never sets that bit.
            queue.commit(mskey.getTransactionId(), true);
            state.notifyStateChanged(2);
        } catch (MessageQueueException e) {
            throw new MQIOException("Error occured when ack message.", e);
        }
    }

    public MQMessage getMessage() throws IOException {
        try {
            // Uses a new transaction per message; the message stays inside it until ackMessage or
            // recoverMessage.
            MQTransaction trans = factory.createTransaction(null);
            WireMessage msg = queue.getMessageNoWait(trans.getTransactionId());
            // Nothing to read: the empty transaction is committed at once, any error from that
            // commit is ignored, and null is returned.
            if (msg == null) {
                try {
                    queue.commit(trans.getTransactionId(), true);
                } catch (Exception e) {
                }
            }
            return msg != null ? new TransferMQMessage(checkSumAlg, msg, trans.getTransactionId(), twoPhase) : null;
        } catch (MessageQueueException e) {
            throw new MQIOException("Error occured when getting message form source.", e);
        } finally {
            // Bit 2 is signalled whether a message was found, null was returned or an exception
            // was thrown.
            state.notifyStateChanged(2);
        }
    }

    public boolean isReadable() {
        // Any nonzero count counts as readable.
        return queue.getReadableMessageCount() != 0;
    }

    /**
     * A plain rollback with no report, which makes the message readable again. Bit 1 is signalled
     * even if the rollback throws.
     */
    public void recoverMessage(MQMessageKey msgKey) throws IOException {
        try {
            queue.rollback(((TransferMQMessageKey) msgKey).getTransactionId());
        } catch (MessageQueueException e) {
            throw new MQIOException("Error when recover message.", e);
        } finally {
            state.notifyStateChanged(1);
        }
    }

    @Override
    public void recoverMessage(MQMessageKey msgKey, String exception) throws IOException {
        TransferMQMessageKey key = (TransferMQMessageKey) msgKey;
        try {
            TransactionId txid = key.getTransactionId();
            // When there is an error text, the message is browsed by its handle and an exception
            // report is sent. Any failure there is only logged, so the transaction is still
            // settled below.
            if (exception != null) {
                try {
                    WireMessage msg = queue.browse(key.getHandle());
                    if (msg == null)
                        throw new Exception("Error occured when find the exc message.");
                    MessageUtils.sendExcReportMessage(msg, server, queue.getQueueName(), exception);
                } catch (Exception e) {
                    log.warning("Failed to send EXC report message", e);
                }
            }
            // A server-wide switch: commit drops the message, while rollback makes it readable in
            // the queue again.
            if (server.isDiscardWhenExcTransmit()) {
                queue.commit(txid);
            } else {
                queue.rollback(txid);
            }
        } catch (MessageQueueException e) {
            throw new MQIOException("Error when recover message.", e);
        } finally {
            // Both bits are signalled, because either readability or sending room may have
            // changed.
            state.notifyStateChanged(1);
            state.notifyStateChanged(2);
        }
    }

    public void writeMessage(IDataOutput dos, MQMessage msg) throws IOException {
        TransferMQMessage transferMessage = (TransferMQMessage) msg;
        transferMessage.write(dos);
    }

    @Override
    public int getState() {
        // Sets bit 1 for readable and bit 4 for closed, so a stopped queue that still holds
        // messages yields 5. Bit 2 is never set here.
        int state = 0;
        sync.lock();
        try {
            if (isReadable()) {
                state |= 1; // readable
            }
            if (isClosed()) {
                state |= 4; // closed
            }
        } finally {
            sync.unlock();
        }
        return state;
    }

    public String getTargetName() {
        return remoteQueue.getRemoteDest();
    }

    public String getTargetRouter() {
        return remoteQueue.getRemoteRouter();
    }

    public RemoteChannel getRemoteChannel() {
        return remoteChannel;
    }

    public void setRemoteChannel(RemoteChannel remoteChannel) {
        this.remoteChannel = remoteChannel;
    }

    public void addInterested(Interested interested) {
        queue.addInterested(interested);
    }

    public void removeInterested(Interested interested) {
        queue.removeInterested(interested);
    }

    public String toString() {
        return "[source:name=" + this.getName() + " , target:type=" + this.getDestType() + " name=" + getTargetName() + "]";
    }

    /**
     * Gets the destination type of the target queue
     */
    public DestType getDestType() {
        return remoteQueue.getDestType();
    }

    public String getName() {
        return queue.getQueueName();
    }

    /**
     * Closed means the underlying queue is not running.
     */
    public boolean isClosed() {
        return !queue.isRunning();
    }

    public int getMaxUnAckCount() {
        return remoteQueue.getMaxUnAckCount();
    }

    public long getMaxUnAckSize() {
        return remoteQueue.getMaxUnAckSize();
    }

    public LocalQueue getQueue() {
        return queue;
    }

    public int getTransportPriority() {
        return transportPriority;
    }
}
