/*
 * Acts as the XA participant for a Berkeley DB JE environment, mapping each Xid to an XState that
 * pairs a JE Transaction with a status code. start() begins or reattaches a transaction and
 * publishes it to the calling thread through curTxn, where DBMessageStoreXAOn picks it up via
 * getTransaction(); end() detaches it. prepare(), commit() and rollback() then move the branch
 * through PREPARED to a final JE commit or abort. Both commit and rollback drop the Xid from the
 * map whether or not the JE call fails.
 */
package com.fensalor.mq.store.db;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.Transaction;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * 事务参与者
 */
public class DBXAResource implements XAResource {
	private Environment	dbenv;

	/**
	 * Status codes kept in XState.status; each XA call checks the current code and throws
	 * XAER_PROTO when the branch is not in an allowed state.
	 */
	static final int STARTED 		= 0x01;
	static final int SUSPENDED 	= 0x02;
	static final int ENDSUCCESS   = 0x03;
	static final int ENDFAILED   	= 0x04;
	static final int PREPARED     = 0x05;

	static class XState {
		int status;
		Transaction txn;
		XState(Transaction txn, int status) { this.txn = txn; this.status = status; }
	}

	/**
	 * Static, so a branch started through one instance can be ended, prepared or committed through
	 * another.
	 */
	private static ConcurrentMap<Xid,XState> associations = new ConcurrentHashMap<Xid,XState>();

	/**
	 * Holds the JE transaction of the branch currently started on this thread; end() resets it to
	 * null.
	 */
	private static ThreadLocal<Transaction> curTxn = new ThreadLocal<Transaction>();

	public DBXAResource(Environment env) {
		dbenv = env;
	}
	
	public void start(Xid xid, int flags) throws XAException {
		XState st = associations.get(xid);

		// TMNOFLAGS needs an unknown Xid, TMJOIN an existing branch that is started or ended
		// successfully, TMRESUME a suspended one; any other flag value is rejected with
		// XAER_INVAL.
		if(flags == TMNOFLAGS) {
			if(st != null) {
				throw new XAException(XAException.XAER_DUPID);
			}
		}
		else if(flags == TMJOIN) {
			if(st == null) {
				throw new XAException(XAException.XAER_INVAL);
			}
			else if(st.status != STARTED && st.status != ENDSUCCESS) {
				throw new XAException(XAException.XAER_PROTO);
			}
		}
		else if(flags == TMRESUME) {
			if(st == null) {
				throw new XAException(XAException.XAER_INVAL);
			}
			else if(st.status != SUSPENDED) {
				throw new XAException(XAException.XAER_PROTO);
			}
		}
		else {
			throw new XAException(XAException.XAER_INVAL);
		}

		if(st == null) {
			try {
				// Only a new Xid gets a JE transaction; a join or resume reuses the stored one and
				// just sets the status back to STARTED.
				Transaction txn = dbenv.beginTransaction(null, null);
				st = new XState(txn, STARTED);
				associations.put(xid, st);
			}
			catch(DatabaseException ex) {
				// JE failures are reported as XAER_RMERR with the original exception attached as
				// the cause.
				XAException e = new XAException(XAException.XAER_RMERR);
				e.initCause(ex);
				throw e;
			}
		}
		else {
			st.status = STARTED;
		}

		curTxn.set(st.txn);
	}

	public void end(Xid xid, int flags) throws XAException {
		XState st = associations.get(xid);
		if(st == null) {
			throw new XAException(XAException.XAER_INVAL);
		}
		else if(st.status != STARTED && st.status != ENDSUCCESS) {
			throw new XAException(XAException.XAER_PROTO);
		}

		if(flags == TMSUCCESS) {
			st.status = ENDSUCCESS;
		}
		else if(flags == TMFAIL) {
			st.status = ENDFAILED;
		}
		else if(flags == TMSUSPEND) {
			st.status = SUSPENDED;
		}
		else {
			throw new XAException(XAException.XAER_INVAL);
		}

		curTxn.set(null);
	}

	public Transaction getTransaction() {
		return curTxn.get();
	}

	public int prepare(Xid xid) throws XAException {
		XState st = associations.get(xid);
		if(st == null) {
			throw new XAException(XAException.XAER_INVAL);
		}
		else if(st.status != ENDSUCCESS && st.status != ENDFAILED) {
			throw new XAException(XAException.XAER_PROTO);
		}
		
		st.status = PREPARED;
		// 0 equals XAResource.XA_OK, so every prepare tells the manager the branch must still be
		// committed.
		return 0;
	}

	public void commit(Xid xid, boolean onePhase) throws XAException {
		XState st = associations.get(xid);
		if(st == null) {
			throw new XAException(XAException.XAER_INVAL);
		}

		// One-phase commit skips prepare and so accepts an ended branch; two-phase commit requires
		// PREPARED.
		if(onePhase) {
			if(st.status != ENDSUCCESS && st.status != ENDFAILED) {
				throw new XAException(XAException.XAER_PROTO);
			}
		}
		else if(st.status != PREPARED){
			throw new XAException(XAException.XAER_PROTO);
		}

		try {
			st.txn.commit();
		}
		catch(DatabaseException ex) {
			XAException e = new XAException(XAException.XAER_RMERR);
			e.initCause(ex);
			throw e;
		}
		finally {
		  associations.remove(xid);
		}
	}

	public void rollback(Xid xid) throws XAException {
		XState st = associations.get(xid);
		if(st == null) {
			throw new XAException(XAException.XAER_INVAL);
		}
		else if(st.status != PREPARED && st.status != ENDSUCCESS && st.status != ENDFAILED) {
			throw new XAException(XAException.XAER_PROTO);
		}

		try {
			st.txn.abort();
		}
		catch(DatabaseException ex) {
			XAException e = new XAException(XAException.XAER_RMERR);
			e.initCause(ex);
			throw e;
		}
		finally {
		  associations.remove(xid);
		}
	}

	/**
	 * 清除xid
	 */
	public void forget(Xid xid) throws XAException {
		associations.remove(xid);
	}

	public Xid[] recover(int flag) throws XAException {
		// No branches are reported for recovery, since the map lives only in memory.
		return new Xid[0];
	}

	public int getTransactionTimeout() throws XAException {
		return 0;
	}

	public boolean setTransactionTimeout(int seconds) throws XAException {
		// Timeouts are not supported: the getter reports 0 and the setter declines by returning
		// false.
		return false;
	}

	public boolean isSameRM(XAResource res) throws XAException {
		if(res == this) {
			return true;
		}
		else if(res instanceof DBXAResource) {
			DBXAResource x = (DBXAResource) res;
			// Two resources count as the same manager when they share an Environment instance or
			// an environment home directory.
			if(dbenv == x.dbenv) {
				return true;
			}

			try {
				return dbenv.getHome().equals(x.dbenv.getHome());
			}
			catch(DatabaseException ex) {
				XAException e = new XAException(XAException.XAER_RMERR);
				e.initCause(ex);
				throw e;
			}
		}

		return false;
	}
}
