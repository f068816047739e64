package com.fensalor.mq.util;

/**
 * Runs a task on a thread of its own: each wakeup makes the thread call <code>Task.iterate()</code>
 * again and again until it returns false, then the thread waits for the next wakeup.
 */
public class DedicatedTaskRunner implements TaskRunner {

    private final Task task;
    private final Thread thread;
    private final Object mutex = new Object();
    /**
     * This is a single flag, so several wakeups before the thread looks collapse into one round of
     * iterate calls.
     */
    private boolean pending;
    private boolean shutdown;

    public DedicatedTaskRunner(Task task, String name, int priority, boolean daemon) {
        this.task = task;
        this.thread = new Thread(name) {
            public void run() {
                runTask();
            }
        };
        thread.setDaemon(daemon);
        thread.setPriority(priority);
        thread.start();
    }

    public void wakeup() throws InterruptedException {
        synchronized (mutex) {
            // A wakeup after shutdown is dropped silently.
            if (shutdown) {
                return;
            }
            pending = true;
            mutex.notifyAll();
        }
    }

    /**
     * Stops the runner and waits for its thread to end.
     */
    public void shutdown() throws InterruptedException {
        shutdown(0);
    }

    /**
     * Stops the runner and waits at most timeout ms (0: no limit) for its thread to end.
     */
    public void shutdown(long timeout) throws InterruptedException {
        synchronized (mutex) {
            shutdown = true;
            mutex.notifyAll();
        }
        // A runner shut down from its own thread skips the join, which would otherwise wait on
        // itself forever.
        if (Thread.currentThread() != thread) {
            thread.join(timeout);
        }
    }

    /**
     * Stops the runner and interrupts its thread without waiting for it.
     */
    public void forceStop() {
        synchronized (mutex) {
            shutdown = true;
            mutex.notifyAll();
        }
        // The interrupt ends a wait at once; an iterate call already running ends only if it
        // reacts to interruption.
        thread.interrupt();
    }

    private void runTask() {
        try {
            while (true) {
                synchronized (mutex) {
                    while (!pending && !shutdown) {
                        mutex.wait();
                    }
                    // Shutdown wins over a pending wakeup.
                    if (shutdown) {
                        return;
                    }
                    pending = false;
                }
                // Shutdown is checked between iterate calls, never during one.
                while (!isShutdown() && task.iterate()) {
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    private boolean isShutdown() {
        synchronized (mutex) {
            return shutdown;
        }
    }
}
