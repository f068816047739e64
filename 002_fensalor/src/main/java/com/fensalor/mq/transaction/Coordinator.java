package com.fensalor.mq.transaction;

import com.fensalor.logging.Logger;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.server.MQServer;
import com.fensalor.server.Config;
import com.fensalor.transaction.jta.TransactionManagerImpl;
import com.fensalor.transaction.ots.XID;
import com.fensalor.util.Assoc;
import com.fensalor.util.Pool;
import com.fensalor.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.resource.spi.XATerminator;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A <code>Coordinator</code> allows resources participating in a distributed
 * transaction to be prepared, committed or rolled back. It provides a recovery
 * mechanism that is used to recover the transactions in case of two phase
 * commit.
 */
public class Coordinator {

    private final static int RECYCLE_THRESHOLD = 100;

    /**
     * Per-Xid state: one MQTransaction per group name, the messages received under the Xid, and,
     * once prepared, the branch and the list of transactions that voted to commit.
     */
    static class TxState extends Assoc.Entry {

	Map<String,MQTransaction> txmap = new HashMap<String,MQTransaction>();

	List<MessageHandle> messages = new ArrayList<MessageHandle>();

	Xid branch;

	List<MQTransaction> prepared;
        private String paraneCoordinator;

	/**
	 * Only states holding fewer than RECYCLE_THRESHOLD groups are cleared and pooled; larger ones
	 * are left to the garbage collector so pooled maps do not stay oversized.
	 */
	void recycle() {
	    if (txmap.size() < RECYCLE_THRESHOLD) {
		txmap.clear();
		messages.clear();
		branch = null;
		prepared = null;
                paraneCoordinator = null;
		txStatePool.put(this);
	    }
	}

	public int size() {
	    return txmap.size();
	}

	public boolean isEmpty() {
	    return txmap.isEmpty();
	}

	public MQTransaction get(String group) {
	    return txmap.get(group);
	}

	/**
	 * Callers must ensure the state is non-empty; on an empty map next() throws
	 * NoSuchElementException.
	 */
	public MQTransaction getOne() {
	    return txmap.values().iterator().next();
	}

	public void put(String group, MQTransaction tx) {
	    txmap.put(group, tx);
	}

	public void remove(String group) {
	    txmap.remove(group);
	}

	public Collection<MQTransaction> transactions() {
	    return txmap.values();
	}
    }

    static Pool<TxState> txStatePool = new Pool<TxState>(RECYCLE_THRESHOLD);

    /**
     * Reuses a pooled state when one is available, so every field must have been reset by
     * recycle().
     */
    private static TxState newTxState() {
	TxState s = txStatePool.get();
	return s != null ? s : new TxState();
    }

    private Assoc<Xid,TxState> transactions = Assoc.make();

    private MQServer server;

    private Logger log;

    private CoordinatorLogger coordinatorlogger;

    /**
     * Creates a transaction coordinator.
     * 
     * @param server
     *            the <code>MQServer</code> object
     */
    public Coordinator(MQServer server, Logger log) {
	this.server = server;
	this.log = log;
	this.coordinatorlogger = server.getTransactionLoggerProvider().createCoordinatorLogger(this);
	try {
	    coordinatorlogger.start();
	} catch (Exception e) {
	    log.error("start coordinator Logger fail", e);
	}
    }

    /**
     * Gets a transaction. Newly created if not exsts.
     * 
     * @param xid
     *            the global transaction ID
     * @param factory
     *            the <code>MQTransactionFactory<code>
     * @return a <code>MQTransaction</code> object
     * @throws MessageQueueException
     */
    public MQTransaction getTransaction(Xid xid,
                                        MQTransactionFactory factory) throws MessageQueueException {
        return getTransaction(xid,factory,null);
    }

