package com.fensalor.mq.queue;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.policy.EQPolicy;
import com.fensalor.util.Pool;
import com.fensalor.util.Utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Action log in transaction.
 *
 */
public final class TxLogger {

    /**
     * Loggers holding this many pending messages or more are dropped instead of pooled, keeping
     * large collections out of the pool.
     */
    private static int MAX_POOL_PENDING_COUNT = 100;

    private static Pool<TxLogger> txLoggerPool = new Pool<TxLogger>(MAX_POOL_PENDING_COUNT);

    private List<WireMessage> pendingInsertions;

    private List<MessageHandle> pendingDeliveries;

    private Set<MessageHandle> insertedMessages;

    private Map<MessageHandle,WireMessage> removedMessages;

    private TxLogger() {
        pendingInsertions = Utils.newList(3);
        // A Vector is used here, unlike the other collections; deliveries may be added and removed
        // from other threads.
        pendingDeliveries = new Vector<MessageHandle>();
        insertedMessages = Utils.newSet();
        removedMessages = Utils.newMap();
    }

    /**
     * Create a TxLogger.
     * 
     * @return TxLogger
     */
    public static TxLogger create() {
        // Reuses a pooled logger when one is available; a null from the pool means a fresh one is
        // built.
        TxLogger logger = txLoggerPool.get();
        return (logger != null) ? logger : new TxLogger();
    }

    /**
     * Recycle.
     */
    public void recycle() {
        // Everything, including twoPhase, is reset before pooling so a reused logger starts like a
        // new one.
        if (getPendingMessageCount() < MAX_POOL_PENDING_COUNT) {
            pendingInsertions.clear();
            pendingDeliveries.clear();
            insertedMessages.clear();
            removedMessages.clear();
            twoPhase = true;
            txLoggerPool.put(this);
        }
    }

    /**
     * Adds a pending insertion for messages in a <code>PUT</code> Operation.
     * 
     * @param wmessage with destination
     */
    void addPendingInsertion(WireMessage wmessage) {
        pendingInsertions.add(wmessage);
    }

    /**
     * Adds <code>msgHandle</code> to pending deliveries list for <code>GET</code>
     * operation.
     * 
     * @param msgHandle
     *            <code>MessageHandle</code> of the message being delivered for
     *            <code>GET</code> operatoin.
     */
    void addPendingDelivery(MessageHandle msgHandle) {
        pendingDeliveries.add(msgHandle);
    }

    boolean removePendingDelivery(MessageHandle msgHandle) {
        return pendingDeliveries.remove(msgHandle);
    }

    void removePendingDeliveries() {
        pendingDeliveries.clear();
    }

    List<WireMessage> getPendingInsertedMessages() {
        return pendingInsertions;
    }

    List<MessageHandle> getPendingDeliveriedMessages() {
        return pendingDeliveries;
    }

    /**
     * Read-only means no pending puts or gets; the inserted and removed sets are not consulted.
     */
    boolean isReadOnly() {
        return pendingInsertions.isEmpty() && pendingDeliveries.isEmpty();
    }

    int getPendingInsertionCount() {
        return pendingInsertions.size();
    }

    int getPendingDeliveryCount() {
        return pendingDeliveries.size();
    }

    int getPendingMessageCount() {
        return pendingInsertions.size() + pendingDeliveries.size();
    }

    /**
     * Add an operation to insert the specified message.
     * 
     * @param handle
     *            the message to be inserted
     */
    void insertMessage(MessageHandle handle) {
        insertedMessages.add(handle);
    }

    /**
     * Add an operation to remove the specified message.
     * 
     * @param handle
     *            the message to be removed
     */
    void removeMessage(MessageHandle handle, WireMessage wmessage) {
        removedMessages.put(handle, wmessage);
    }

    /**
     * Returns true if there are more messages to be inserted.
     * 
     * @return true if there are more messages to be inserted.
     */
    boolean hasInsertedMessages() {
        return insertedMessages.size() > 0;
    }

    /**
     * Returns inserted messages.
     * 
     * @return the inserted messages.
     */
    Set<MessageHandle> getInsertedMessages() {
        return insertedMessages;
    }

    /**
     * Returns true if there are more messages to be removed.
     * 
     * @return true if there are more messages to be removed.
     */
    boolean hasRemovedMessages() {
        return removedMessages.size() > 0;
    }

    /**
     * Gets the removed message with the specified handle.
     * 
     * @return the removed message with the specified handle.
     */
    WireMessage getRemovedMessage(MessageHandle handle) {
        return removedMessages.get(handle);
    }

    /**
     * Returns removed messages.
     * 
     * @return the removed messages.
     */
    Set<MessageHandle> getRemovedMessages() {
        return removedMessages.keySet();
    }

    /**
     * Commit all the changes stored by this transaction logger. This function
     * will inform all the interested threads that can be triggered.
     * 
     * @param queue
     *            the queue the changes are applied to.
     */
    void commitChanges(final LocalQueue queue) {
        // Message list changes happen under the queue lock; notifications below run outside it so
        // listeners are not called while holding it.
        synchronized (queue.lock) {
            updatePendingMessages(queue);
        }
        EQPolicy eqPolicy = queue.getEQPolicy();
        if (eqPolicy != null)
            eqPolicy.notifyAllDispatch();
        for (Interested interested : queue.getInteresteds()) {
            interested.fireReadable();
            interested.fireWriteable();
        }
    }

    /**
     * Process the current message insertions and deletions. When new messages
     * are added, it will be dispatched.
     */
    private void updatePendingMessages(final LocalQueue queue) {
        // Stats are updated from the sizes before the sets are cleared below.
        queue.getMessageStats().update(insertedMessages.size(), removedMessages.size());

        boolean dispatch = false;
        Collection<MessageHandle> messages = queue.messages;
        // Only insertions trigger delivery; removals alone just shrink the queue.
        if (insertedMessages.size() > 0) {
            messages.addAll(insertedMessages);
            insertedMessages.clear();
            dispatch = true;
        }
        if (removedMessages.size() > 0) {
            messages.removeAll(removedMessages.keySet());
            removedMessages.clear();
        }

        if (dispatch)
            queue.deliverMessages();
        // Depth and volume events are fired after both additions and removals are applied, so they
        // see the final counts.
        queue.eventMonitor.fireDepthEvent(queue.getMessageCount());
        queue.eventMonitor.fireVolumeEvent(queue.getUsedVolume());
        queue.eventMonitor.fireTimerEvent(queue.getMessageCount(), queue.getUsedVolume());
    }

    /**
     * Defaults to true and is reset to true on recycle.
     */
    private boolean twoPhase = true;

    /**
     * Returns whether using two phases to move messages to distribute to
     * subscribers.
     * 
     * @return whether using two phases to move messages to distribute to
     *         subscribers.
     */
    public boolean isTwoPhase() {
        return twoPhase;
    }

    /**
     * Sets whether using two phases to move messages to distribute to
     * subscribers.
     * 
     * @param twoPhase
     *            whether the messages is using two phases to move to distribute
     *            to subscribers.
     */
    public void setTwoPhase(boolean twoPhase) {
        this.twoPhase = twoPhase;
    }
}
