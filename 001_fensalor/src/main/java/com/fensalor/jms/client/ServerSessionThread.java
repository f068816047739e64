/*
 * Runs server sessions for a pool on a reusable worker thread. The pool hands work over through
 * wakeup, and the thread waits up to the pool's idle timeout for it. After each session runs, the
 * thread clears its slot and reports itself free. If none arrives in time, notifyTimeout decides
 * whether the thread exits.
 */
package com.fensalor.jms.client;

class ServerSessionThread extends Thread {
    private final AbstractServerSessionPool pool;
    ServerSessionImpl serverSession = null;
    ServerSessionThread next = null;
    
    ServerSessionThread(AbstractServerSessionPool pool, int id) {
        super("ServerSession-" + id);
        this.pool = pool;
    }
    
    /**
     * Setting the session and notifying under the thread's own monitor wakes a waiting run loop,
     * and notify is lost harmlessly because run rechecks the field before waiting.
     */
    synchronized void wakeup(ServerSessionImpl serverSession) {
        this.serverSession = serverSession;
        notify();
    }

    public void run() {
        for ( ; ; ) {
            ServerSessionImpl serverSession;
            synchronized (this) {
                // The wait is skipped when work is already assigned, and an interrupt only ends
                // the wait early, followed by the same null check.
                if (this.serverSession == null) {
                    try {
                        wait(pool.getIdleTimeout());
                    } catch (InterruptedException ignoreException) {
                    }
                }
            }
            // When notifyTimeout returns false, the pool must have assigned a session by then,
            // which the assert expects.
            if (this.serverSession == null) {
                if (pool.notifyTimeout(this)) {
                    return;
                }

                assert this.serverSession != null;
            }
            serverSession = this.serverSession;
            try {
                serverSession.session.run();
            } finally {
                this.serverSession = null;
                pool.notifyFree(this, serverSession);
            }
        }
    }
}
