// Stand-in for the host application server's class com.fensalor.connector.cxmgr.ConnectionManagerImpl:
// the connection manager of a resource. It hands out connection handles of managed connections
// taken from its ConnectionPool, and gives a detached handle a managed connection again. When
// the request (else the manager) asks for "XATransaction" support and the calling thread has an
// active JTA transaction, the managed connection's XAResource is enlisted in it; such a connection
// goes back to the pool once its handle is closed and the transaction has completed.
package com.fensalor.connector.cxmgr;

import com.fensalor.server.Config;

import java.util.HashSet;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

public class ConnectionManagerImpl implements ConnectionManager, LazyAssociatableConnectionManager {
    private static final long serialVersionUID = 1L;

    private transient ConnectionPool pool;
    private String jndiName;
    private String transactionSupportLevel = "NoTransaction";
    private final transient ConnectionEventListener listener = new Listener();
    /** Connections enlisted in a transaction that has not completed, and those of them whose handle is closed. */
    private final transient Set<ManagedConnection> enlisted = new HashSet<>();
    private final transient Set<ManagedConnection> closedInTransaction = new HashSet<>();

    public void setConnectionPool(ConnectionPool pool) {
        this.pool = pool;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    public void setTransactionSupportLevel(String level) {
        this.transactionSupportLevel = level;
    }

    public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo cri) throws ResourceException {
        ManagedConnection mc = pool.get(mcf, cri, listener);
        try {
            Object handle = mc.getConnection(null, cri);
            enlist(mc, cri);
            return handle;
        } catch (ResourceException | RuntimeException e) {
            pool.destroy(mc);
            throw e;
        }
    }

    public void associateConnection(Object handle, ManagedConnectionFactory mcf, ConnectionRequestInfo cri)
            throws ResourceException {
        ManagedConnection mc = pool.get(mcf, cri, listener);
        try {
            mc.associateConnection(handle);
            enlist(mc, cri);
        } catch (ResourceException | RuntimeException e) {
            pool.destroy(mc);
            throw e;
        }
    }

    private void enlist(ManagedConnection mc, ConnectionRequestInfo cri) throws ResourceException {
        String level = cri instanceof TransactionSupportRequestInfo
                ? ((TransactionSupportRequestInfo) cri).getTransactionSupportLevel() : transactionSupportLevel;
        if (!"XATransaction".equals(level))
            return;
        try {
            Transaction tx = Config.getTransactionManager().getTransaction();
            if (tx == null || tx.getStatus() != Status.STATUS_ACTIVE)
                return;
            tx.enlistResource(mc.getXAResource());
            synchronized (enlisted) {
                enlisted.add(mc);
            }
            tx.registerSynchronization(new Synchronization() {
                public void beforeCompletion() {
                }

                public void afterCompletion(int status) {
                    boolean closed;
                    synchronized (enlisted) {
                        enlisted.remove(mc);
                        closed = closedInTransaction.remove(mc);
                    }
                    if (closed)
                        pool.release(mc);
                }
            });
        } catch (ResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new ResourceException("Cannot enlist a connection of " + jndiName + " in the transaction", e);
        }
    }

    private final class Listener implements ConnectionEventListener {
        public void connectionClosed(ConnectionEvent event) {
            ManagedConnection mc = (ManagedConnection) event.getSource();
            synchronized (enlisted) {
                if (enlisted.contains(mc)) {
                    closedInTransaction.add(mc);
                    return;
                }
            }
            pool.release(mc);
        }

        public void connectionErrorOccurred(ConnectionEvent event) {
            ManagedConnection mc = (ManagedConnection) event.getSource();
            synchronized (enlisted) {
                enlisted.remove(mc);
                closedInTransaction.remove(mc);
            }
            pool.destroy(mc);
        }

        public void localTransactionStarted(ConnectionEvent event) {
        }

        public void localTransactionCommitted(ConnectionEvent event) {
        }

        public void localTransactionRolledback(ConnectionEvent event) {
        }
    }
}
