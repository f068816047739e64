/*
 * Keeps a queue's committed messages as handles in a MessageHandleIndex guarded by lock, and
 * reaches their content through a MessageCache over the store. Per-transaction work lives in
 * TxLoggers that the TransactionController keys by this queue's path and a TransactionId. A get
 * runs through take, which locks the handle and records a pending delivery, and ends either in
 * apply, which discards the content, or in redeliver or giveBack, which unlock it again. Two-phase
 * work is mirrored in the cohort log, which start replays through Restorer before the index is
 * rebuilt. Readers are served three ways: blocking waits on lock, listeners fed by deliverMessages
 * on a pool thread, and Interested callbacks.
 */
package com.fensalor.mq.queue;

import com.fensalor.logging.Logger;
import com.fensalor.mq.config.event.QueueEventPolicyConfig;
import com.fensalor.mq.config.resource.QueueConfig;
import com.fensalor.mq.dispatch.DispatchList;
import com.fensalor.mq.event.EventPolicyManager;
import com.fensalor.mq.message.DeathType;
import com.fensalor.mq.message.ListenerCancelledEventHandler;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.event.DefQueueEventMonitor;
import com.fensalor.mq.queue.event.NonQueueEventMonitor;
import com.fensalor.mq.queue.event.QueueEventMonitor;
import com.fensalor.mq.queue.policy.DeadLetterStrategy;
import com.fensalor.mq.queue.record.MessageRecord;
import com.fensalor.mq.record.RecordRepositoryManager;
import com.fensalor.mq.record.RecordRepositoryPolicy;
import com.fensalor.mq.record.RecordStoreManager;
import com.fensalor.mq.record.repository.RecordRepository;
import com.fensalor.mq.selector.MessageSelector;
import com.fensalor.mq.server.MQConsumer;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.server.MessageStats;
import com.fensalor.mq.store.MessageStore;
import com.fensalor.mq.store.MessageStoreException;
import com.fensalor.mq.transaction.CohortLogger;
import com.fensalor.mq.transaction.TransactionController;
import com.fensalor.mq.transaction.TransactionId;
import com.fensalor.mq.util.DeadLetterUtils;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.util.StringManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.xa.Xid;

/**
 * The queue engine. Committed messages are indexed in priority order; persistent ones live in the
 * queue's store, the others in the memory cache. Puts and gets run inside queue transactions kept
 * by the TransactionController: a put becomes visible on commit, a get stays locked until commit
 * removes it, rollback or recover give it back with its redelivery count raised. All changes to the
 * index happen under lock, which also wakes the self-activated readers and writers.
 */
public class LocalQueue extends AbstractMessageQueue implements QueueOperation {
    /**
     * Shared by all instances, so each queue gets a distinct path; two queues named Q become Q#1
     * and Q#2.
     */
    private static final AtomicInteger nextPath = new AtomicInteger();

    /**
     * Guards the index, listeners, delivering, deliverNow and selfActivations, and the locked flag
     * of handles in the index. waitReadable and waitWriteable also sleep on it.
     */
    final Object lock = new Object();
    /**
     * Replaced at start so the dynamic-priority settings take effect. Its iteration order is the
     * order take and poll try handles.
     */
    MessageHandleIndex messages;
    QueueEventMonitor eventMonitor = NonQueueEventMonitor.instance;

    private final MQServer server;
    private final String name;
    private final MessageStore store;
    private final Logger log;
    private final MessageCache cache;
    private final MessageStats stats = new MessageStats(StringManager.getManager());
    /** Loggers of this queue are kept under a path of their own, since a topic and a queue may share a name. */
    private final String path;
    private final TransactionController controller = TransactionController.getInstance();
    /**
     * Only transactions created with an Xid, or restored ones, have an entry. prepare passes the
     * Xid, or null, to the cohort log.
     */
    private final Map<TransactionId, Xid> xids = new ConcurrentHashMap<TransactionId, Xid>();
    /**
     * Transactions whose work prepare wrote to the cohort log. commit and rollback test it to
     * forget that log, and commit also skips writing puts a second time.
     */
    private final Set<TransactionId> prepared = ConcurrentHashMap.newKeySet();
    /** Prepared work found again at start, waiting for its Xid to come back through createTransaction. */
    private final Map<Xid, TransactionId> restored = new ConcurrentHashMap<Xid, TransactionId>();
    /**
     * How many times each handle has been given back. take copies the count onto the message, and
     * discard drops the entry.
     */
    private final Map<MessageHandle, Integer> redeliveries = new ConcurrentHashMap<MessageHandle, Integer>();
    /** Messages stored but not yet enabled. */
    private final Map<MessageHandle, WireMessage> stored = new ConcurrentHashMap<MessageHandle, WireMessage>();
    private final List<Interested> interesteds = new CopyOnWriteArrayList<Interested>();
    private final Set<MQConsumer> consumers = ConcurrentHashMap.newKeySet();
    private final LinkedList<QueueListener> listeners = new LinkedList<QueueListener>();
    /**
     * The sum of message sizes of committed messages: start and apply add to it, discard
     * subtracts, and stop resets it to 0.
     */
    private final AtomicLong usedVolume = new AtomicLong();
    /**
     * The highest timestamp handed out or found in the store, so nextTimestamp keeps rising across
     * restarts.
     */
    private final AtomicLong lastTimestamp = new AtomicLong();

    private volatile boolean running;
    /**
     * delivering marks that a pool task is running deliverToListeners, and deliverNow asks that
     * task for one more pass. Together they keep at most one such task per queue.
     */
    private boolean delivering;
    private boolean deliverNow;
    /**
     * The number of self-activated readers and writers. deliverMessages wakes lock waiters only
     * while it is above 0.
     */
    private int selfActivations;
    private volatile int expiryCheckInterval;
    private volatile long timeToLive;
    private volatile boolean dynamicPriority;
    private volatile int dynamicPriorityWeight;
    private DispatchList dispatchList;
    private DeadLetterQueueCallback deadLetterQueueCallback;
    private DeadLetterStrategy deadLetterStrategy;
    private boolean recordUse;
    private RecordRepositoryPolicy recordPolicy = new RecordRepositoryPolicy();
    private volatile RecordRepository records;
    private CohortLogger cohortLogger;
    private ScheduledFuture<?> expiryTask;

