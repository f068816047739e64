/*
 * Pools JMS ServerSessions together with the threads that run them. getServerSession hands out a
 * free session or creates one through the subclass's createSession, and blocks once maxPoolSize
 * sessions exist and none is free. run gives a session to an idle thread or starts a new one; when
 * that thread finishes, notifyFree puts both back on their free lists and wakes one waiting
 * caller. The two free lists are singly linked through each element's next field, one guarded by
 * sessionSem and the other by threadSem.
 */
package com.fensalor.jms.client;

import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

/**
 * A pool of ServerSession.
 */
public abstract class AbstractServerSessionPool implements ServerSessionPool {

    private int maxPoolSize;

    /**
     * Counts sessions created so far; it is checked against maxPoolSize before a new session is
     * made.
     */
    private int currPoolSize;

    private long idleTimeout;

    private ServerSessionImpl freeSessionList = null;

    private ServerSessionThread freeThreadList = null;

    private Object sessionSem = new Object();

    private Object threadSem = new Object();

    private int nextThreadId = 0;

    /**
     * Defaults to at most 20 sessions and a 30000 ms idle timeout.
     */
    public AbstractServerSessionPool() {
        this(20, 30000);
    }

    /**
     * Creates a session pool.
     * 
     * @param poolSize
     *                maximum simultaneously pooled sessions
     * @param idleTimeout
     *                maximum idle time out in millis
     */
    public AbstractServerSessionPool(int poolSize, long idleTimeout) {
        this.maxPoolSize = poolSize;
        this.idleTimeout = idleTimeout;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public long getIdleTimeout() {
        return idleTimeout;
    }

    public ServerSession getServerSession() throws JMSException {
        synchronized (sessionSem) {
            // Waits only while no session is free and the pool is full; a free session or spare
            // capacity ends the loop.
            while (freeSessionList == null) {
                if (currPoolSize >= maxPoolSize) {
                    try {
                        sessionSem.wait();
                    } catch (InterruptedException ie) {
                    }
                } else
                    break;
            }

            // A returned session is popped from the head of the free list, so the most recently
            // freed one is reused first.
            if (freeSessionList != null) {
                ServerSessionImpl ss = freeSessionList;
                freeSessionList = ss.next;
                return ss;
            } else {
                Session sess = createSession();
                ServerSessionImpl ss = new ServerSessionImpl(this, sess);
                currPoolSize++;
                return ss;
            }
        }

    }

    protected abstract Session createSession() throws JMSException;

    void run(ServerSessionImpl ss) {
        synchronized (threadSem) {
            ServerSessionThread thread;
            if (freeThreadList != null) {
                thread = freeThreadList;
                freeThreadList = thread.next;
            } else {
                // Thread ids start at 1 because the counter is incremented before use.
                thread = new ServerSessionThread(this, ++nextThreadId);
                thread.start();
            }
            thread.wakeup(ss);
        }
    }

    /**
     * Called by a thread whose idle time ran out. Returns false if a session was handed to it
     * meanwhile, so it keeps running; otherwise it is unlinked from the free list and true is
     * returned.
     */
    boolean notifyTimeout(ServerSessionThread t) {
        synchronized (threadSem) {
            if (t.serverSession != null)
                return false;

            for (ServerSessionThread thread = freeThreadList, prevThread = null; thread != null; thread = thread.next) {
                if (t == thread) {
                    if (prevThread == null)
                        freeThreadList = t.next;
                    else
                        prevThread.next = t.next;
                    break;
                } else {
                    prevThread = thread;
                }
            }

            return true;
        }
    }

    /**
     * threadSem is taken before sessionSem here; getServerSession takes only sessionSem, so the
     * two locks are never taken in the opposite order.
     */
    void notifyFree(ServerSessionThread t, ServerSessionImpl s) {
        synchronized (threadSem) {
            t.next = freeThreadList;
            freeThreadList = t;

            synchronized (sessionSem) {
                s.next = freeSessionList;
                freeSessionList = s;
                // A single notify suffices because exactly one session was freed.
                sessionSem.notify();
            }
        }
    }

}
