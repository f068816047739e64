/*
 * Intrusive doubly linked list of TimeoutHandle objects for one timer slot, guarded by the
 * SyncObject lock. put links at the head and take unlinks from the tail, so handles come out
 * oldest first; remove unlinks from any position.
 */
package com.fensalor.mq.remote.util.timeout;

import com.fensalor.mq.remote.Env;
import com.fensalor.mq.remote.util.SyncObject;

public class TimeoutList extends SyncObject {
	
	public static final boolean DEBUG = false;
	
	TimeoutHandle first = null;
	TimeoutHandle last = null;
	/**
	 * Used only by toString.
	 */
	final int index;
	
	public TimeoutList(Object sync, int index) {
		super(sync);
		this.index = index;
	}
	
	@Override
	public String toString() {
		return "List#" + index;
	}
	
	public void put(TimeoutHandle th) {
		lock();
		try{
			th.prev = null;
			th.next = first;
			if(first != null){
				first.prev = th;
			}else{
				last = th;
			}
			th.list = this;
			first = th;
		}finally{
			unlock();
		}
		// With DEBUG on, check walks the list in both directions and asserts that the two counts
		// match.
		if(DEBUG) check();
	}
	
	private void check() {
		lock();
		try{
			int n = 0, m = 0;
			TimeoutHandle th = first;
			while(th != null){
				th = th.next;
				n++;
			}
			th = last;
			while(th != null){
				th = th.prev;
				m++;
			}
			Env.assertThat(n == m);
		}finally{
			unlock();
		}
	}
		
	public TimeoutHandle take() {
		TimeoutHandle th = null;
		lock();
		try{
			if(last != null){
				th = last;
				last = th.prev;
				if(last == null){
					first = null;
				}else{
					last.next = null;
				}
			}
		}finally{
			unlock();
		}
		// free runs after unlock and clears th.list, which manage reads to decide whether th is
		// still linked.
		if(th != null) th.free();
		if(DEBUG) check();
		return th;
	}
	
	//Timeout不等于null
	public void remove(TimeoutHandle th) {
		lock();
		try{
			if(th == first){
				first = th.next;
				if(first == null){
					last = null;
				}else{
					first.prev = null;
				}
			}else if(th == last){
				last = th.prev;
				if(last == null){
					first = null;
				}else{
					last.next = null;
				}
			}else{//中间
				// A middle handle has both neighbours, so th must be linked in this list.
				th.prev.next = th.next;
				th.next.prev = th.prev;
			}
		}finally{
			unlock();
			th.free();
		}
		if(DEBUG) check();
	}
	
}
