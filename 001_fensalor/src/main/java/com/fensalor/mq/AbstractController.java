package com.fensalor.mq;

import com.fensalor.logging.Level2;
import com.fensalor.util.ThreadPool;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * 控制器的管理线程封装在本类内部，不在类的外面。
 * 本控制器可设置线程池来运行管理线程；未设置时，由单独的管理线程提供服务。
 */
public abstract class AbstractController implements Controller {
    private final AtomicBoolean startFlag = new AtomicBoolean();//启动标记
    private AtomicReference<Thread> managementThread = new AtomicReference<Thread>();
    private final Lock lock = new ReentrantLock();
    private final String name ;
    private ThreadPool pool;
    private boolean usePool;
    private final Condition cond = lock.newCondition();
    private long scheduleTime;
    private boolean pending;//未处理的通知，在锁内读写
    
    public AbstractController(String name) {
	this.name = name;
    }
    
    //记录管理线程中未捕获的异常
    private static final ThreadGroup DEFAULT_RUNNER_GROUP = new ThreadGroup("Default Controller Group") {
	private Logger log = Logger.getLogger("controller");
	
	@Override
	public void uncaughtException(Thread t, Throwable e) {
	    log.log(Level2.WARNING, "found an uncaught exception in thread[" +
		    t.getName() + "], caused by " + e.getMessage(), e);
	}
    };
    
    @Override
    public final void start() {
	// compareAndSet makes repeated or concurrent start calls run initial() and launch a worker
	// only once.
	if (startFlag.compareAndSet(false, true)) {
	    initial();
	    if (usePool) {
		pool.run(createManagementThread());
		
	    } else {//没有设置线程池，直接启动管理线程处理事件
		new Thread(DEFAULT_RUNNER_GROUP, createManagementThread(), name).start();
	    } 
	}
    }
    
    @Override
    public final void stop() {
	// Only the call that clears the flag runs the stop hooks. The interrupt wakes the worker's
	// await, timed or untimed.
	if (startFlag.compareAndSet(true, false)) {
	    beforeStop();
	    Thread t = managementThread.get();
	    if (t != null) {
		t.interrupt();//控制器如果正在服务，那么，立即中断；如果没有服务，那么，对其无影响
	    }
	    afterStop();//清理工作放在其后
	}
    }
    
    @Override
    public final boolean isStart() {
	return startFlag.get();
    }
    
    private Runnable createManagementThread() {
	return new Runnable() {
	    
	    @Override
	    public void run() {
		// At most one worker runs at a time. A second runnable from notifyToDo returns at once
		// while one is registered.
		if (managementThread.compareAndSet(null, Thread.currentThread())) {
		    String oldName = Thread.currentThread().getName();
		    Thread.currentThread().setName(name);
		    try {
			// The loop runs the same way on a pool thread as on a dedicated thread.
			while (isStart()) {
			    try {
				lock.lockInterruptibly();
				try {
				    // A positive schedule time makes manage() run at least once per period even
				    // with no signal. Zero or less waits only for a signal. A notification that came
				    // while no one waited is pending, and manage() runs without waiting.
				    if (pending) {
					// 通知已到
				    } else if (getScheduleTime() > 0) {
					if (cond.await(getScheduleTime(), TimeUnit.MILLISECONDS)) {
					    // 因为直接被唤醒
					} else {
					    // 因为超时被唤醒
					}
				    } else {
					cond.await();
				    }
				    pending = false;
				    manage();
				} finally {
				    lock.unlock();
				}
			    } catch (InterruptedException e) {
			    }
			}
		    } finally {
			Thread.currentThread().setName(oldName);
			managementThread.set(null);
		    }
		}
	    }
	};
    }
    
    /**
     * 通知执行控制,供子类使用
     */
    public void notifyToDo() {
	// In pool mode every notification submits a new runnable before the signal is sent.
	if (usePool) {
	    pool.run(createManagementThread());
	}
	
	try {
	    lock.lock();
	    pending = true;
	    cond.signal();
	} finally {
	    lock.unlock();
	}
    }

    protected void beforeStop() {}
    
    protected void afterStop() {}
    
    protected abstract void initial();
    
    public final Lock getLock() {
	return lock;
    }
    
    //管理线程运行，实现类实现
    protected abstract void manage() throws InterruptedException;
    
    //设置使用的线程池
    public void useThreadPool(ThreadPool pool) {
	if (managementThread.get() != null) {
	    throw new IllegalStateException("the controller is started, shouldn't setup to use pool.");
	}
	if (this.pool != null) {
	    throw new IllegalStateException("the thread pool has setup, shouldn't setup again.");
	}
	this.pool = pool;
	this.usePool = true;
    }
    
    protected long getScheduleTime() {
        return scheduleTime;
    }

    protected void setScheduleTime(long scheduleTime) {
        this.scheduleTime = scheduleTime;
    }
}
