/*
 * Maps connector local-transaction calls onto commit and rollback of the managed connection's JMS
 * session, wrapping any JMSException in a ResourceException.
 */
package com.fensalor.jms.adapter;

import javax.jms.JMSException;
import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;

public class LocalTransactionImpl implements LocalTransaction {

    private JmsManagedConnection mc;

    public LocalTransactionImpl (JmsManagedConnection mc) {
        this.mc = mc;
    }

    /**
     * Does nothing; only commit and rollback act on the session.
     */
    public void begin()
    throws ResourceException {
    }

    public void commit() 
    throws ResourceException {
        try {
            // Throws IllegalStateException instead if the managed connection has been destroyed.
            mc.getJmsSession().commit();
        } catch (JMSException e) {
            throw new ResourceException(e);
        }
    }

    public void rollback() 
    throws ResourceException {
        try {
            mc.getJmsSession().rollback();
        } catch (JMSException e) {
            throw new ResourceException(e);
        }
    }

}