    public MQTransaction getTransaction(Xid xid,
	    MQTransactionFactory factory, String parentBr) throws MessageQueueException {
	// Lookup and creation happen under one lock so two callers for the same Xid and group share a
	// single transaction.
	synchronized (transactions) {
	    TxState s;
	    MQTransaction tx;
            String group = factory.getGroupName();
	    s = transactions.get(xid);
	    if (s == null) {
		s = newTxState();
                    // The parent branch is recorded only when the state is first created; later
                    // calls with a different parentBr do not change it.
                    s.paraneCoordinator = parentBr;
		transactions.put(xid, s);
	    }
	    tx = s.get(group);
	    if (tx == null) {
		tx = factory.createTransaction(xid);
		s.put(group, tx);
	    }
	    return tx;
	}
    }

    /**
     * Gets a transaction. Newly created if not exsts.
     * 
     * @param xid
     *            the global transaction ID
     * @param queue
     *            the <code>MessageQueue<code>
     * @return a <code>MQTransaction</code> object
     * @throws MessageQueueException
     */
    public MQTransaction getTransaction(Xid xid, MessageQueue queue, String parentBr)
	    throws MessageQueueException {
	return getTransaction(xid, new QueueTransactionFactory(queue), parentBr);
    }

    public MQTransaction getTransaction(Xid xid, MessageQueue queue)
            throws MessageQueueException {
        return getTransaction(xid, queue,null);
    }

    /**
     * Removes a transaction.
     * 
     * @param xid
     *            the global tranaction ID
     */
    public void removeTransaction(Xid xid) {
	synchronized (transactions) {
	    TxState s = transactions.remove(xid);
	    if (s != null)
		s.recycle();
	}
    }

    /**
     * Removes transaction information for the specified group.
     * 
     * @param group
     *            the group name
     */
    public void removeTransactionInfo(String group) {
	// Iterates while locking transactions, like the other accessors.
	synchronized (transactions) {
	    for (TxState s = transactions.first(); s != null; s = transactions
		    .next(s)) {
		s.remove(group);
	    }
	}
    }

    /**
     * Adds a message to a transaction.
     * 
     * @param xid
     *            the global transaction ID
     * @param msg
     *            the message to be added
     */
    public void addMessage(Xid xid, MessageHandle msg) {
	TxState s = null;
	synchronized (transactions) {
	    s = transactions.get(xid);
	    if (s == null) {
		s = newTxState();
		transactions.put(xid, s);
	    }
	    s.messages.add(msg);
	}
    }

    private boolean supports2PC() {
	return server.getTransactedDelivery();
    }

    /**
     * Prepares a distributed transaction.
     * 
     * @param xid
     *            the global transaction ID
     * @return the result of prepare operation: 0 - OK, 1 - failed and 2 -
     *         read-only
     * @throws XAException,
     *             MessageQueueException
     */
    public int prepare(Xid xid) throws XAException, MessageQueueException {
	TxState s;
	synchronized (transactions) {
	    s = transactions.get(xid);
	    if (s == null) {
		// We might already committed or rollbacked
		return 2;
	    } else if (s.isEmpty()) {
		// A state with no transactions has nothing to prepare, so it is dropped and reported
		// read-only (2).
		removeTransaction(xid);
		return 2;
	    } else if (s.prepared != null) {
		// The transaction has already been prepared
		return 2;
	    }
	}

	// Without transacted delivery, prepare always reports OK (0) and does no work; the commit then
	// runs one-phase.
	if (supports2PC()) {
	    int status = do_prepare(xid, s);
	    // A failed prepare rolls back here, so the caller's later rollback finds no state and does
	    // nothing.
	    if (status == 1) {
		try {
		    do_rollback(xid, s);
		} finally {
		    removeTransaction(xid);
		}
	    } else if (status == 2) {
		removeTransaction(xid);
	    }
	    return status;
	} else {
	    return 0;
	}
    }

