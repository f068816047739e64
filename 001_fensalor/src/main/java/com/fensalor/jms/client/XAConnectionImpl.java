/*
 * XA connection whose sessions are all XASessionImpl, whatever arguments createSession receives.
 */
package com.fensalor.jms.client;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XASession;

public class XAConnectionImpl extends ConnectionImpl implements XAConnection {

    public XAConnectionImpl(ConnectionFactoryImpl factory) {
        super(factory);
    }

    public XASession createXASession() throws JMSException {
        // The session is requested non-transacted with SESSION_TRANSACTED mode; transactions are
        // driven through the session's XAResource.
        int sessionId = doCreateSession(false, Session.SESSION_TRANSACTED);
        XASessionImpl session = new XASessionImpl(this, sessionId);
        addSession(session);
        return session;
    }

    @Override
    public Session createSession(boolean transacted, int acknowledgeMode)
        throws JMSException
    {
        // The transacted flag and acknowledge mode are ignored.
        return createXASession();
    }
}
