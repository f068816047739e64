/*
 * A managed connection that takes the XA resource from its XA session once, at construction, and
 * returns that same resource on every request.
 */
package com.fensalor.jms.adapter;

import javax.jms.XAConnection;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

public class XAManagedConnection extends JmsManagedConnection {

    protected XAResource xares;

    public XAManagedConnection(JmsManagedConnectionFactory mcf, JmsRequestInfo info,
                    XAConnection con, XASession session) {
        super(mcf, info, con, session);
        xares = session.getXAResource();
    }

    @Override
    public XAResource getXAResource() {
        return xares;
    }
}
