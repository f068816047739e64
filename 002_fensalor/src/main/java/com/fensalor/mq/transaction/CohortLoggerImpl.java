/*
 * Implements a CohortLogger for one queue, backed by two file stores: a transaction log keyed by
 * message uid that holds each prepare state with its xid, and an undo log holding messages taken
 * by gets. Every method except recoverMessages does nothing unless start has opened the stores,
 * and store write failures are logged rather than thrown. During restore, each logged entry is
 * resolved by asking the CoordinatorLogger how many cohorts of its xid are still in doubt.
 */
package com.fensalor.mq.transaction;

import com.fensalor.logging.Logger;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.QueueTransactionLog;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.store.WireMessageStoreable;
import com.fensalor.mq.util.FileStore;
import com.fensalor.mq.util.FileStoreException;
import com.fensalor.util.Uuid;

import java.util.Collection;
import java.util.List;

import javax.transaction.xa.Xid;

public class CohortLoggerImpl implements CohortLogger {
    private static final Logger logger = Logger.getLogger("TransactionCohortLogger");
    /**
     * Entries are keyed by QueueTransactionLog.getKey(uid): prepare methods save new entries,
     * prepared methods update them, and forget and restoreMessage remove them.
     */
    private FileStore<QueueTransactionLog> transactonLogStore;
    //针对于get操作
    private FileStore<WireMessageStoreable> undoLogStore;
    private final CoordinatorLogger coordinatorLogger;
    private LocalQueue queue;
    /**
     * Set only by a start that opens both stores and cleared by stop; every write checks it first.
     */
    private boolean running;

    public CohortLoggerImpl(LocalQueue queue, CoordinatorLogger coordinatorLogger) {
        this.queue = queue;
        this.coordinatorLogger = coordinatorLogger;
    }

    @Override
    public void preparePut(TransactionId txnId, Xid xid, Uuid msgId) {
        if (!running) {
            return;
        }
        QueueTransactionLog newLog = QueueTransactionLog.preparePut(txnId, xid, msgId);
        try {
            transactonLogStore.save(newLog);
        } catch (FileStoreException e) {
            logger.error(queue.getQueueName() + " write prepare transactionLog  fail, message id = " + msgId, e);
        }
    }

    @Override
    public void prepareGet(TransactionId txnId, Xid xid, Uuid msgId) {
        if (!running) {
            return;
        }
        QueueTransactionLog newLog = QueueTransactionLog.prepareGet(txnId, xid, msgId);
        try {
            transactonLogStore.save(newLog);
        } catch (FileStoreException e) {
            logger.error(queue.getQueueName() + " write prepare transactionLog  fail, message id = " + msgId, e);
        }
    }

    @Override
    public void preparedPut(TransactionId txnId, Xid xid, Uuid msgId) {
        if (!running) {
            return;
        }
        // The prepared record replaces the one saved by preparePut under the same key, using
        // update rather than save.
        QueueTransactionLog newLog = QueueTransactionLog.preparedPut(txnId,xid, msgId);
        try {
            transactonLogStore.update(newLog);
        } catch (FileStoreException e) {
            logger.error(queue.getQueueName() + " write prepared transactionLog  fail, message id = " + msgId, e);
        }
    }

    @Override
    public void preparedGet(TransactionId txnId, Xid xid, Uuid msgId) {
        if (!running) {
            return;
        }
        QueueTransactionLog newLog = QueueTransactionLog.preparedGet(txnId, xid, msgId);
        try {
            transactonLogStore.update(newLog);
        } catch (FileStoreException e) {
            logger.error(queue.getQueueName() + " write prepared transactionLog  fail, message id = " + msgId, e);
        }
    }

    @Override
    public void writeUndoPutLog(TransactionId txnId, MessageHandle msgHandle, WireMessage message) {
    }

    @Override
    public void writeUndoGetLog(TransactionId txnId, MessageHandle msgHandle, WireMessage message) {
        if (!running) {
            return;
        }
        // Nothing is logged for a get outside a transaction or one without a message.
        if (message == null || txnId == null) {
            return;
        }
        // clearTransactionLog, restoreMessage and recoverMessages address this entry by the
        // handle's byte form.
        WireMessageStoreable newLog = new WireMessageStoreable(msgHandle, message);
        try {
            undoLogStore.save(newLog);
        } catch (FileStoreException e) {
            logger.error(queue.getQueueName() + " write prepared undoLog  fail, message handle = " + msgHandle, e);
        }
    }

    @Override
    public void forget(TransactionId txnId, List<WireMessage> puts, List<MessageHandle> gets) {
        if (!running) {
            return;
        }
        try {
            clearTransactionLog(puts, gets);
        } catch (FileStoreException e) {
            logger.error(queue.getQueueName() + " write forget transactionLog  fail", e);
        }
    }

    private void clearTransactionLog(List<WireMessage> puts, List<MessageHandle> gets) throws FileStoreException {
        if (!running) {
            return;
        }
        // For puts only the transaction entry is removed, because writeUndoPutLog stores nothing.
        for (WireMessage msg : puts) {
            transactonLogStore.remove(QueueTransactionLog.getKey(msg.getUid()));
        }
        for (MessageHandle handle : gets) {
            // Entries are removed only for persistable handles, and for those both the transaction
            // entry and the undo entry go.
            if (handle.isPersistable()) {
        		transactonLogStore.remove(QueueTransactionLog.getKey(handle.getUid()));
                undoLogStore.remove(handle.toByteArray());
            }
        }
    }

