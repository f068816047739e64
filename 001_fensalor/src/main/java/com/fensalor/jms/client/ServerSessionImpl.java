package com.fensalor.jms.client;

import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.Session;

/**
 * A pooled session; the pool links free ones through next and runs start on one of its threads.
 */
class ServerSessionImpl implements ServerSession {
    private final AbstractServerSessionPool pool;
    final Session session;
    /**
     * Set by the pool when it chains free sessions; null when constructed.
     */
    ServerSessionImpl next = null;

    ServerSessionImpl(AbstractServerSessionPool pool, Session session) {
        this.pool = pool;
        this.session = session;
    }

    public Session getSession() throws JMSException {
        return session;
    }

    /**
     * Does no work here; the pool decides which thread runs this session.
     */
    public void start() throws JMSException {
        pool.run(this);
    }
}
