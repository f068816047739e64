/*
 * Stores messages in a Berkeley DB JE database and wraps each write, read and delete in a
 * transaction. Each one is obtained by begin(), finished by commit() or rollback(), and then
 * closed by end(). When the server has a TransactionManager, begin() enlists a DBXAResource in the
 * current global transaction and reuses its JE Transaction, so commit() leaves the outcome to the
 * manager. Without a manager, begin() opens a local JE transaction that commit() syncs and
 * rollback() aborts. Every public operation calls checkState() first.
 */
package com.fensalor.mq.store.db;

import com.fensalor.logging.Logger;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.store.MessageStoreException;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.server.Config;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * XA on 模式
 */
public class DBMessageStoreXAOn extends BaseDBMessageStore {

	/**
	 * Null when no TransactionManager is configured; every transaction helper tests it to choose
	 * between local JE transactions and XA enlistment.
	 */
	private DBXAResource xares;
	private TransactionManager tm = Config.getTransactionManager();

	DBMessageStoreXAOn(Logger log, BerkeleyStoreProvider pm, String name) {
		super(log, pm, name, true, false, false);
		if (tm != null) {
			xares = new DBXAResource(pm.getEnvironment());
		}
	}

	public boolean isTransactional() {
		return true;
	}

	/**
	 * 启动事务
	 */
	private Transaction begin() throws MessageStoreException {
		try {
			// With no XA resource, each operation gets its own local JE transaction.
			if (xares == null) {
				return provider.getEnvironment().beginTransaction(null, null);
			}
			else if (tm.getStatus() == Status.STATUS_NO_TRANSACTION) {
				// Under a manager but outside any global transaction, null is returned and the JE
				// calls receive a null Transaction instead of joining one.
				return null;
			}

			// Enlisting makes the manager call DBXAResource.start on this thread, which stores the
			// JE transaction that getTransaction() then reads back, so enlistment must come first.
			tm.getTransaction().enlistResource(xares);
			return xares.getTransaction();
		}
		catch(Exception ex) {
			throw new MessageStoreException(ex);
		}
	}

	/**
	 * 结束事务
	 */
	private void end() throws MessageStoreException {
		try {
			// Delisting with TMSUCCESS ends this resource's association so the manager can later
			// prepare and commit it; it runs in each operation's finally block, on success and on
			// failure alike.
			if (xares != null && tm.getStatus() != Status.STATUS_NO_TRANSACTION) {
				tm.getTransaction().delistResource(xares, XAResource.TMSUCCESS);
			}
		}
		catch(Exception ex) {
			throw new MessageStoreException(ex);
		}
	}

	/**
	 * 提交事务
	 */
	private void commit(Transaction txn) throws MessageStoreException {
		try {
			// In XA mode nothing is committed here; the manager commits through
			// DBXAResource.commit. commitSync flushes the log before returning.
			if (xares == null) {
				txn.commitSync();
			}
		}
		catch(Exception ex) {
			throw new MessageStoreException(ex);
		}
	}

	/**
	 * 回滚事务
	 */
	private void rollback(Transaction txn) throws MessageStoreException {
		try {
			if (xares == null) {
				txn.abort();
			}
			else if (tm.getStatus() != Status.STATUS_NO_TRANSACTION) {
				// In XA mode the global transaction is only marked rollback-only; the abort itself
				// happens when the manager calls DBXAResource.rollback.
				tm.getTransaction().setRollbackOnly();
			}
		}
		catch(Exception ex) {
			throw new MessageStoreException(ex);
		}
	}

	/**
	 * 添加消息
	 */
	public boolean add(MessageHandle handle, WireMessage msg) throws MessageStoreException {

		checkState();
		DatabaseEntry key = new DatabaseEntry();
		DatabaseEntry data = new DatabaseEntry();
		// The key and data are built before any transaction is opened, so a failure here needs no
		// rollback.
		entryBind(handle, msg, key, data);

		Transaction txn = begin();
		try {
			db.put(txn, key, data);
			commit(txn);
			// data.getSize() is the stored byte count, so usedVolume grows by the serialized
			// message length.
			usedVolume.addAndGet(data.getSize());
			return true;
		}
		catch(DatabaseException e) {
			rollback(txn);
			throw new MessageStoreException(e);
		}
		finally {
			end();
		}
	}

	/**
	 * 添加消息(带事务)
	 */
	public void addAll(Collection<WireMessage> msgs) throws MessageStoreException {
		checkState();

		long memory = 0;
		Transaction txn = begin();

		try {
			// One buffer is reused for all messages; reset() after each put keeps every entry to
			// its own bytes, e.g. messages of 120 and 80 bytes give entries of 120 and 80, not
			// 200.
			DataByteArrayOutputStream baos = new DataByteArrayOutputStream();
			for (WireMessage msg : msgs) {
				msg.writeContent(baos);
				MessageHandle handle = msg.getMessageHandle();
				handle.setMessageSize(baos.size());
				// memory sums the batch and is added to usedVolume only after commit() returns, so
				// a batch that fails midway leaves the count unchanged.
				memory += baos.size();
				DatabaseEntry key = new DatabaseEntry(handle.toByteArray());
				DatabaseEntry data = new DatabaseEntry(baos.toByteArray());
				db.put(txn, key, data);
				baos.reset();
			}
			commit(txn);
			usedVolume.addAndGet(memory);
		}
		catch(IOException ex) {
			rollback(txn);
			throw new MessageStoreException("", ex);
		}
		catch(DatabaseException e) {
			rollback(txn);
			throw new MessageStoreException(e);
		}
		finally {
			end();
		}
	}

