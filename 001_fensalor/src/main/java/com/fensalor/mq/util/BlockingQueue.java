package com.fensalor.mq.util;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * a block queue
 * 
 * @param <E> the type of element
 */
public final class BlockingQueue<E> {
	/**
	 * One lock guards the list and both conditions; workable is atomic only so workable() can read
	 * it without the lock.
	 */
	final private ReentrantLock lock = new ReentrantLock();
	final private Condition notFull = lock.newCondition();
	final private Condition notEmpty = lock.newCondition();
	final private AtomicBoolean workable = new AtomicBoolean(true);
	final private LinkedList<E> list = new LinkedList<E>();
	final private int capacity;
	
	public BlockingQueue(int capacity){
		this.capacity = capacity;
	}
	
	public int size(){
		lock.lock();
		try{	
			return list.size();
		}finally{
			lock.unlock();
		}
	}
	
	public int capacity(){
		return capacity;
	}
	
	public boolean isEmpty(){
		lock.lock();
		try{
			return list.isEmpty();
		}finally{
			lock.unlock();
		}
	}
	
	/**
	 * the entrance for producer  to push a element into the queue.
	 * It will be blocked if the queue is full.
	 * 
	 * @param elem the element
	 * @return the size of the queue, 0 if the queue is invalid.
	 * @throws InterruptedException
	 */
	public int enqueue(E elem) throws InterruptedException{
		return enqueue(elem, Long.MAX_VALUE);
	}
	
	/**
	 * the entrance for producer  to push a element into the queue.
	 * It will be blocked if the queue is full.
	 * 
	 * @param elem the element
	 * @param timeout timeout period in millisecond.
	 * @return the size of the queue, 0 if the queue is invalid or timeout.
	 * @throws InterruptedException
	 */
	public int enqueue(E elem, long timeout) throws InterruptedException {
		lock.lockInterruptibly();
		
		// A negative timeout means wait without limit.
		if(timeout < 0){
			timeout = Long.MAX_VALUE;
		}
		
		try{
			for(;;){
				// The loop re-checks after each wakeup because signals can be spurious or stolen
				// by another producer; each wait gets the full timeout again, so the total wait
				// can exceed it.
				if(list.size() >= capacity && workable.get()) {
					if(!notFull.await(timeout, TimeUnit.MILLISECONDS)) 
						return 0; 
				}else{
					break;
				}
			}
			// After terminate the element is dropped and 0 returned, so 0 means either timeout or
			// terminated, never a size.
			if (workable.get()){
				list.add(elem);
				notEmpty.signal();
				return list.size();
			}else{
				return 0;
			}
		}finally {
			lock.unlock();
		}
	} 
	
	/**
	 * the entrance for producer  to push a element into the head of the queue.
	 * It will be blocked if the queue is full.
	 * 
	 * @param elem the element
	 * @return the size of the queue, 0 if the queue is invalid.
	 * @throws InterruptedException
	 */
	public int enqueueFirst(E elem) throws InterruptedException{
		return enqueueFirst(elem, Long.MAX_VALUE);
	}
	
	/**
	 * the entrance for producer  to push a element into the head of the queue.
	 * It will be blocked if the queue is full.
	 * 
	 * @param elem the element
	 * @param timeout timeout period in millisecond.
	 * @return the size of the queue, 0 if the queue is invalid or timeout.
	 * @throws InterruptedException
	 */
	public int enqueueFirst(E elem, long timeout) throws InterruptedException {
		lock.lockInterruptibly();
		
		if(timeout < 0){
			timeout = Long.MAX_VALUE;
		}
		
		try{
			for(;;){
				if(list.size() >= capacity && workable.get()) {
					if(!notFull.await(timeout, TimeUnit.MILLISECONDS)) 
						return 0;
				}else{
					break;
				}
			}
			if (workable.get()){
				list.addFirst(elem);
				notEmpty.signal();
				return list.size();
			}else{
				return 0;
			}
		}finally {
			lock.unlock();
		}
	} 
	
