/*
 * Holds an exclusive database lock by running a configured SQL statement on a connection with
 * auto-commit off and never committing, so whatever that statement locks stays held while the
 * transaction is open. openLock enables attempts. tryLock loops, retrying every
 * lockAcquireInterval ms, until the statement succeeds or attempts are disabled. breakLock
 * disables attempts, cancels a running statement and closes the connection. conn, stmt,
 * suspendTime and state are shared between the tryLock thread and other callers under syncObj.
 * tryLock must follow openLock, or it returns false at once.
 */
package com.fensalor.mq.bootstrap.fensalor;

import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.mq.util.SqlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

public class JdbcLocker implements Locker {

	/** 数据源 */
	private final DataSource dataSrc;

	/** 锁对应的sql  */
	private final String lockSql;

	/** 锁获取失败重试间隔(ms)  */
	private final int lockAcquireInterval;

	/** 标记为是否可以上锁 */
	private final AtomicBoolean toLock = new AtomicBoolean(false);

	private static final Logger log = Logger.getLogger(JdbcLocker.class.getName());

	/** 锁对应的连接  */
	private volatile Connection conn;

	/** 锁对应的sql语句 */
	private volatile PreparedStatement stmt;

	/** 同步锁 */
	private final Object syncObj = new Object();

	/** 上锁前挂起的时间 */
	private volatile int suspendTime;

	/** 锁状态 */
	private volatile State state;

	/** 是否加锁中 */
	private final AtomicBoolean locking = new AtomicBoolean(false);

	JdbcLocker(final DataSource dataSrc, final String lockSql, final int lockAcquireInterval){
		this.dataSrc = dataSrc;
		this.lockSql = lockSql;
		this.lockAcquireInterval = lockAcquireInterval;
	}

	/**
	 * 挂起一定时间，再上锁
	 * @param time 等待的时间，小于0为永久
	 */
	@Override
	public void suspend(int time){
		// A negative time maps to Integer.MAX_VALUE ms, used as "forever". Zero means no wait; it
		// must not reach wait(0), which would never time out, hence the check below.
		suspendTime = time < 0 ? Integer.MAX_VALUE : time;
	}

	@Override
	public boolean tryLock() {
		// The flag is cleared only inside breakLock, so a second tryLock without an intervening
		// breakLock throws.
		if(!locking.compareAndSet(false, true)){
			throw new IllegalStateException("Aleady locking.");
		}
		while(toLock.get()){
			try{
				synchronized (syncObj) {
					if(!toLock.get()) return false;
					// 当大于0时，表示需要挂起
					int suspendTime = this.suspendTime;
					// Reset on read so a suspension delays only the next attempt.
					this.suspendTime = 0;
					
					if(suspendTime != 0){ // 表示需要挂起
						log.info("The exclusive jdbc lock is suspending.");
						state = State.Suspend;
						try {
							// breakLock's notifyAll ends this wait early; the toLock check after
							// it then returns false.
							syncObj.wait(suspendTime); // 挂起等待跳出同步块
						} catch (InterruptedException ignore) {
						}
						if(!toLock.get()) return false;
					}
					
					log.info("Attempting to acquire the exclusive jdbc lock[" + lockSql + "]");
					state = State.Acquiring;
					conn = dataSrc.getConnection();
					conn.setAutoCommit(false);
					stmt = conn.prepareStatement(lockSql);
				}
				// Runs outside syncObj so a blocking lock statement does not hold syncObj, leaving
				// breakLock free to cancel it.
				stmt.execute();
				state = State.Acquired;
				log.info("Sucess to acquire the exclusive jdbc lock.");
				return true;
			}catch (Exception e) {
				state = State.Free;
				synchronized (syncObj) {
					SqlUtils.rollback(conn); // 回滚
					SqlUtils.close(conn);	// 关闭连接
					conn = null;	// 立即赋空提示jdbc锁已经释放
				}
				log.warning("Failed to acquire jdbc lock. cause["+e.getMessage()+"]. Sleeping for "+lockAcquireInterval+" milli(s) before trying again...");
				if(log.isLoggable(Level2.DEBUG)){
					log.error("Failed to acquire jdbc lock", e);
				}
				// Sleeps only while attempts are still enabled, so a breakLock during failure
				// handling ends the loop without delay.
				if(toLock.get()){
					try {
						Thread.sleep(lockAcquireInterval);
					} catch (Exception ie) {
						log.debug("Jdbc lock retry sleep interrupted.", ie);
					}
				}
			}finally{
				synchronized (syncObj) {
					// Runs on success too; only the statement is closed, while the connection
					// stays open and uncommitted to keep the lock.
					SqlUtils.close(stmt); // 上锁成功关闭锁。不能提交，会释放锁
					stmt = null;
				}
			}
		}
		return false;
	}

	@Override
	public void breakLock(){
		synchronized (syncObj) {
			if(toLock.compareAndSet(true, false)){
				try {
					SqlUtils.tryCancelStatemt(stmt);
				} catch (Exception e) {
					log.warning("Error occured when cancel statemt.",e);
				}
				SqlUtils.close(stmt);
				SqlUtils.close(conn);
				// Usually only the connection is set to null. So here we also set statemt
				// Let both don't assign any meaning
				conn = null;
				stmt = null;
				log.info("Release the exclusive jdbc lock.");
				state = State.Free;
				locking.set(false);
				syncObj.notifyAll(); // 跳出可能的挂起等待
			}
		}
	}

	@Override
	public void openLock(){
		synchronized (syncObj) {
			// Here only a disabled-to-enabled change wakes a suspended tryLock.
			if(toLock.compareAndSet(false, true)){
				syncObj.notifyAll(); // 跳出可能的挂起等待
				state = State.Free;
			}
		}
	}
	
	@Override
	public State lockState() {
		return state;
	}

}
