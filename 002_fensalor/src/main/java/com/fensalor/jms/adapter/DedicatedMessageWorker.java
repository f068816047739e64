/*
 * Work item that loops while the owning listener is running. Each pass begins a transaction from
 * the server's TransactionManager, enlists the XA resource if one was given, blocks on receive,
 * and hands the message to a freshly created endpoint, which is released after onMessage. A pass
 * that ends without exception commits, and any non-JMS Throwable leads to rollback.
 */
package com.fensalor.jms.adapter;

import com.fensalor.server.Config;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.work.Work;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

public class DedicatedMessageWorker implements Work {

    private XAResource xars;
    
    private MessageConsumer consumer;
    
    private AbstractMessageEndpointListener listener;
    
    public DedicatedMessageWorker(AbstractMessageEndpointListener listener, XAResource xars,
        MessageConsumer consumer) {
        this.listener = listener;
        this.xars = xars;
        this.consumer = consumer;
    }
    
    public void release() {
    }
    
    private TransactionManager getTransactionManager() {
        return Config.getTransactionManager();
    }
    
    public void run() {
        TransactionManager txMgr = getTransactionManager();
        
        while(listener.isRunning()) {
            Throwable t = null;
            try {
                // If a transaction is still active on this thread, the thrown
                // IllegalStateException is caught by the general handler, so that pass ends in
                // rollback.
                if (txMgr.getStatus() != Status.STATUS_NO_TRANSACTION)
                    throw new IllegalStateException();
                
                txMgr.begin();
                if (xars != null)
                    txMgr.getTransaction().enlistResource(xars);
                
                Message msg = consumer.receive();
                // rolls back the empty transaction so none is left on this thread
                if (msg == null) {
                    txMgr.rollback();
                    continue;
                }
                
                // No XAResource is passed to createEndpoint. The endpoint is cast to
                // MessageListener, so the factory must produce endpoints that implement it.
                MessageEndpoint endpoint = listener.getMessageEndpointFactory().createEndpoint(null);
                try {
                    ((MessageListener)endpoint).onMessage(msg);
                } finally {
                    if (endpoint != null)
                        endpoint.release();
                }
            } catch (JMSException e) {
                // A JMS failure is logged and skips both commit and rollback, leaving the
                // transaction open for the next status check.
                listener.log.warning("Failed to receive message", e);
                continue;
            } catch (Throwable th) {
                t = th;
            }
            // A RollbackException from commit means the transaction is already rolled back and is
            // ignored. Other failures are printed, and the loop goes on either way.
            try {
                if (t == null)
                    txMgr.commit();
                else
                    txMgr.rollback();
            } catch (RollbackException ex) {
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }
    }

}
