// Stand-in for the host application server's class com.fensalor.transaction.jta.TransactionManagerImpl:
// the server's JTA transaction manager, handed on to the Geronimo transaction manager, with the
// host's members for imported transactions: recreate/release associate a transaction named by a
// foreign Xid with the calling thread and dissociate it again, and getXATerminator completes it
// (prepare, commit, rollback over the XAResources enlisted in it).
package com.fensalor.transaction.jta;

import javax.resource.spi.XATerminator;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.apache.geronimo.transaction.manager.GeronimoTransactionManager;

public class TransactionManagerImpl extends GeronimoTransactionManager {

    public TransactionManagerImpl() throws XAException {
        super();
    }

    public XATerminator getXATerminator() {
        return this;
    }

    /** Associates the transaction of xid with the calling thread; timeout in milliseconds, 0 for the default. */
    public void recreate(Xid xid, long timeout) throws Exception {
        begin(xid, timeout);
    }

    public void release(Xid xid) throws Exception {
        end(xid);
    }
}
