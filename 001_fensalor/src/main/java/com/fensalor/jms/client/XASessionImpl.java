/*
 * Session whose transactions are driven by an XAResourceImpl created with it. That resource
 * associates an Xid with this session on start and dissociates it on end. Local commit and
 * rollback are refused while an Xid is associated and otherwise go to SessionImpl.
 */
package com.fensalor.jms.client;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TransactionInProgressException;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XASessionImpl extends SessionImpl implements XASession {

    private XAResourceImpl xares;

    public XASessionImpl(ConnectionImpl connection, int sessionId) {
        // Created non-transacted with acknowledge mode 0; transaction work goes through the
        // XAResource instead.
        super(connection, sessionId, false, 0);
        // The resource keeps a reference back to this session and calls associateXid and
        // dissociateXid on it.
        this.xares = new XAResourceImpl(this);
    }

    public Session getSession() {
        return this;
    }

    public XAResource getXAResource() {
        return this.xares;
    }

    @Override
    public void commit() throws JMSException {
        Xid xid = getXid();
        // A non-null Xid means the session is inside an XA branch, so local commit would conflict
        // with the transaction manager.
        if (xid != null) {
            throw new TransactionInProgressException("Session is already" +
                    " participated in an XA transaction");
        }
        super.commit();
    }

    @Override
    public void rollback() throws JMSException {
        Xid xid = getXid();
        // The same rule as commit: local rollback is refused while an XA branch is associated.
        if (xid != null) {
            throw new TransactionInProgressException("Session is already" +
                    " participated in an XA transaction");
        }
        super.rollback();
    }
}
