/*
 * Makes each add, peek and remove of BlockQueue hold one Lock, which can be passed in so that
 * several queues share it.
 */
package com.fensalor.mq.remote.util.databuffer;

import com.fensalor.mq.remote.util.AbstractLock;

import java.util.concurrent.locks.Lock;

public class SyncBlockQueue extends BlockQueue{
	protected final Lock sync;
	
	/**
	 * Each overridden call locks on its own, so a peek followed by a remove is two separate
	 * critical sections; methods not overridden here run without this lock.
	 */
	public SyncBlockQueue(Lock sync){
		this.sync = sync;
	}
	
	public SyncBlockQueue(){
		this(AbstractLock.createSimpleLock());
	}
	
	@Override
	public void addFirst(Block b) {
		sync.lock();
		try{
			super.addFirst(b);
		}finally{
			sync.unlock();
		}
	}
	@Override
	public void addLast(Block b) {
		sync.lock();
		try{
			super.addLast(b);
		}finally{
			sync.unlock();
		}
	}
	
	@Override
	public Block getFirst(){
		sync.lock();
		try{
			return super.getFirst();
		}finally{
			sync.unlock();
		}
	}
	
	@Override
	public Block getLast(){
		sync.lock();
		try{
			return super.getLast();
		}finally{
			sync.unlock();
		}
	}
	
	@Override
	public Block removeFirst() {
		sync.lock();
		try{
			return super.removeFirst();
		}finally{
			sync.unlock();
		}
	}
	
	@Override
	public Block removeLast(){
		sync.lock();
		try{
			return super.removeLast();
		}finally{
			sync.unlock();
		}
	}

	
}