    @Override
    public void start() throws MessageQueueException {
        if (running) {
            return;
        }
        MQServer server = MQServer.getInstance();
        String queueName = queue.getQueueName();
        boolean isSystemQueue = false;
        // A null name, or one starting with "SYSTEM." or "__Fensalor.", counts as a system queue.
        // For those, no stores are opened and running stays false.
        if (queueName == null ||
            queueName.startsWith("SYSTEM.") || queueName.startsWith("__Fensalor.")) {
            isSystemQueue = true;
        }
        // Without a server instance, or for a system queue, running stays false, so every log
        // method here is a no-op.
        if (server == null || isSystemQueue) {
            return;
        }
        String storeDir = server.getBaseStoreDir();
        transactonLogStore = new FileStore<QueueTransactionLog>(QueueTransactionLog.class);
        // File names come from the queue name; for example, queue "orders" gives
        // "orders_transaction_log.db" and "orders_undo_log.db".
        transactonLogStore.open(FileStore.initFile(storeDir, "log", queue.getQueueName()
                                                                                    + "_transaction_log.db"));    
        undoLogStore = new FileStore<WireMessageStoreable>(WireMessageStoreable.class);
        undoLogStore.open(FileStore.initFile(storeDir, "log", queue.getQueueName()
                                                                                + "_undo_log.db"));
        // Set only after both stores open, so if either open throws, the logger stays inactive.
        running = true;
    }

    @Override
    public void stop() throws MessageQueueException {
        if (!running) {
            return;
        }
        if (transactonLogStore != null) {
            transactonLogStore.close();
        }
        if (undoLogStore != null) {
            undoLogStore.close();
        }
        running = false;
    }

    @Override
    public void delete() throws MessageQueueException {
        // stop closes the stores before their files are deleted. Nulling the fields afterwards
        // makes recoverMessages return null.
        stop();
        if (transactonLogStore != null) {
            transactonLogStore.delete();
            transactonLogStore = null;
        }
        if (undoLogStore != null) {
            undoLogStore.delete();
            undoLogStore = null;
        }
    }

    /**
     * Replays the undo log and the transaction log against the callback, resolving each
     * logged entry by the in-doubt cohort count of its xid.
     */
    @Override
    public void restoreMessage(RestoreCallback callback) throws MessageQueueException {
        if (!running) {
            return;
        }
        FileStore<QueueTransactionLog> transactionStore = transactonLogStore;
        FileStore<WireMessageStoreable> undoStore = undoLogStore;
        // If the transaction log is empty, nothing is in doubt and the undo log is not scanned.
        if (transactionStore.firstkey() == null) {
            return;
        }
        byte[] undoKey = undoStore.firstkey();
        // First pass: only undo entries whose message still has a transaction entry are handled.
        // With status 3, commitedInComplete is told 2; status 0, which includes a null xid, undoes
        // the get; a negative status hands the message to preparedRemove under its xid. Both
        // entries are then removed.
        while (undoKey != null) {
            WireMessageStoreable undoLog = undoStore.find(undoKey);
            MessageHandle handle = undoLog.getHandle();
            byte[] key = QueueTransactionLog.getKey(handle.getUid());
            if (transactionStore.exists(key)) {
                QueueTransactionLog tLog = transactionStore.find(key);
                Xid xid = tLog.getXid();
                int status = 0;
                if (xid != null) {
                    status = coordinatorLogger.getCohortCountInDoubt(xid);
                }
                if (status > 0) {
                    coordinatorLogger.commitedInComplete(xid, status - 1);
                } else if (status == 0) {
                    undoMessage(callback, undoLog);
                } else {
                    callback.preparedRemove(xid, handle, undoLog.getMessage());
                }
                transactionStore.remove(key);
                undoStore.remove(undoKey);
            }
            undoKey = undoStore.nextkey(undoKey);
        }
        // Second pass: handles the queue holds are checked by the same count rule, but 0 calls
        // remove and a negative count calls preparedAdd; only the transaction entry is removed.
        Collection<MessageHandle> removeHandles = callback.getMessages();
        if (removeHandles != null && callback.getMessages().size() > 0) {
            for (MessageHandle handle : removeHandles) {
                byte[] key = QueueTransactionLog.getKey(handle.getUid());
                if (transactionStore.exists(key)) {
                    QueueTransactionLog tLog = transactionStore.find(key);
                    Xid xid = tLog.getXid();
                    int status = 0;
                    if (xid != null) {
                        status = coordinatorLogger.getCohortCountInDoubt(xid);
                    }
                    if (status > 0) {
                        coordinatorLogger.commitedInComplete(xid, status - 1);
                    } else if (status == 0) {
                        callback.remove(handle);
                    } else {
                        callback.preparedAdd(xid, handle);
                    }
                    transactionStore.remove(key);
                }
            }
        }
    }

    private void undoMessage(RestoreCallback callback, WireMessageStoreable undoLog)
                                                                                            throws MessageQueueException {
        MessageHandle handle = undoLog.getHandle();
        // Only undo entries of type 1 are passed back to callback.add; entries of other types are
        // dropped.
        if (undoLog.getType() == 1) {
            callback.add(handle, undoLog.getMessage());
        }
    }

    @Override
    public WireMessage recoverMessages(MessageHandle handle) throws MessageQueueException {
        // Returns null when the store is not open or was deleted, or when no undo entry exists for
        // the handle.
        if (undoLogStore == null) {
            return null;
        }
        WireMessageStoreable wms =  undoLogStore.find(handle.toByteArray());
        return wms != null ? wms.getMessage() : null;
    }
}
