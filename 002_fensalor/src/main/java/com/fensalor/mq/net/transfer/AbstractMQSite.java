/*
 * Common base for transfer endpoints. It owns a State that reports the site's bit mask (1
 * readable, 2 writable, 4 closed), lets callers register notifiers or wait for bits, and stamps
 * when each of the readable and writable bits was last signalled. Queue callbacks arrive through
 * the interested listener. A periodic checker signals a bit again whenever it has been quiet for
 * longer than checkInterval.
 */
package com.fensalor.mq.net.transfer;

import com.fensalor.mq.queue.Interested;
import com.fensalor.mq.remote.util.IStateNotifier;
import com.fensalor.mq.remote.util.State;
import com.fensalor.mq.remote.util.SyncObject;
import com.fensalor.mq.server.MQServer;
import com.fensalor.server.Config;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractMQSite extends SyncObject {
    protected final State state;
    protected final MQServer server;
    protected final AtomicLong lastReadable;
    protected final AtomicLong lastWriteable;
    /**
     * Defaults to 30000 ms. startChecker reads it only when scheduling, so a later
     * setCheckInterval leaves a running checker at its old rate.
     */
    protected volatile long checkInterval = 30000;
    protected ScheduledFuture<?> future;
    private final Object internalLock = new Object();
    // State bits: 1 = readable, 2 = writable, 4 = closed
    protected final Interested interested = new Interested() {
        public void fireAll() {
            state.notifyStateChanged(4);
        }

        public void fireReadable() {
            state.notifyStateChanged(1);
        }

        public void fireWriteable() {
            state.notifyStateChanged(2);
        }
    };

    protected AbstractMQSite() {
        // Both timestamps start at construction, so the checker's first extra signal comes no
        // sooner than one full interval later.
        long now = System.currentTimeMillis();
        lastReadable = new AtomicLong(now);
        lastWriteable = new AtomicLong(now);
        // Every notification, whether from the listener, the checker or a subclass, also stamps
        // the matching timestamp, which is what the checker compares against.
        state = new State(this) {
            public int getState() {
                return AbstractMQSite.this.getState();
            }

			public void notifyStateChanged(int state) {
				super.notifyStateChanged(state);
				if ((state & 1) != 0) {
					AbstractMQSite.this.lastReadable.set(System.currentTimeMillis());
				}
				if ((state & 2) != 0) {
					AbstractMQSite.this.lastWriteable.set(System.currentTimeMillis());
				}
			}
        };
        this.server = MQServer.getInstance();
    }

    public boolean getState(int st) {
        // True if any bit in st is set. With st = 3, a site that is only writable still returns
        // true.
        return (getState() & st) != 0;
    }

    public void addStateNotifier(IStateNotifier notifier) {
        state.addNotifier(notifier);
    }

    public void removeStateNotifier(IStateNotifier notifier) {
        state.removeNotifier(notifier);
    }

    public boolean waitState(int st, long timeout) throws InterruptedException {
        return state.waitFor(st, timeout);
    }

    public boolean waitState(int st) throws InterruptedException {
        return state.waitFor(st);
    }

    protected abstract int getState();

    public abstract boolean isClosed();
    
    public abstract String getName();

    /**
     * Example: with checkInterval 30000 and lastReadable stamped 31000 ms ago, run signals bit 1.
     * That restamps lastReadable and keeps the bit quiet for another interval.
     */
    private class Checker implements Runnable {
        public void run() {
			long now = System.currentTimeMillis();
			if ((now - lastReadable.get()) > checkInterval) {
				state.notifyStateChanged(1);
            }
			if ((now - lastWriteable.get()) > checkInterval) {
				state.notifyStateChanged(2);
            }
        }
    }

    public void startChecker() {
        synchronized (internalLock) {
            // The first run comes 3000 ms after start, then one every checkInterval ms. A second
            // call overwrites future, so stopChecker then cancels only the latest task.
            if (checkInterval > 0) {
                future = Config.getTimer().scheduleAtFixedRate(new Checker(), 3000, checkInterval, TimeUnit.MILLISECONDS);
            }
        }
    }

    public void stopChecker() {
        synchronized (internalLock) {
            if (future != null) {
                // Cancels with interruption. future is not cleared, so a repeated stop just
                // cancels the same task again.
                future.cancel(true);
            }
        }
    }

    public void setCheckInterval(long checkInterval) {
        // Values below 5000 ms are raised to 5000, so for example 0 or 1000 becomes 5000.
        this.checkInterval = checkInterval < 5000 ? 5000 : checkInterval;
    }

    public long getCheckInterval() {
        return checkInterval;
    }
}
