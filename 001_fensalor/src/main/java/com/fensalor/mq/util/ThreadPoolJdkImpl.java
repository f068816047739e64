/*
 * Runs submitted work on a JDK ThreadPoolExecutor that start() builds from the configured sizes,
 * timeout and queue capacity, so setters take effect only before start(), and methods that read
 * the executor need start() first. Each task goes through Task, which times it into the shared
 * Stats. The executor's rejection handler, also in Stats, counts rejected tasks and stores them
 * for run(task, time) to look up. getStatsData packs the counters into a JMX CompositeData ordered
 * by statItemNames, and a daemon Timer both cancels timed tasks and purges the queue.
 */
package com.fensalor.mq.util;

import com.fensalor.logging.Level2;
import com.fensalor.util.ThreadPool;
import com.fensalor.util.ThreadPoolStats;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class ThreadPoolJdkImpl implements ThreadPool {
	private static final CompositeType statCompositeType;

	private static class Stats {
		/**
		 * Runs on the submitting thread when the executor refuses a task, as when the queue is
		 * full and maxThreads are busy, or after shutdown; the refused runnable becomes the key
		 * that isRejected looks up.
		 */
		private final RejectedExecutionHandler handler = new RejectedExecutionHandler() {
			public void rejectedExecution(Runnable r, ThreadPoolExecutor exec) {
				Stats.this.totalRejected.incrementAndGet();
				String msg = "the thread pool is under high stress load["
						+ exec.getActiveCount()
						+ " active tasks], so it reject the task : "
						+ r.toString();
				Stats.this.rejected.put(r, msg);
			}
		};
		private volatile long maxExecutionTime = 0L;
		/**
		 * Starts at Long.MAX_VALUE so the first recorded execution replaces it; until a task
		 * finishes, getMinProcessedTime reports this value.
		 */
		private volatile long minExecutionTime = 9223372036854775807L;
		private LRUMap<Runnable, String> rejected = new LRUMap(50);
		private volatile int totalCreatedThreads = 0;
		private final AtomicInteger totalExecutionCount = new AtomicInteger();
		private final AtomicLong totalExecutionTime = new AtomicLong();
		private volatile int totalInterrupted;
		private volatile AtomicInteger totalRejected = new AtomicInteger();

		public RejectedExecutionHandler getHandler() {
			return this.handler;
		}

		public long getMaxExecutionTime() {
			return this.maxExecutionTime;
		}

		public long getMinExecutionTime() {
			return this.minExecutionTime;
		}

		public int getTotalCreatedThreads() {
			return this.totalCreatedThreads;
		}

		public int getTotalExecutionCount() {
			return this.totalExecutionCount.get();
		}

		public long getTotalExecutionTime() {
			return this.totalExecutionTime.get();
		}

		public int getTotalInterrupted() {
			return this.totalInterrupted;
		}

		public boolean isRejected(Runnable task) {
			return this.rejected.containsKey(task);
		}

		public void recordCreateThread() {
			++this.totalCreatedThreads;
		}

		public void recordExecution(long executionTime) {
			this.totalExecutionCount.incrementAndGet();
			this.totalExecutionTime.addAndGet(executionTime);
			// The counters are atomic on their own, but max and min are read-compare-write steps,
			// so they are updated under the Stats monitor so a concurrent extreme is not lost.
			synchronized (this) {
				this.maxExecutionTime = executionTime > this.maxExecutionTime ? executionTime
						: this.maxExecutionTime;
				this.minExecutionTime = executionTime < this.minExecutionTime ? executionTime
						: this.minExecutionTime;
			}
		}

		public void recordInterruptThread() {
			++this.totalInterrupted;
		}
	}

	private static class Task implements Runnable {
		private Stats stats;
		private final Runnable task;

		public Task(Runnable task, Stats stats) {
			this.task = task;
			this.stats = stats;
		}

		/**
		 * While the task runs, the worker thread is named after the task's toString; finally
		 * restores the name and records elapsed milliseconds even when the task throws.
		 */
		public void run() {
			long ts = System.currentTimeMillis();
			String threadName = Thread.currentThread().getName();
			Thread.currentThread().setName(this.task.toString());
			try {
				this.task.run();
			} finally {
				this.stats.recordExecution(System.currentTimeMillis() - ts);
				Thread.currentThread().setName(threadName);
			}
		}

		public String toString() {
			return this.task.toString();
		}
	}

	/**
	 * Item order must match the values built in getStatsData, where the assert compares lengths
	 * only; each item is typed LONG by the static initializer.
	 */
	private final static String statItemNames[] = { "CreateCount",
			"DestroyCount", "MinSpareThreads", "MaxSpareThreads",
			"MaxThreads", "CurrentThreadCount", "MaxThreadCount",
			"AvailableThreadCount", "MaxAvailableThreadCount",
			"BusyThreadCount", "MaxBusyThreadCount", "MaxQueueSize",
			"WorksInQueue", "MaxWorksInQueue", "ProcessedCount",
			"TotalProcessedTime", "MinProcessedTime", "MaxProcessedTime",
			"AverageProcessedTime" };
	private boolean daemon;
	private ThreadFactory factory;
	private final ThreadGroup group;
	private long idleTimeout = 60000L;
	private final Logger logger;
	private int maxQueueSize = 2147483647;
	private int maxSpareThreads = 0;
	private int maxThreads = 2147483647;
	private int minSpareThreads = 5;
	private final String name;
	private int priority;
	private ThreadPoolExecutor service;
	private Stats stats = new Stats();
	private final AtomicInteger threadIndex = new AtomicInteger();
	private final AtomicBoolean started = new AtomicBoolean();
	private Timer timer = new Timer(true);

	static {
		try {
			// Every item is SimpleType.LONG, which is why getStatsData casts its int getters to
			// long; an OpenDataException here becomes ExceptionInInitializerError.
			OpenType[] types = new OpenType[statItemNames.length];
			for (int i = 0; i < types.length; i++) {
				types[i] = SimpleType.LONG;
			}

			statCompositeType = new CompositeType("ThreadPoolStats",
					"Thread pool statistics", statItemNames, statItemNames,
					types);
		} catch (OpenDataException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public ThreadPoolJdkImpl(String name) {
		this.name = name;
		String loggerName = "ThreadPool[" + name + "]";
		this.logger = Logger.getLogger(loggerName);
		// Threads made by the factory in start() join this group, so an exception escaping a task
		// run through execute is logged here at WARNING; a task run through submit keeps its
		// exception in the Future.
		this.group = new ThreadGroup(loggerName) {
			public void uncaughtException(Thread t, Throwable e) {
				ThreadPoolJdkImpl.this.logger
						.log(Level2.WARNING,
								"Found an uncaught exception when running the thread "
										+ t + ", it caused by "
										+ e.getMessage(), e);
			}
		};
	}

	public int getAvailableThreadCount() {
		return this.service.getActiveCount();
	}

	public long getAverageProcessedTime() {
		// Integer division of total by count, e.g. 250 ms over 3 runs gives 83; with no runs it
		// returns 0 instead of dividing by zero.
		return this.stats.getTotalExecutionCount() > 0 ? this.stats
				.getTotalExecutionTime() / this.stats.getTotalExecutionCount()
				: 0L;
	}

	public int getBusyThreadCount() {
		return this.service.getActiveCount();
	}

	public int getCreateCount() {
		return this.stats.getTotalCreatedThreads();
	}

	public int getCurrentThreadCount() {
		return this.service.getCorePoolSize();
	}

	public int getDestroyCount() {
		return this.stats.getTotalInterrupted();
	}

	public long getIdleTimeout() {
		return this.idleTimeout;
	}

	public int getMaxAvailableThreadCount() {
		return this.service.getLargestPoolSize();
	}

	public int getMaxBusyThreadCount() {
		return this.service.getLargestPoolSize();
	}

	public long getMaxProcessedTime() {
		return this.stats.getMaxExecutionTime();
	}

	public int getMaxQueueSize() {
		return this.maxQueueSize;
	}

	public int getMaxSpareThreads() {
		return this.maxSpareThreads;
	}

	public int getMaxThreadCount() {
		return this.service.getLargestPoolSize();
	}

	public int getMaxThreads() {
		return this.maxThreads;
	}

	public int getMaxWorksInQueue() {
		return 0;
	}

	public long getMinProcessedTime() {
		return this.stats.getMinExecutionTime();
	}

	public int getMinSpareThreads() {
		return this.minSpareThreads;
	}

	public String getName() {
		return this.name;
	}

	public int getPriority() {
		return this.priority;
	}

	public long getProcessedCount() {
		return this.service.getCompletedTaskCount();
	}

	public ThreadPoolStats getStats() {
		return null;
	}

	public CompositeData getStatsData() {
		Object[] statsData;
		// Values are gathered under the pool monitor in the order of statItemNames; the assert
		// runs only when assertions are enabled.
		synchronized (this) {
			statsData = new Object[] { (long) this.getCreateCount(),
					(long) this.getDestroyCount(),
					(long) this.getMinSpareThreads(),
					(long) this.getMaxSpareThreads(),
					(long) this.getMaxThreads(),
					(long) this.getCurrentThreadCount(),
					(long) this.getMaxThreadCount(),
					(long) this.getAvailableThreadCount(),
					(long) this.getMaxAvailableThreadCount(),
					(long) this.getBusyThreadCount(),
					(long) this.getMaxBusyThreadCount(),
					(long) this.getMaxQueueSize(),
					(long) this.getWorksInQueue(),
					(long) this.getMaxWorksInQueue(),
					this.getProcessedCount(), this.getTotalProcessedTime(),
					this.getMinProcessedTime(), this.getMaxProcessedTime(),
					this.getAverageProcessedTime() };

			assert statsData.length == statItemNames.length;
		}

		try {
			return new CompositeDataSupport(statCompositeType, statItemNames,
					statsData);
		} catch (OpenDataException e) {
			throw new RuntimeException(e);
		}
	}

	public long getTotalProcessedTime() {
		return this.stats.getTotalExecutionTime();
	}

	public int getWorksInQueue() {
		return this.service.getQueue().size();
	}

	public boolean isDaemon() {
		return this.daemon;
	}

	public void run(Runnable r) {
		// An already wrapped Task is passed through so it is not timed twice.
		if (r instanceof Task)
			this.service.execute(r);
		else
			this.service.execute(this.wrapToTask(r));
	}

	/**
	 * Returns true when the task was rejected. With timeInMillis <= 0 there is no limit; otherwise
	 * a one-shot TimerTask cancels the Future with interruption after timeInMillis, and the
	 * factory's threads count that as an interrupt.
	 */
	public boolean run(Runnable task, long timeInMillis) {
		final Task hotspotTask = this.wrapToTask(task);
		Runnable submitted = hotspotTask;
		if (timeInMillis <= 0L) {
			this.service.execute(hotspotTask);
		} else {
			// cancel the task once the given time has elapsed
			final Future future = this.service.submit(hotspotTask);
			// submit hands the executor a FutureTask, which is also the returned Future, so that
			// object, not hotspotTask, is what the rejection handler stores and must serve as the
			// lookup key.
			submitted = (Runnable) future;
			this.timer.schedule(new TimerTask() {
				public void run() {
					future.cancel(true);
				}
			}, timeInMillis);
		}

		// An interrupted sleep is swallowed and the rejection check still runs.
		try {
			Thread.sleep(50L);
		} catch (InterruptedException e) {
			;
		}

		return this.stats.isRejected(submitted);
	}

	public void setDaemon(boolean daemon) {
		this.daemon = daemon;
	}

	public void setIdleTimeout(long idleTimeout) {
		// Values of 1000 ms or less are ignored, e.g. 500 leaves the default 60000.
		if (idleTimeout > 1000L)
			this.idleTimeout = idleTimeout;
	}

	public void setMaxQueueSize(int maxQueueSize) {
		this.maxQueueSize = maxQueueSize;
	}

	public void setMaxSpareThreads(int maxSpareThreads) {
		this.maxSpareThreads = maxSpareThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public void setMinSpareThreads(int minSpareThreads) {
		this.minSpareThreads = minSpareThreads;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public synchronized void start() {
		// Builds the executor once per started cycle; after stop() a later call builds a fresh
		// factory and executor.
		if (this.started.compareAndSet(false, true)) {
			this.factory = new ThreadFactory() {
				public Thread newThread(final Runnable r) {
					Thread thread = new Thread(group, r,
							"ThreadPool-"
									+ ThreadPoolJdkImpl.this.threadIndex
											.incrementAndGet()) {
						public void interrupt() {
							ThreadPoolJdkImpl.this.stats
									.recordInterruptThread();
							super.interrupt();
						}

						public String toString() {
							return "[id=" + this.getId() + ", name="
									+ this.getName() + ", execution="
									+ r.toString() + "]";
						}
					};
					// Priority is applied only within 1..10, so the default 0 leaves the priority
					// inherited from the creating thread.
					if (getPriority() >= 1 && getPriority() <= 10)
						thread.setPriority(getPriority());

					thread.setDaemon(daemon);
					ThreadPoolJdkImpl.this.stats.recordCreateThread();
					return thread;
				}
			};
			// Core size is minSpareThreads and the queue holds maxQueueSize tasks; the executor
			// adds threads past the core only when that queue is full, so with the default
			// capacity of Integer.MAX_VALUE the pool stays at minSpareThreads.
			// IllegalArgumentException is thrown if maxThreads is below minSpareThreads or the
			// capacity is not positive.
			this.service = new ThreadPoolExecutor(this.minSpareThreads,
					this.maxThreads, this.idleTimeout, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue<Runnable>(this.maxQueueSize),
					this.factory, this.stats.getHandler());
			// Creates every core thread now, each counted by recordCreateThread, instead of one
			// per early task.
			if (this.minSpareThreads > 0)
				this.service.prestartAllCoreThreads();

			// Every 30 s after a 30 s delay, purge drops queued futures that a timed run cancelled
			// before they started.
			this.timer.schedule(new TimerTask() {
				public void run() {
					ThreadPoolJdkImpl.this.service.purge();
				}
			}, 30000L, 30000L);
		}
	}

	public void stop() {
		// After shutdown, new tasks are rejected through the handler, while queued tasks still
		// run.
		if (this.started.compareAndSet(true, false))
			this.service.shutdown();
	}

	private Task wrapToTask(Runnable r) {
		return new Task(r, this.stats);
	}

	public boolean isStarted() {
		return started.get();
	}

	/**
	 * Reads the executor, so start() must have been called.
	 */
	public String toString() {
		return "[active_count=" + this.service.getActiveCount()
				+ ", core_pool_size=" + this.service.getCorePoolSize()
				+ ", waitting_task=" + this.service.getQueue().size()
				+ ", max_pool_size=" + this.service.getMaximumPoolSize() + ", "
				+ "average_time=" + this.getAverageProcessedTime()
				+ ", interrupted=" + this.stats.getTotalInterrupted() + "]";
	}

}