	/**
	 * the entrance for consumer  to take the first element from the queue.
	 * It will be blocked if the queue is empty.
	 * 
	 * @return the element if successfully, null otherwise.
	 * @throws InterruptedException
	 */
	public E dequeue() throws InterruptedException{
		return dequeue(Long.MAX_VALUE);
	}
	
	/**
	 * the entrance for consumer  to take the first element from the queue.
	 * It will be blocked if the queue is empty.
	 * 
	 * @param timeout timeout period in millisecond.
	 * @return the element if successfully, null otherwise.
	 * @throws InterruptedException
	 */
	public E dequeue(long timeout) throws InterruptedException {
		E elem = null;
		lock.lockInterruptibly();
		if(timeout < 0){
			timeout = Long.MAX_VALUE;
		}
		
		try{
			for(;;){
				// Waiting ends when an element arrives or terminate clears workable; a terminated
				// queue returns null even if elements remain.
				if(list.isEmpty() && workable.get()) {
					if(!notEmpty.await(timeout, TimeUnit.MILLISECONDS)) 
						return null;
				}else{
					break;
				}
			}
			if (workable.get()){
				elem = list.removeFirst();
				// One consumer frees one slot, so a single signal wakes at most the one producer
				// that can use it.
				notFull.signal();
			}
		}finally {
			lock.unlock();
		}
		return elem;
	}	

	/**
	 * the entrance for consumer to take the last element from the queue.
	 * It will be blocked if the queue is empty.
	 * 
	 * @return return the last  element of the queue if successfully, null otherwise.
	 * 
	 * @throws InterruptedException
	 */
	public E dequeueLast() throws InterruptedException{
		return dequeueLast(Long.MAX_VALUE);
	}
	
	/**
	 * the entrance for consumer to take the last element from the queue.
	 * It will be blocked if the queue is empty.
	 * 
	 * @param timeout timeout period in millisecond.
	 * @return return the last  element of the queue if successfully, null otherwise.
	 * @throws InterruptedException
	 */
	public E dequeueLast(long timeout) throws InterruptedException {
		E elem = null;
		
		if(timeout < 0){
			timeout = Long.MAX_VALUE;
		}
		lock.lockInterruptibly();
		
		try{
			for(;;){
				if(list.isEmpty() && workable.get()) {
					if(!notEmpty.await(timeout, TimeUnit.MILLISECONDS)) 
						return null;
				}else{
					break;
				}
			}
			if (workable.get()){
				elem = list.removeLast();
				notFull.signal();
			}
		}finally {
			lock.unlock();
		}
		return elem;
	}	

	/**
	 * terminate the queue, unblock the enqueue and dequeue operation.
	 */
	public void terminate() {
		lock.lock();
		try{
			// compareAndSet makes a second terminate a no-op; signalAll wakes every waiter so each
			// sees workable false and returns.
			if (workable.compareAndSet(true, false)) {
				notFull.signalAll();
				notEmpty.signalAll();
			}
		}finally {
			lock.unlock();
		}
	}
	
	/**
	 * recover the queue to initialization status. after recover the workable is true.
	 */
	public void recover(){
		lock.lock();
		try{
			// Waiters are not signalled here; only threads arriving after recover see the queue as
			// working again.
			workable.compareAndSet(false, true);
		}finally {
			lock.unlock();
		}
	}

	/**
	 * clear element and  recover this queue.
	 */
	public void clear(){
		lock.lock();
		try{
			list.clear();
			notFull.signalAll();
			// The lock is reentrant, so recover can take it again while clear holds it.
			recover();
		}finally {
			lock.unlock();
		}
	}
	
	/**
	 * check queue's status. if the queue is fine return true.
	 * 
	 * @return false if queue is terminated, otherwise return true.
	 */
	public boolean workable() {
		return workable.get();
	}
}