	/**
	 * 根据消息句柄得到某一条消息
	 */
	public WireMessage get(MessageHandle handle) throws MessageStoreException {
		checkState();
		byte[] dbData = null;
		DatabaseEntry key = new DatabaseEntry(handle.toByteArray());
		DatabaseEntry data = new DatabaseEntry();
		Transaction transacktion = begin();
		try {
			// A missing key leaves dbData null, which is handed to read() after the transaction
			// has been ended.
			if (db.get(transacktion, key, data, LockMode.READ_COMMITTED) == OperationStatus.SUCCESS) {
				dbData = data.getData();
			}
			commit(transacktion);
		}
		catch(DatabaseException e) {
			rollback(transacktion);
			throw new MessageStoreException(e);
		}
		finally {
			end();
		}
		return read(dbData);
	}

	@Override
	public long getAll(Collection<MessageHandle> handles) throws MessageStoreException {
		return getAllKeys(handles);
	}

	/**
	 * 得到各条消息---有事务
	 */
	public Collection<WireMessage> get(int limit) throws MessageStoreException {
		checkState();

		// 符合条件的消息
		Collection<WireMessage> ret = new ArrayList<WireMessage>();
		Cursor cursor = null;
		// 删除的消息句柄
		List<DatabaseEntry> deleteKeys = new ArrayList<DatabaseEntry>();
		try {
			// The scan cursor uses no transaction and is closed before any delete begins, so
			// non-persistable entries are removed in a separate transaction.
			cursor = db.openCursor(null, null);
			DatabaseEntry key = new DatabaseEntry();
			DatabaseEntry data = new DatabaseEntry();
			int n = 0;
			// Only persistable messages count towards limit; non-persistable entries met on the
			// way are collected for deletion instead of being returned.
			while ((cursor.getNext(key, data, LockMode.DEFAULT) == OperationStatus.SUCCESS) && (n < limit)) {
				MessageHandle handle = new MessageHandle(key.getData());
				if (handle.isPersistable()) {
					ret.add(new WireMessage().readContent(new DataByteArrayInputStream(data.getData())));
					n++;
				}
				else {
					// the cursor reuses the key entry, so keep a copy
					deleteKeys.add(new DatabaseEntry(key.getData()));
				}
			}
		}
		catch(Exception e) {
			throw new MessageStoreException(e);
		}
		finally {
			if (cursor != null) {
				try {
					// A failure while closing is ignored so it cannot replace the scan's result or
					// its original exception.
					cursor.close();
				}
				catch(Exception e) {}
			}
		}

		Transaction transacktion = begin();
		try {
			// 把非持久化的消息删除
			for (DatabaseEntry key : deleteKeys) {
				db.delete(transacktion, key);
			}
			commit(transacktion);
		}
		catch(Exception e) {
			rollback(transacktion);
			throw new MessageStoreException(e);
		}
		finally {
			end();
		}
		return ret;
	}

	private long getAllKeys(Collection<MessageHandle> handles) throws MessageStoreException {
		checkState();
		// 收集需要删除的
		List<DatabaseEntry> deleteKeys = new ArrayList<DatabaseEntry>();
		// The two-argument overload collects the handles and fills deleteKeys; its return value is
		// passed back unchanged.
		long max = getAllKeys(handles, deleteKeys);
		// 清除db
		Transaction txn = begin();
		try {
			for (DatabaseEntry dele : deleteKeys) {
				db.delete(txn, dele);
			}
			commit(txn);
		}
		catch(Exception e) {
			usedVolume.set(0);
			rollback(txn);
			throw new MessageStoreException(e);
		}
		finally {
			end();
		}
		return max;
	}

	/**
	 * 删除某条消息
	 */
	public boolean remove(MessageHandle handle) throws MessageStoreException {
		checkState();
		Transaction txn = begin();
		try {
			DatabaseEntry key = new DatabaseEntry(handle.toByteArray());
			// usedVolume drops by the handle's recorded size only when a record was actually
			// deleted; a missing key still returns true.
			OperationStatus status = db.delete(txn, key);
			commit(txn);
			if (status == OperationStatus.SUCCESS) {
				usedVolume.addAndGet(-handle.getMessageSize());
			}
			return true;
		}
		catch(DatabaseException e) {
			rollback(txn);
			throw new MessageStoreException(e);
		}
		finally {
			end();
		}
	}
}