    public LocalQueue(MQServer server, String name, MessageStore store) {
        this(server, name, store, Logger.getLogger("JMS.queue." + name));
    }

    public LocalQueue(MQServer server, String name, MessageStore store, QueueConfig config) {
        this(server, name, store);
        setDepth(config.getDepth());
        // The config volume is multiplied by 1024 through the shift, so 64 becomes 65536 and can
        // be compared with usedVolume, which sums message sizes.
        setVolume(config.getVolume() << 10);
        setMaxMessageSize(config.getMaxMessageSize());
        setTimeToLive(config.getTimeToLive());
        setExpiryCheckInterval(config.getExpiryCheckInterval());
        setCacheSize(config.getCacheSize());
    }

    public LocalQueue(MQServer server, String name, MessageStore store, Logger log) {
        this.server = server;
        this.name = name;
        this.store = store;
        this.log = log;
        this.cache = new MessageCache(store);
        this.path = name + "#" + nextPath.incrementAndGet();
        // An index without dynamic priority, so calls made before start see an empty queue. start
        // replaces it.
        this.messages = new MessageHandleIndex(false, 0);
    }

    // ======================================================================
    // Life cycle
    // ======================================================================

    /**
     * Opens the store, brings back its persistent messages and the prepared work of the cohort log,
     * then starts the expiry check and the dispatch list.
     */
    public void start() throws Exception {
        synchronized (lock) {
            if (running) {
                return;
            }
        }
        store.open();
        final List<MessageHandle> recovered = new ArrayList<MessageHandle>();
        // getAll fills recovered with the stored handles. Its return value lifts lastTimestamp, so
        // new handles sort after the recovered ones.
        long max = store.getAll(recovered);
        lastTimestamp.set(Math.max(lastTimestamp.get(), max));
        cohortLogger = server.getTransactionLoggerProvider().createCohortLogger(this);
        cohortLogger.start();
        // The cohort log is replayed before the index is built, so Restorer can still add, drop or
        // lock entries of recovered. Prepared work ends up in restored transactions rather than as
        // free messages.
        cohortLogger.restoreMessage(new Restorer(recovered));
        if (recordUse) {
            RecordRepositoryManager mgr = RecordStoreManager.getInstance().getRecordRepositoryManager();
            RecordRepository r = mgr.getRepository(name);
            // An existing repository of that name is reused, so records survive a restart.
            records = r != null ? r : mgr.createRepository(name, recordPolicy);
        }
        synchronized (lock) {
            // running turns true only after the index holds every recovered handle, so no get sees
            // a half-filled queue.
            messages = new MessageHandleIndex(dynamicPriority, dynamicPriorityWeight);
            messages.addAll(recovered);
            running = true;
        }
        for (MessageHandle handle : recovered) {
            // Handles that Restorer locked for prepared gets are counted as well, since they stay
            // in the index until their transaction ends.
            usedVolume.addAndGet(handle.getMessageSize());
        }
        stats.setMessageCount(recovered.size());
        // The interval is in seconds and the first check comes after one interval. At 0 or less
        // there is no periodic check, and expired handles are only removed when a get runs into
        // them.
        if (expiryCheckInterval > 0) {
            expiryTask = server.getScheduledExecutor().scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    checkExpiry();
                }
            }, expiryCheckInterval, expiryCheckInterval, TimeUnit.SECONDS);
        }
        if (dispatchList != null) {
            dispatchList.start();
        }
    }

    /**
     * Wakes every waiter, tells pending listeners the queue stopped, drops open transactions and
     * closes the store; persistent messages come back on the next start. The records stay open
     * until the record store manager stops.
     */
    public void stop() throws MessageQueueException {
        List<QueueListener> pending;
        synchronized (lock) {
            if (!running) {
                return;
            }
            running = false;
            // Clearing running and notifying under lock wakes every waitReadable and
            // waitWriteable, whose checkRunning then throws QueueStoppedException.
            lock.notifyAll();
            // Listeners are copied and cleared under lock but told outside it. finish takes lock
            // itself, and onException is listener code.
            pending = new ArrayList<QueueListener>(listeners);
            listeners.clear();
        }
        if (expiryTask != null) {
            expiryTask.cancel(false);
        }
        if (dispatchList != null) {
            dispatchList.stop();
        }
        for (QueueListener ql : pending) {
            // finish is false for a listener that a timeout or cancel already answered, so each
            // listener hears only once.
            if (ql.finish()) {
                ql.listener.onException(new QueueStoppedException("Queue stopped: " + name));
            }
        }
        // The loggers of open transactions are released here. Their persistent messages come back
        // from the store at the next start, and the others are gone.
        controller.releaseTransactionLogger(path);
        xids.clear();
        prepared.clear();
        restored.clear();
        stored.clear();
        redeliveries.clear();
        cohortLogger.stop();
        store.close();
        cache.clear();
        synchronized (lock) {
            messages.clear();
        }
        usedVolume.set(0);
        stats.setMessageCount(0);
    }

    /** Stops the queue and removes its store, cohort log and records. */
    public void delete() throws MessageQueueException {
        // stop leaves the records open, so delete removes the repository itself, while records
        // still points to it.
        if (records != null) {
            RecordStoreManager.getInstance().getRecordRepositoryManager().deleteRepository(name);
            records = null;
        }
        stop();
        // stop has closed the store by now, so the store is deleted closed.
        store.delete();
        if (cohortLogger != null) {
            cohortLogger.delete();
        }
    }

    public boolean isRunning() {
        return running;
    }

    private void checkRunning() throws QueueStoppedException {
        if (!running) {
            throw new QueueStoppedException("Queue is stopped: " + name);
        }
    }

    // ======================================================================
    // Transactions
    // ======================================================================

    /**
     * An Xid whose prepared work was restored at start gets that work back.
     */
    public TransactionId createTransaction(Xid xid) throws MessageQueueException {
        if (xid != null) {
            // remove hands a restored transaction out once; a second call with the same Xid gets a
            // fresh transaction.
            TransactionId txid = restored.remove(xid);
            if (txid != null) {
                return txid;
            }
        }
        TransactionId txid = LocalTransactionId.create();
        // Each fresh transaction gets its own TxLogger under this queue's path.
        controller.createTransactionLogger(path, txid);
        if (xid != null) {
            xids.put(txid, xid);
        }
        return txid;
    }

    /**
     * The message stays in the transaction until commit. A message already recorded, or one the
     * EQPolicy turns away, is not put.
     */
    public void putMessage(TransactionId txid, WireMessage msg) throws MessageQueueException {
        checkRunning();
        // Duplicates are only detected while records are in use; records stays null otherwise.
        if (isRecorded(msg)) {
            log.debug("Duplicate message dropped: " + msg.getUid());
            return;
        }
        // The time to live is applied before eqPolicy looks at the message, so the policy sees the
        // capped expiration.
        applyTimeToLive(msg);
        if (eqPolicy != null && !eqPolicy.acceptMessage(msg)) {
            return;
        }
        MessageHandle handle = new MessageHandle(msg, nextTimestamp());
        handle.setMessageSize(msg.getMessageSize());
        // Only the transaction's logger holds the message. Store, cache and index are untouched
        // until prepare or commit.
        controller.getActiveTransactionLogger(path, txid).addPendingInsertion(msg);
        stats.addPendingMessageCount();
    }

    public WireMessage getMessageNoWait(TransactionId txid, MessageSelector selector) throws MessageQueueException {
        return getMessageNoWait(txid, selector, 0, null);
    }

    public WireMessage getMessageNoWait(TransactionId txid, MessageSelector selector, int consumerId)
            throws MessageQueueException {
        return getMessageNoWait(txid, selector, consumerId, null);
    }

    /**
     * The handles in blocked (recovered too often by this consumer) are left for other consumers.
     */
    public WireMessage getMessageNoWait(TransactionId txid, MessageSelector selector, int consumerId,
                                        List<MessageHandle> blocked) throws MessageQueueException {
        checkRunning();
        List<MessageHandle> expired = new ArrayList<MessageHandle>();
        WireMessage msg;
        synchronized (lock) {
            // Expired handles are removed only after lock is released, since expiry may send to a
            // dead-letter queue and fire events.
            msg = take(txid, selector, blocked, expired);
        }
        expire(expired);
        return msg;
    }

    /**
     * Nothing is held per consumer: blocked handles come with each fetch.
     */
    public void notifyCloseConsumer(int consumerId) {
    }

    /**
     * Takes the first readable message that matches, locks it as a pending delivery of txid and
     * ties its acknowledgement to that transaction. Expired handles met on the way are collected.
     * Called with lock held.
     */
    private WireMessage take(final TransactionId txid, MessageSelector selector, List<MessageHandle> blocked,
                             List<MessageHandle> expired) throws MessageQueueException {
        for (MessageHandle handle : messages) {
            // Locked handles are held by an open transaction or by a removal in progress.
            if (handle.isLocked() || (blocked != null && blocked.contains(handle))) {
                continue;
            }
            if (handle.isExpired()) {
                expired.add(handle);
                continue;
            }
            WireMessage msg = cache.get(handle);
            // A handle whose content the cache does not return is skipped rather than failing the
            // get.
            if (msg == null || (selector != null && !selector.isSelected(msg))) {
                continue;
            }
            handle.setLocked(true);
            controller.getActiveTransactionLogger(path, txid).addPendingDelivery(handle);
            msg.setMessageHandle(handle);
            // The count comes from redeliveries, not from the message, so a handle given back
            // twice arrives with delivery count 2.
            Integer count = redeliveries.get(handle);
            if (count != null) {
                msg.setRedelivered(true);
                msg.setDeliveryCount(count);
            }
            // The callback keeps this txid, so acknowledging makes the get final before the
            // transaction commits.
            handle.setAcknowledgable(h -> acknowledge(txid, h));
            stats.addPendingMessageCount();
            return msg;
        }
        return null;
    }

    /** Makes one get of txid final, outside the transaction's commit. */
    private void acknowledge(TransactionId txid, MessageHandle handle) throws MessageQueueException {
        TxLogger txlog = controller.getTransactionLogger(path, txid);
        // false means commit, rollback or recover has already dealt with this get, so a late
        // acknowledgement does nothing.
        if (txlog == null || !txlog.removePendingDelivery(handle)) {
            return;
        }
        // The get moves into a one-off logger and is applied alone, so the rest of txid stays
        // pending. The logger is recycled even if apply fails.
        TxLogger one = TxLogger.create();
        one.addPendingDelivery(handle);
        try {
            apply(one, false);
        } finally {
            one.recycle();
        }
    }

    /**
     * Writes the puts of the transaction down (unless prepare already did), drops the content of
     * its gets, then lets the logger apply both to the index.
     */
    private void apply(TxLogger txlog, boolean persisted) throws MessageQueueException {
        for (WireMessage msg : txlog.getPendingInsertedMessages()) {
            MessageHandle handle = msg.getMessageHandle();
            // persisted is true when prepare or store already wrote the content, so nothing is
            // written twice.
            if (!persisted) {
                persist(handle, msg);
            }
            usedVolume.addAndGet(handle.getMessageSize());
            // Records are written at commit, so a put that is rolled back leaves no record and can
            // be sent again.
            record(msg);
            txlog.insertMessage(handle);
        }
        for (MessageHandle handle : txlog.getPendingDeliveriedMessages()) {
            // The content is dropped before commitChanges removes the handle from the index.
            discard(handle);
            txlog.removeMessage(handle, null);
        }
        txlog.commitChanges(this);
        // Waiters wake only after the index has changed: a put can make a reader ready, and a get
        // can free room for a writer.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Writes the transaction's work to the cohort log; puts go to the store here so that they
     * survive a restart while in doubt.
     */
    public int prepare(TransactionId txid) throws MessageQueueException {
        checkRunning();
        TxLogger txlog = controller.getTransactionLogger(path, txid);
        // Without a logger the transaction did nothing on this queue, so nothing is written to the
        // cohort log.
        if (txlog == null || txlog.isReadOnly()) {
            return VOTE_READONLY;
        }
        Xid xid = xids.get(txid);
        for (WireMessage msg : txlog.getPendingInsertedMessages()) {
            MessageHandle handle = msg.getMessageHandle();
            // Each put is logged before and after its store write, under the handle's uid, and the
            // Xid goes with it.
            cohortLogger.preparePut(txid, xid, handle.getUid());
            persist(handle, msg);
            cohortLogger.preparedPut(txid, xid, handle.getUid());
        }
        for (MessageHandle handle : txlog.getPendingDeliveriedMessages()) {
            cohortLogger.prepareGet(txid, xid, handle.getUid());
            // The undo record carries the get's content, which Restorer.preparedRemove writes back
            // if the store lost it.
            cohortLogger.writeUndoGetLog(txid, handle, cache.get(handle));
            cohortLogger.preparedGet(txid, xid, handle.getUid());
        }
        prepared.add(txid);
        return VOTE_COMMIT;
    }

    public void commit(TransactionId txid, boolean onePhase) throws MessageQueueException {
        // The logger and the Xid are removed first, so a second commit or rollback of the same
        // txid finds nothing and returns.
        TxLogger txlog = controller.removeTransactionLogger(path, txid);
        xids.remove(txid);
        if (txlog == null) {
            return;
        }
        try {
            // prepared.remove says in one step whether prepare ran. If it did, the cohort log
            // forgets the transaction before its work is applied.
            boolean wasPrepared = prepared.remove(txid);
            if (wasPrepared) {
                cohortLogger.forget(txid, txlog.getPendingInsertedMessages(), txlog.getPendingDeliveriedMessages());
            }
            apply(txlog, wasPrepared);
        } finally {
            txlog.recycle();
        }
    }

    /**
     * Puts are dropped; gets go back to the queue with their redelivery count raised.
     */
    public void rollback(TransactionId txid) throws MessageQueueException {
        TxLogger txlog = controller.removeTransactionLogger(path, txid);
        xids.remove(txid);
        if (txlog == null) {
            return;
        }
        try {
            boolean wasPrepared = prepared.remove(txid);
            if (wasPrepared) {
                cohortLogger.forget(txid, txlog.getPendingInsertedMessages(), txlog.getPendingDeliveriedMessages());
            }
            for (WireMessage msg : txlog.getPendingInsertedMessages()) {
                if (wasPrepared) {
                    // Only a prepared put reached the store and cache, so only then is its content
                    // removed. An unprepared put never left the logger.
                    unpersist(msg.getMessageHandle());
                }
                stats.removePendingMessageCount();
            }
            redeliver(new ArrayList<MessageHandle>(txlog.getPendingDeliveriedMessages()));
        } finally {
            txlog.recycle();
        }
    }

    /**
     * Gives back the gets not yet acknowledged; the transaction stays open for its puts.
     */
    public void recover(TransactionId txid) throws MessageQueueException {
        TxLogger txlog = controller.getTransactionLogger(path, txid);
        if (txlog == null) {
            return;
        }
        List<MessageHandle> gets = new ArrayList<MessageHandle>(txlog.getPendingDeliveriedMessages());
        // Gets leave the logger before they are redelivered, so a later commit of txid does not
        // delete them. A logger left with nothing to do is released, while pending puts keep it
        // open.
        txlog.removePendingDeliveries();
        if (txlog.isReadOnly()) {
            controller.releaseTransactionLogger(path, txid, txlog);
        }
        redeliver(gets);
    }

    /**
     * Unlocks each handle with its redelivery count raised; one that reached the dead-letter
     * strategy's limit goes to the dead-letter queue.
     */
    private void redeliver(List<MessageHandle> handles) throws MessageQueueException {
        for (MessageHandle handle : handles) {
            // merge counts per handle: the first give-back yields 1 and the second 2. That count
            // becomes the delivery count the strategy judges.
            int count = redeliveries.merge(handle, 1, Integer::sum);
            stats.addMessageRedeliveryCount();
            stats.removePendingMessageCount();
            if (deadLetterStrategy != null) {
                WireMessage msg = cache.get(handle);
                if (msg != null) {
                    msg.setDeliveryCount(count);
                    // A message judged dead stays locked, and sendToDeadLetter removes it from the
                    // index, so it is never unlocked here.
                    if (deadLetterStrategy.isSendToDeadLetter(msg, DeathType.REDELIVERED_TOO_MUCH_TIMES)) {
                        sendToDeadLetter(handle, msg, DeathType.REDELIVERED_TOO_MUCH_TIMES,
                                         "redelivered too many times");
                        continue;
                    }
                }
            }
            synchronized (lock) {
                handle.setLocked(false);
            }
        }
        // Listeners and Interested readers are told only when something came back.
        if (!handles.isEmpty()) {
            deliverMessages();
            for (Interested interested : interesteds) {
                interested.fireReadable();
            }
        }
    }

    /** A get taken for a listener that could not have it goes back as it was. */
    private void giveBack(TransactionId txid, MessageHandle handle) {
        // Unlike redeliver, the redelivery count is not raised, since the listener never saw the
        // message.
        TxLogger txlog = controller.getTransactionLogger(path, txid);
        if (txlog != null) {
            txlog.removePendingDelivery(handle);
        }
        stats.removePendingMessageCount();
        synchronized (lock) {
            handle.setLocked(false);
        }
        deliverMessages();
    }

    // ======================================================================
    // Content
    // ======================================================================

    private void persist(MessageHandle handle, WireMessage msg) throws MessageStoreException {
        // Only persistable messages reach the store; every message goes to the cache.
        if (handle.isPersistable()) {
            store.add(handle, msg);
        }
        cache.add(handle, msg);
    }

    private void unpersist(MessageHandle handle) throws MessageStoreException {
        cache.remove(handle);
        if (handle.isPersistable()) {
            store.remove(handle);
        }
    }

    /** Drops the content of a message leaving the queue. */
    private void discard(MessageHandle handle) throws MessageStoreException {
        unpersist(handle);
        // Every committed removal ends here, so usedVolume falls by the same size apply added.
        usedVolume.addAndGet(-handle.getMessageSize());
        redeliveries.remove(handle);
    }

    private long nextTimestamp() {
        // Strictly increasing even within a millisecond: with last value 1000 and clock 1000 the
        // next is 1001, then 1002. Once the clock passes, say at 1500, the clock value is used.
        return lastTimestamp.updateAndGet(t -> Math.max(t + 1, System.currentTimeMillis()));
    }

    private void applyTimeToLive(WireMessage msg) {
        if (timeToLive > 0) {
            long expiration = System.currentTimeMillis() + timeToLive;
            // The expiration only ever shrinks. With a time to live of 5000 at time 1000 the cap
            // is 6000: a message expiring at 3000 keeps it, while one with 0 or 9000 gets 6000.
            if (msg.getExpiration() <= 0 || msg.getExpiration() > expiration) {
                msg.setExpiration(expiration);
            }
        }
    }

    private boolean isRecorded(WireMessage msg) {
        RecordRepository r = records;
        // A record is keyed by the message uid and timestamp, so the same uid with another
        // timestamp counts as new.
        return r != null && r.exist(new MessageRecord(msg.getUid(), msg.getTimestamp()));
    }

    private void record(WireMessage msg) {
        RecordRepository r = records;
        if (r != null) {
            r.add(new MessageRecord(msg.getUid(), msg.getTimestamp()));
        }
    }

    // ======================================================================
    // Destination
    // ======================================================================

    /**
     * Stores the message without showing it; enableHandle shows it. A recorded message gets a
     * handle that enableHandle ignores.
     */
    public MessageHandle store(WireMessage msg) throws MessageQueueException {
        checkRunning();
        applyTimeToLive(msg);
        MessageHandle handle = new MessageHandle(msg, nextTimestamp());
        handle.setMessageSize(msg.getMessageSize());
        if (isRecorded(msg)) {
            return handle;
        }
        // The content is written now, which is why enableHandle applies with persisted true.
        persist(handle, msg);
        stored.put(handle, msg);
        stats.addPendingMessageCount();
        return handle;
    }

    public void enableHandle(MessageHandle handle) {
        // remove makes enabling happen once; a second call, or a handle store never kept, finds
        // nothing.
        WireMessage msg = stored.remove(handle);
        if (msg == null) {
            return;
        }
        TxLogger txlog = TxLogger.create();
        txlog.addPendingInsertion(msg);
        try {
            apply(txlog, true);
        } catch (MessageQueueException e) {
            log.warning("Failed to enable message " + handle, e);
        } finally {
            txlog.recycle();
        }
    }

    public boolean accept(MessageHandle handle) {
        return running;
    }

    /** Removes and returns the first readable message. */
    public WireMessage poll() throws MessageQueueException {
        MessageHandle handle = null;
        synchronized (lock) {
            for (MessageHandle h : messages) {
                if (!h.isLocked()) {
                    // Locking under lock keeps other readers off the handle between the search and
                    // its removal.
                    h.setLocked(true);
                    handle = h;
                    break;
                }
            }
        }
        if (handle == null) {
            return null;
        }
        // The content is read before directRemoveMessage drops it from cache and store.
        WireMessage msg = cache.get(handle);
        directRemoveMessage(handle);
        return msg;
    }

    /** Removes a committed message at once, outside any transaction. */
    public void directRemoveMessage(MessageHandle handle) throws MessageQueueException {
        synchronized (lock) {
            // A handle already gone from the index returns quietly, so two removals of one handle
            // are counted once.
            if (!messages.remove(handle)) {
                return;
            }
            // Once out of the index, the handle no longer needs its locked flag.
            handle.setLocked(false);
        }
        // Content, volume and redelivery count are dropped outside lock.
        discard(handle);
        stats.removeMessageCount();
        // Room was freed, so blocked writers, eqPolicy's dispatch, Interested writers and the
        // event monitor are told in turn.
        synchronized (lock) {
            lock.notifyAll();
        }
        if (eqPolicy != null) {
            eqPolicy.notifyAllDispatch();
        }
        for (Interested interested : interesteds) {
            interested.fireWriteable();
        }
        eventMonitor.fireDepthEvent(getMessageCount());
        eventMonitor.fireVolumeEvent(getUsedVolume());
    }

    /** Removes every message not held by a transaction; returns how many. */
    public int clearAllMessage() throws MessageQueueException {
        List<MessageHandle> handles = new ArrayList<MessageHandle>();
        synchronized (lock) {
            for (MessageHandle handle : messages) {
                // Locked handles belong to transactions and stay. Locking the rest first keeps
                // readers off them until they are removed.
                if (!handle.isLocked()) {
                    handle.setLocked(true);
                    handles.add(handle);
                }
            }
        }
        for (MessageHandle handle : handles) {
            directRemoveMessage(handle);
        }
        return handles.size();
    }

    public void hanldleDiscardedMessage(WireMessage msg) throws MessageQueueException {
        // For DISCARD sendToDeadLetter only copies the message out and leaves this queue
        // untouched.
        if (deadLetterStrategy != null && deadLetterStrategy.isSendToDeadLetter(msg, DeathType.DISCARD)) {
            sendToDeadLetter(msg.getMessageHandle(), msg, DeathType.DISCARD, "message discarded");
        }
    }

    private void sendToDeadLetter(MessageHandle handle, WireMessage msg, int cause, String reason)
            throws MessageQueueException {
        stats.addDeadMessageCount();
        DeadLetterUtils.sendToDeadLetterQueue(this, handle, msg, cause, reason);
        // Deaths other than DISCARD concern a handle that is still in the index, so it is removed
        // here after the copy.
        if (cause != DeathType.DISCARD) {
            // also when the dead-letter queue is this queue itself
            directRemoveMessage(handle);
        }
    }

    // ======================================================================
    // Expiry
    // ======================================================================

    private void checkExpiry() {
        List<MessageHandle> expired = new ArrayList<MessageHandle>();
        synchronized (lock) {
            for (MessageHandle handle : messages) {
                if (!handle.isLocked() && handle.isExpired()) {
                    expired.add(handle);
                }
            }
        }
        // Runs on the server's scheduled executor. An exception is caught here, because one
        // escaping would stop the periodic check.
        try {
            expire(expired);
        } catch (Exception e) {
            log.warning("Failed to remove expired messages of " + name, e);
        }
    }

    private void expire(List<MessageHandle> handles) throws MessageQueueException {
        for (MessageHandle handle : handles) {
            synchronized (lock) {
                // Checked again under lock: since the handles were collected, one may have been
                // taken or removed.
                if (handle.isLocked() || !messages.contains(handle)) {
                    continue;
                }
                handle.setLocked(true);
            }
            WireMessage msg = cache.get(handle);
            // The message counts as expired whether it then goes to the dead-letter queue or is
            // simply removed.
            stats.addExpiredMessageCount();
            if (msg != null && deadLetterStrategy != null
                && deadLetterStrategy.isSendToDeadLetter(msg, DeathType.TIME_OUT)) {
                sendToDeadLetter(handle, msg, DeathType.TIME_OUT, "message expired");
            } else {
                directRemoveMessage(handle);
            }
        }
    }

    // ======================================================================
    // Listeners and waiters
    // ======================================================================

    /**
     * The listener gets the first matching message in txid. With a timeout of 0 or more its
     * onTimeout runs once timeout milliseconds have passed since startTime (or since now when
     * startTime is 0); a negative timeout waits for ever.
     */
    public ListenerHandle listenMessage(MessageQueueListener listener, TransactionId txid,
                                        MessageSelector selector, long startTime, long timeout)
            throws MessageQueueException {
        checkRunning();
        QueueListener ql = new QueueListener(listener, txid, selector);
        synchronized (lock) {
            listeners.addLast(ql);
        }
        if (timeout >= 0) {
            // Time already spent counts: with timeout 3000 and startTime 1000 ms ago, 2000 remain.
            // If more than 3000 have passed, the timeout task is scheduled with no delay.
            long wait = startTime > 0 ? timeout - (System.currentTimeMillis() - startTime) : timeout;
            ql.future = server.getScheduledExecutor().schedule(ql, Math.max(wait, 0), TimeUnit.MILLISECONDS);
        }
        // A message that is already waiting goes to the new listener now.
        deliverMessages();
        return ql;
    }

    /**
     * Wakes the self-activated waiters and hands waiting listeners their messages on a pool
     * thread.
     */
    void deliverMessages() {
        synchronized (lock) {
            if (selfActivations > 0) {
                lock.notifyAll();
            }
            if (listeners.isEmpty()) {
                return;
            }
            // A pass in progress is asked for one more pass instead of starting a second task.
            // Listeners are thus served by one thread at a time, and a wake-up between passes is
            // not lost.
            if (delivering) {
                deliverNow = true;
                return;
            }
            delivering = true;
        }
        // Listener code runs on a pool thread, never on the caller's, which may be inside apply or
        // redeliver.
        server.getThreadPool().run(new Runnable() {
            public void run() {
                do {
                    deliverToListeners();
                } while (moreToDeliver());
            }
        });
    }

    private boolean moreToDeliver() {
        synchronized (lock) {
            // delivering is cleared under the same lock that deliverMessages checks, so a request
            // arriving after this point starts a new task. A stopped queue always ends the loop.
            if (running && deliverNow) {
                deliverNow = false;
                return true;
            }
            delivering = false;
            return false;
        }
    }

    private void deliverToListeners() {
        while (true) {
            QueueListener ql = null;
            WireMessage msg = null;
            try {
                List<MessageHandle> expired = new ArrayList<MessageHandle>();
                synchronized (lock) {
                    if (!running) {
                        return;
                    }
                    // Listeners are tried in arrival order, each taking the first message its
                    // selector matches. The first one served leaves the list.
                    for (Iterator<QueueListener> it = listeners.iterator(); msg == null && it.hasNext();) {
                        ql = it.next();
                        msg = take(ql.txid, ql.selector, null, expired);
                        if (msg != null) {
                            it.remove();
                        }
                    }
                }
                expire(expired);
            } catch (MessageQueueException e) {
                log.warning("Failed to deliver messages of " + name, e);
                return;
            }
            if (msg == null) {
                return;
            }
            // finish is false when a timeout or cancel won the race. The message goes back
            // unchanged, and the loop moves on to the next listener.
            if (!ql.finish()) {
                giveBack(ql.txid, msg.getMessageHandle());
                continue;
            }
            try {
                ql.listener.onMessage(msg);
            } catch (Exception e) {
                log.warning("Exception in message listener", e);
                // A listener that throws has already finished, so it loses the message for good.
                // Its cancel handler, if any, is told.
                giveBack(ql.txid, msg.getMessageHandle());
                if (ql.handler != null) {
                    ql.handler.onListenerCancelled(ql.listener);
                }
            }
        }
    }

    /** A listen request; answered once, by a message, its timeout, a cancel or the queue's stop. */
    private final class QueueListener implements ListenerHandle, Runnable {
        final MessageQueueListener listener;
        final TransactionId txid;
        final MessageSelector selector;
        volatile ScheduledFuture<?> future;
        volatile ListenerCancelledEventHandler handler;
        private boolean done;

        QueueListener(MessageQueueListener listener, TransactionId txid, MessageSelector selector) {
            this.listener = listener;
            this.txid = txid;
            this.selector = selector;
        }

        boolean finish() {
            // done is guarded by the listener's own monitor, so the first caller among message,
            // timeout, cancel and stop wins and the rest get false. lock is taken only after that
            // block has ended.
            synchronized (this) {
                if (done) {
                    return false;
                }
                done = true;
            }
            synchronized (lock) {
                listeners.remove(this);
            }
            if (future != null) {
                // cancel(false) does not interrupt a timeout that has already started; that run
                // then fails finish and stays silent.
                future.cancel(false);
            }
            return true;
        }

        // the timeout
        public void run() {
            if (finish()) {
                listener.onTimeout();
            }
        }

        public boolean cancel() {
            if (!finish()) {
                return false;
            }
            listener.onException(new ListenerCancelledException("listener cancelled"));
            if (handler != null) {
                handler.onListenerCancelled(listener);
            }
            return true;
        }

        public void setEventHandler(ListenerCancelledEventHandler handler) {
            this.handler = handler;
        }
    }

    /**
     * Returns whether a message can be read; a negative timeout waits for ever. Throws
     * QueueStoppedException once the queue stops.
     */
    public boolean waitReadable(long timeout) throws Exception {
        // The deadline is fixed once, so a spurious wake-up does not extend the wait. With a
        // negative timeout the deadline lies in the past, but the timeout check keeps waiting, and
        // wait(0) blocks until notified.
        long end = System.currentTimeMillis() + timeout;
        synchronized (lock) {
            while (true) {
                // Checked on every wake-up, so stop's notifyAll ends the wait with
                // QueueStoppedException.
                checkRunning();
                for (MessageHandle handle : messages) {
                    if (!handle.isLocked()) {
                        return true;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (timeout >= 0 && left <= 0) {
                    return false;
                }
                lock.wait(timeout < 0 ? 0 : left);
            }
        }
    }

    /** Returns whether the queue is below its depth and volume; a negative timeout waits for ever. */
    public boolean waitWriteable(long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        synchronized (lock) {
            while (true) {
                checkRunning();
                // A depth or volume of 0 or less means no limit. Locked handles still count, so
                // depth 100 with 100 messages is not writeable even if some are being read.
                if ((depth <= 0 || messages.size() < depth) && (volume <= 0 || usedVolume.get() < volume)) {
                    return true;
                }
                long left = end - System.currentTimeMillis();
                if (timeout >= 0 && left <= 0) {
                    return false;
                }
                lock.wait(timeout < 0 ? 0 : left);
            }
        }
    }

    public void notifyAllWaitable() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void initSelfActivation() {
        synchronized (lock) {
            // deliverMessages wakes lock waiters only while this count is positive, so each
            // initSelfActivation needs a matching releaseSelfActivation.
            selfActivations++;
        }
    }

    public void releaseSelfActivation() {
        synchronized (lock) {
            selfActivations--;
        }
    }

    public void addInterested(Interested interested) {
        interesteds.add(interested);
    }

    public void removeInterested(Interested interested) {
        interesteds.remove(interested);
    }

    Collection<Interested> getInteresteds() {
        return interesteds;
    }

    public void addConsumer(MQConsumer consumer) {
        consumers.add(consumer);
    }

    public void removeConsumer(MQConsumer consumer) {
        consumers.remove(consumer);
    }

    public int getConsumerCount() {
        return consumers.size();
    }

    // ======================================================================
    // Browsing and statistics
    // ======================================================================

    /** A snapshot of the handles in delivery order. */
    public Iterator<MessageHandle> getMessages() {
        synchronized (lock) {
            // The copy is taken under lock, so a caller can walk it while the queue changes.
            return new ArrayList<MessageHandle>(messages).iterator();
        }
    }

    /** The message, if it is still in the queue and the selector takes it; otherwise null. */
    public WireMessage fetchMessage(MessageHandle handle, MessageSelector selector) throws MessageQueueException {
        if (!messages.contains(handle)) {
            return null;
        }
        WireMessage msg = cache.get(handle);
        return msg == null || (selector != null && !selector.isSelected(msg)) ? null : msg;
    }

    public WireMessage browse(MessageHandle handle) throws Exception {
        return cache.get(handle);
    }

    public long getMessageCount() {
        // Locked handles are counted too; getReadableMessageCount leaves them out.
        return messages.size();
    }

    public long getReadableMessageCount() {
        long n = 0;
        synchronized (lock) {
            for (MessageHandle handle : messages) {
                if (!handle.isLocked()) {
                    n++;
                }
            }
        }
        return n;
    }

    public long getUsedVolume() {
        return usedVolume.get();
    }

    public MessageStats getMessageStats() {
        return stats;
    }

    public int getRecordsCount() {
        RecordRepository r = records;
        return r != null ? r.getRecordSize() : 0;
    }

    // ======================================================================
    // Settings
    // ======================================================================

    public String getQueueName() {
        return name;
    }

    public String getDestinationName() {
        return name;
    }

    public String getLocalRouterName() {
        return server.getRouterName();
    }

    public Logger getLog() {
        return log;
    }

    public DispatchList getDispatchList() {
        return dispatchList;
    }

    public void setDispatchList(DispatchList dispatchList) {
        this.dispatchList = dispatchList;
    }

    /** Null when no callback is set; the dead-letter code then takes the server's default. */
    public LocalQueue getDeadLetterQueue() {
        return deadLetterQueueCallback != null ? deadLetterQueueCallback.getDeadLetterQueue() : null;
    }

    public void setDeadLetterQueueCallback(DeadLetterQueueCallback callback) {
        this.deadLetterQueueCallback = callback;
    }

    public void setDeadLetterStrategy(DeadLetterStrategy strategy) {
        this.deadLetterStrategy = strategy;
    }

    /** Takes effect on the next start. */
    public void setRecordUse(boolean recordUse) {
        this.recordUse = recordUse;
    }

    public void setRecordRepositoryPolicy(RecordRepositoryPolicy policy) {
        this.recordPolicy = policy;
    }

    /**
     * Sends queue events to the policy's destination; an unknown or empty name turns them off.
     */
    public void setEventPolicy(String policyName) {
        QueueEventPolicyConfig cfg = StringUtils.isEmpty(policyName) ? null
            : EventPolicyManager.getInstance().getQueueEventPolicyConfig(policyName);
        if (cfg == null) {
            eventMonitor = NonQueueEventMonitor.instance;
            return;
        }
        DefQueueEventMonitor monitor = new DefQueueEventMonitor(server, this, cfg.getEventDestination());
        // Depth and volume monitors are set up only when the queue has a limit to measure against.
        if (depth > 0) {
            monitor.initDepthMonitor(getMessageCount(), depth, cfg.getDepthLow(), cfg.getDepthHight());
        }
        if (volume > 0) {
            monitor.initVolumeMonitor(getUsedVolume(), volume, cfg.getVolumeLow(), cfg.getVolumeHight());
        }
        // The check time is in seconds. Multiplying by 1000L keeps the product in long, so
        // 3,000,000 s does not overflow an int.
        monitor.initTimerMonitor(cfg.getCheckTime() * 1000L, cfg.isCheckEmpty());
        eventMonitor = monitor;
    }

    /** In seconds; taken at start. */
    public void setExpiryCheckInterval(int interval) {
        this.expiryCheckInterval = interval;
    }

    public int getExpiryCheckInterval() {
        return expiryCheckInterval;
    }

    /** In kilobytes. */
    public void setCacheSize(int size) {
        cache.setMaxSize(size);
    }

    public void setTimeToLive(long timeToLive) {
        this.timeToLive = timeToLive;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    /** Taken at start, when the index is built. */
    public void setDynamicPriority(boolean dynamicPriority) {
        this.dynamicPriority = dynamicPriority;
    }

    public Boolean getDynamicPriority() {
        return dynamicPriority;
    }

    public void setDynamicPriorityWeight(int weight) {
        this.dynamicPriorityWeight = weight;
    }

    public int getDynamicPriorityWeight() {
        return dynamicPriorityWeight;
    }

    @Override
    public String toString() {
        return "LocalQueue[" + name + "]";
    }

    // ======================================================================
    // Recovery
    // ======================================================================

    /**
     * Settles the cohort log against the handles found in the store: undone gets come back,
     * unfinished puts go, and prepared work waits in a transaction for its Xid.
     */
    private final class Restorer implements CohortLogger.RestoreCallback {
        private final List<MessageHandle> recovered;

        Restorer(List<MessageHandle> recovered) {
            this.recovered = recovered;
        }

        public void add(MessageHandle handle, WireMessage msg) throws MessageQueueException {
            // A put the log still holds is written back if the store lacks it, and listed only
            // once even if the log names it again.
            if (store.get(handle) == null) {
                persist(handle, msg);
            }
            if (!recovered.contains(handle)) {
                recovered.add(handle);
            }
        }

        public void preparedAdd(Xid xid, MessageHandle handle) throws MessageQueueException {
            // A prepared put stays out of the index until its Xid is committed or rolled back. Its
            // stored content joins a restored transaction, and missing content is skipped.
            recovered.remove(handle);
            WireMessage msg = store.get(handle);
            if (msg != null) {
                msg.setMessageHandle(handle);
                restoredLog(xid).addPendingInsertion(msg);
                stats.addPendingMessageCount();
            }
        }

        public WireMessage remove(MessageHandle handle) throws MessageQueueException {
            // An unfinished put leaves the list and the store, and its content goes back to the
            // log.
            recovered.remove(handle);
            WireMessage msg = store.get(handle);
            store.remove(handle);
            return msg;
        }

        public void preparedRemove(Xid xid, MessageHandle handle, WireMessage msg) throws MessageQueueException {
            int i = recovered.indexOf(handle);
            // A prepared get reuses the stored handle when there is one; otherwise the undo
            // record's content is written back. The handle is locked so take skips it, while start
            // still counts it in the index and volume.
            MessageHandle h = i >= 0 ? recovered.get(i) : handle;
            if (i < 0) {
                persist(h, msg);
                recovered.add(h);
            }
            h.setLocked(true);
            restoredLog(xid).addPendingDelivery(h);
            stats.addPendingMessageCount();
        }

        // a copy: the log walks it while the calls above change the list
        public Collection<MessageHandle> getMessages() {
            return new ArrayList<MessageHandle>(recovered);
        }

        private TxLogger restoredLog(Xid xid) {
            // One restored transaction per Xid. It is entered in xids and prepared, so commit
            // forgets the log without writing puts again, and rollback removes their content.
            TransactionId txid = restored.get(xid);
            if (txid == null) {
                txid = LocalTransactionId.create();
                restored.put(xid, txid);
                xids.put(txid, xid);
                prepared.add(txid);
            }
            return controller.getActiveTransactionLogger(path, txid);
        }
    }
}