    /**
     * Commits a transaction.
     * 
     * @param xid
     *            the global transaction ID
     * @param onePhase
     *            <code>true</code> if one phase commit used
     * @throws XAException
     *             , MessageQueueException
     */
    public void commit(Xid xid, boolean onePhase) throws XAException,
	    MessageQueueException {
	TxState s;
	synchronized (transactions) {
	    // The state is removed before committing, so a second commit for the same Xid returns
	    // silently.
	    s = transactions.remove(xid);
	}
	if (s == null) {
	    // We might already committed or rollbacked
	    return;
	} else if (s.size() == 0) {
	    s.recycle();
	} else if (onePhase || !supports2PC()) {
	    commitOnePhase(xid, s);
	    s.recycle();
	} else {
	    do_commit(xid, s);
	    s.recycle();
	}
    }

    /**
     * With a single transaction, that transaction commits in one phase; with several, a full
     * prepare and commit runs when 2PC is supported, otherwise each transaction commits in turn.
     */
    private void commitOnePhase(Xid xid, TxState s) throws XAException,
	    MessageQueueException {
	if (s.size() == 0) {
	    return;
	} else if (s.size() == 1) {
	    s.getOne().commit(true);
	} else if (supports2PC()) {
	    int status = do_prepare(xid, s);
	    if (status == 2)
		return;
	    else if (status != 0) {
		// anything other than OK (0) or read-only (2) means rollback
		do_rollback(xid, s);
		// After the local rollback, the caller is told the transaction was rolled back rather than
		// committed.
		throw new XAException(XAException.XA_RBROLLBACK);
	    } else {
		do_commit(xid, s);
	    }
	} else {
	    do_local_commit(xid, s, s.transactions(), true);
	}
    }

    /**
     * Rolls back a transaction.
     * 
     * @param xid
     *            the global transaction ID
     * @throws XAException
     */
    public void rollback(Xid xid) throws XAException {
	TxState s = null;
	synchronized (transactions) {
	    s = transactions.remove(xid);
	}
	if (s != null) {
	    do_rollback(xid, s);
	    s.recycle();
	}
    }

    // Returns 0 - OK, 1 - rollback, 2 - read-only
    private int do_prepare(Xid xid, TxState s) {
	TransactionManagerImpl tm = (TransactionManagerImpl) Config
		.getTransactionManager();
	XATerminator terminator = tm.getXATerminator();

	// A fresh branch of the global Xid is registered with the transaction manager so that
	// resources enlisted during prepare are grouped under it and can be prepared through the
	// XATerminator.
	XID branch = (xid == null) ? XID.create() : XID.createBranch(xid);

	try {
	    tm.recreate(branch, 0L);
	} catch (Exception e) {
	    log.error("Recreate transaction failed", e);
	    return 1;
	}

	s.branch = branch;
	s.prepared = Utils.newList();
	// The status starts as read-only and becomes OK on the first vote of 0; any failure sets 1,
	// and 1 is never reset. For example, votes 2,0,1 give 1.
	int status = 2;

	if (s.size() > 1) {
	    coordinatorlogger.prepare(xid, s.transactions(),s.paraneCoordinator);
        }


	for (MQTransaction tx : s.transactions()) {
	    try {
		int rc = tx.prepare();
		if (rc == 0) {
		    s.prepared.add(tx);
		    if (status == 2)
			status = 0;
		} else if (rc == 1) {
		    status = 1;
		}
	    } catch (MessageQueueException e) {
		log.error("Prepare failed", e);
		// A MessageQueueException still adds the transaction to prepared, so it is rolled back
		// with the prepared set; other exceptions do not add it.
		s.prepared.add(tx);
		status = 1;
	    } catch (Exception e) {
		log.error("Prepare failed", e);
		status = 1;
	    }
	}
	try {
	    // The branch must be released before terminator.prepare; failures here are ignored.
	    tm.release(branch);
	} catch (Exception e) {
	}
	if (status == 0) {
            if(s.size() > 1)
                coordinatorlogger.prepared(xid);
	    try {
		int rc = terminator.prepare(branch);
		if (rc == XAResource.XA_OK) {
		    status = 0;
		} else if (rc == XAResource.XA_RDONLY) {
		    // A read-only or failed terminator vote clears branch so commit and rollback skip the
		    // terminator.
		    s.branch = null;
		    status = 0;
		} else {
		    s.branch = null;
		    status = 1;
		}
	    } catch (XAException e) {
		s.branch = null;
		status = 1;
	    }
	}
	return status;
    }

