/*
 * Timer wheel of 301 lists, one per 1000 ms step, served by a single daemon thread and shared
 * through getInstance. manage puts a handle range slots ahead of current_index. The thread sleeps
 * until next_timeout_point, drains the current list, fires each handle whose remain_timeout is
 * zero and reschedules the others, then advances one slot.
 */
package com.fensalor.mq.remote.util.timeout;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.Env;
import com.fensalor.mq.remote.util.SyncObject;

public class TimeoutManager extends SyncObject {
	private static final Logger logger = Env.env.getLogger(TimeoutManager.class);
	public static final int LIST_COUNT = 301;
	public static final long TIMEOUT_STEP = 1000;
	public static final long MAX_TIMEOUT = TIMEOUT_STEP * (LIST_COUNT - 1);
	
	
	private final TimeoutList[] lists = new TimeoutList[LIST_COUNT];
	private int current_index = 0;
	private long next_timeout_point ;
	
	private Thread managerThread = new Thread("TimeoutManager"){
		@Override
		public void run() {
			managerService();
		}
	};
	
	public TimeoutManager() {
		
		//初始化数组
		for(int i = 0; i < lists.length; i++){
			lists[i] = new TimeoutList(null, i);
		}
		current_index = 0;
		next_timeout_point = System.currentTimeMillis();
		
		managerThread.setDaemon(true);
		managerThread.start();
		
	}
	
	void managerService() {
		while(true){
			try {
				managerServiceStep();
			}catch(Throwable e) {
				logger.error(e);
				// Any Throwable escaping a step, such as an interrupted sleep, ends the loop and
				// the thread.
				break;
			}
		}
	}
	
	void managerServiceStep() throws InterruptedException {
		
		//等待
		long tm = 0;
		lock();
		try {
			tm = next_timeout_point - System.currentTimeMillis();
		}finally {
			unlock();
		}
		//一直等到
		if(tm > 0){
			// next_timeout_point advances by a fixed step, so after a late step tm is zero or
			// negative and the following slots are drained without sleeping until the thread
			// catches up.
			Thread.sleep(tm);
		}
		
		//执行超时动作
		TimeoutList list = lists[current_index];
		TimeoutHandle th = null;
		while(true){
			th = list.take();
			if(th == null) break;
			//剩余时间大于0，需要继续执行
			if(th.remain_timeout > 0){
				manage(th, th.remain_timeout);//操作外部资源，应当位于lock之外
			}else try{
				th.onTimeout();//操作外部资源，应当位于lock之外
			}catch(Throwable e){
				logger.error(e);
			}
		}
		
		//递增
		lock();
		try {
			current_index++;
			next_timeout_point += TIMEOUT_STEP;
			if(current_index >= lists.length){
				current_index = 0;
			}
		}finally {
			unlock();
		}
		
	}
	
	public void manage(TimeoutHandle th, long timeout) {
		//删除
		TimeoutList oldList = th.list;
		if(oldList != null) {
			oldList.lock();
			try {
				// take and remove clear th.list only after unlocking, so only a still linked th is removed.
				if(th.list == oldList && (th.next != null ? th.next.prev == th : oldList.last == th)) oldList.remove(th);
			} finally {
				oldList.unlock();
			}
		}
		
		//无效timeout不做任何记录
		if(timeout <= 0) return;
		
		//算出大概需要放置在哪个列表
		long range = timeout / TIMEOUT_STEP + 1;
		if(range >= LIST_COUNT){
			range = (LIST_COUNT - 1);
			th.remain_timeout = timeout - range * TIMEOUT_STEP;
		}else{
			th.remain_timeout = 0;
		}
		
		//找到对应的TimeoutList
		TimeoutList list = null;
		long idx = 0;
		lock();
		try {
			idx = range + current_index;
			if(idx >= LIST_COUNT){
				idx -= LIST_COUNT;
			}
			list = lists[(int)idx];
		}finally {
			unlock();
		}
		
		//放置
		list.put(th);
	}
	
	
	private final static TimeoutManager timeoutManager = new TimeoutManager();
	
	public static TimeoutManager getInstance(){
		return timeoutManager;
	}
	
}