    private void do_commit(Xid xid, TxState s) throws XAException {
	// Calling commit without a prior prepare is a protocol error.
	if (s.prepared == null) {
	    throw new XAException(XAException.XAER_PROTO);
	}

	if (s.branch != null) {
	    try {
		TransactionManagerImpl tm = (TransactionManagerImpl) Config
			.getTransactionManager();
		XATerminator terminator = tm.getXATerminator();
		// The terminator branch commits before the local transactions; if it fails, the local
		// transactions are rolled back instead.
		terminator.commit(s.branch, false);
	    } catch (XAException e) {
		do_local_rollback(s.prepared);
		throw e;
	    }
	}
        if(s.size() > 1)
            coordinatorlogger.commit(xid);
	try {
	    do_local_commit(xid,s, s.prepared, false);
            if(s.size() > 1)
                coordinatorlogger.commited(xid);
	} catch (MessageQueueException e) {
	    // A wrapped XAException is rethrown as is; anything else becomes XAER_RMERR with the
	    // original cause.
	    Throwable cause = e.getCause();
	    if (cause instanceof XAException)
		throw (XAException) cause;
	    XAException xae = new XAException(XAException.XAER_RMERR);
	    xae.initCause(e);
	    throw xae;
	}
    }

    private void do_local_commit(Xid xid,TxState s,
            Collection<MQTransaction> txs, boolean onePhase) throws MessageQueueException {
	MessageQueueException exception = null;
        boolean isSuccess = false;
        int incompletes = 0;
	for (MQTransaction tx : txs) {
	    // Once any commit has succeeded, the remaining transactions still commit after a failure.
	    // Only when the first commits fail are the remaining ones rolled back.
	    if (exception == null || isSuccess) {
                // isSuccess 第一次递交成功了。如果是二阶段递交判断countIndoubt
		try {
		    tx.commit(onePhase);
                    isSuccess = true;
		} catch (MessageQueueException e) {
		    exception = e;
                    incompletes ++;
		}
	    } else {
                // rollback all 
                try {
                    tx.rollback();
                } catch (Exception e) {
                   // ignore
                }
	    }
	}
	if (exception != null) {
            //中途失败了，需要处理indoubt情况
            if(isSuccess && ! onePhase && s.size()>1)
                coordinatorlogger.commitedInComplete(xid,incompletes);
	    throw exception;
        }

    }

    private void do_rollback(Xid xid, TxState s) throws XAException {
	Collection<MQTransaction> txs = null;
	try {
	    // When prepared is set, only the prepared transactions are rolled back; otherwise every
	    // transaction is rolled back.
	    if (s.prepared != null) {
		txs = s.prepared;
		if (s.branch != null) {
		    TransactionManagerImpl tm = (TransactionManagerImpl) Config
			    .getTransactionManager();
		    XATerminator terminator = tm.getXATerminator();
		    terminator.rollback(s.branch);
		}
	    } else {
		txs = s.transactions();
	    }
	} finally {
            // Local rollback and logging run in finally, so they happen even when the terminator
            // rollback throws.
            int rollbackincomplete = do_local_rollback(txs);
            if(s.size() > 1)
               if(rollbackincomplete > 0)
                   coordinatorlogger.rollbackInComplete(xid,rollbackincomplete);
               else
                   coordinatorlogger.rollback(xid);
	}
    }


    private int do_local_rollback(Collection<MQTransaction> txs) {
	int incompletes = 0;
        for (MQTransaction tx : txs) {
	    try {
		tx.rollback();
	    } catch (Exception e) {
		log.debug("Rollback failed", e);
                incompletes ++;
	    }
	}
            return incompletes;
    }

    /**
     * Recovers a transaction.
     * 
     * @param xid
     *            the global transaction ID
     * @throws MessageQueueException
     */
    public void recover(Xid xid) throws MessageQueueException {
	Collection<MQTransaction> txs = null;
	synchronized (transactions) {
	    TxState s = transactions.remove(xid);
	    if (s != null) {
		if (s.size() > 0)
		    txs = new ArrayList<MQTransaction>(s.transactions());
		s.recycle();
	    }
	}
	if (txs != null) {
	    MessageQueueException e = null;
	    for (MQTransaction tx : txs) {
		try {
		    tx.recover();
		} catch (MessageQueueException e1) {
		    e = e1;
		}
	    }
	    // Every transaction is recovered even if some fail; only the last exception is thrown.
	    if (e != null)
		throw e;
	}
    }

    /**
     * Gets all messages yet to be committed or rollbacked for the given
     * transaction ID.
     * 
     * @param xid
     *            the global transaction ID
     * @return a <code>List</code> of <code>MessageHandle</code>
     */
    public List<MessageHandle> getPendingAckMessages(Xid xid) {
	synchronized (transactions) {
	    TxState s = transactions.get(xid);
	    if (s != null)
		return s.messages;
	    return new ArrayList<MessageHandle>();
	}
    }

    /**
     * Gets number of all messages yet to be committed or rollbacked for the
     * given transaction ID.
     * 
     * @param xid
     *            the global transaction ID
     * @return an int
     */
    public int getPendingAckMessageCount(Xid xid) {
	return getPendingAckMessages(xid).size();
    }

    /**
     * Acknowledges one or more messages in a transaction.
     * 
     * @param xid
     *            the global transaction ID
     * @param msg
     *            the unit <code>MessageHandle</code>
     * @param deep
     *            false if the earlier messages should be acknowledged
     *            together with the specified message; true to acknowledge
     *            only the specified message.
     * @throws MessageQueueException
     */
    public void acknowledge(Xid xid, MessageHandle msg, boolean deep)
	    throws MessageQueueException {
	Collection<MessageHandle> msgs = null;
	synchronized (transactions) {
	    TxState s = transactions.get(xid);
	    if (s != null) {
		List<MessageHandle> messages = s.messages;
		int idx = messages.indexOf(msg);
		if (idx >= 0) {
		    // Acknowledging the head message, or using deep mode, removes just that message.
		    // Otherwise every message up to and including it is acknowledged; for example, idx 2
		    // acknowledges three messages.
		    if (deep || idx == 0) {
			msgs = Collections.singleton(messages.get(idx));
			messages.remove(idx);
		    } else {
			msgs = new ArrayList<MessageHandle>();
			msgs.addAll(messages.subList(0, idx + 1));
			List<MessageHandle> tmp = new ArrayList<MessageHandle>();
			tmp.addAll(messages.subList(idx + 1, messages.size()));
			s.messages = tmp;
		    }
		}
	    }
	}

	if (msgs != null) {
	    for (MessageHandle h : msgs) {
		// Acknowledgement runs outside the lock.
		h.acknowledge();
	    }
	}
    }

    public void close() {
	// Xids are collected first because rollback removes entries from the map during iteration.
	Set<Xid> xids = Utils.newSet();
	for (TxState s = transactions.first(); s != null; s = transactions
		.next(s)) {
	    Xid xid = (Xid) s.getKey();
	    xids.add(xid);
	}
	for (Xid xid : xids) {
	    try {
		rollback(xid);
	    } catch (Exception e) {
		log.debug("Rollback failed", e);
	    }
	}
	try {
	    coordinatorlogger.stop();
	} catch (Exception e) {
	    log.debug("stop coordinator Logger failed", e);
	}
    }
}
