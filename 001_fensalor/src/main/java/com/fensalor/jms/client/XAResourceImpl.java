package com.fensalor.jms.client;

import com.fensalor.util.Utils;

import java.util.Map;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * XAResource that tracks the association state of each Xid for a session.
 */
public class XAResourceImpl implements XAResource {
    /**
     * Association states of an Xid. NOASSOC is never stored; it is the value for an absent map
     * entry.
     */
    private static final int NOASSOC   = 0;
    private static final int STARTED   = 1;
    private static final int SUSPENDED = 2;
    private static final int ENDSUCCESS= 3;
    private static final int ENDFAILED = 4;
    private static final int PREPARED  = 5;

    private final SessionImpl session;
    private int timeout;
    private final Map<Xid, Integer> associations;

    /**
     * Constructor for XAResourceImpl.
     */
    public XAResourceImpl(SessionImpl session) {
        this.session = session;
        this.associations = Utils.newMap();
    }

    /**
     * An unknown Xid reads as NOASSOC.
     */
    private int getXStatus(Xid xid) {
        Integer status = this.associations.get(xid);
        if (status == null) {
            return NOASSOC;
        }

        return status.intValue();
    }

    /**
     * Storing NOASSOC removes the entry, so finished transactions do not pile up in the map.
     */
    private void setXStatus(Xid xid, int status) {
        if (status == NOASSOC) {
            this.associations.remove(xid);
        } else {
            this.associations.put(xid, Integer.valueOf(status));
        }
    }

    /**
     * @param xid
     * @param flag XAResource.TMNOFLAGS, XAResource.TMJOIN or XAResource.TMRESUME.
     * @see javax.transaction.xa.XAResource#start(javax.transaction.xa.Xid, int)
     */
    public void start(Xid xid, int flag) throws XAException {
        int status = getXStatus(xid);
        // TMNOFLAGS begins a new branch, so a known Xid is a duplicate.
        if (flag == XAResource.TMNOFLAGS) {
            if (status != NOASSOC) {
                throw new XAException(XAException.XAER_DUPID);
            }
        } else if (flag == XAResource.TMJOIN) {
            // join an existing transaction, must already be associated with xid
            if (status == NOASSOC) {
                throw new XAException(XAException.XAER_INVAL);
            } else if (status != STARTED && status != ENDSUCCESS) {
                // joining is only allowed from the started or successfully
                // ended state.
                throw new XAException(XAException.XAER_PROTO);
            }
        } else if (flag == XAResource.TMRESUME) {
            if (status == NOASSOC) {
                throw new XAException(XAException.XAER_INVAL);
            } else if (status != SUSPENDED) {
                throw new XAException(XAException.XAER_PROTO);
            }
        } else {
            // Any other flag combination is rejected.
            throw new XAException(XAException.XAER_INVAL);
        }

        this.setXStatus(xid, STARTED);
        this.session.associateXid(xid);
    }

    /**
     * @param xid
     * @param flag XAResource.TMSUCCESS, XAResource.TMFAIL or XAResource.TMSUSPEND.
     * @see javax.transaction.xa.XAResource#end(javax.transaction.xa.Xid, int)
     */
    public void end(Xid xid, int flag) throws XAException {
        // Ending needs an active or suspended association; suspending needs an active one.
        int status = getXStatus(xid);
        if (status == NOASSOC) {
            throw new XAException(XAException.XAER_INVAL);
        } else if (status != STARTED && (status != SUSPENDED || flag == XAResource.TMSUSPEND)) {
            throw new XAException(XAException.XAER_PROTO);
        } else {
            int set_status;
            if (flag == XAResource.TMFAIL) {
                set_status = ENDFAILED;
            } else if (flag == XAResource.TMSUCCESS) {
                set_status = ENDSUCCESS;
            } else if (flag == XAResource.TMSUSPEND) {
                set_status = SUSPENDED;
            } else {
                throw new XAException(XAException.XAER_INVAL);
            }
            this.setXStatus(xid, set_status);
            // Ending an active association, suspend included, detaches the session from the Xid;
            // a suspended branch is already detached.
            if (status == STARTED) {
                this.session.dissociateXid();
            }
        }
    }

    /**
     * @see javax.transaction.xa.XAResource#prepare(javax.transaction.xa.Xid)
     */
    public int prepare(Xid xid) throws XAException {
        int status = getXStatus(xid);
        if (status == ENDSUCCESS || status == ENDFAILED) {
            // Only from an ended state; the association is dropped unless
            // the session reports a successful prepare.
            int newStatus = NOASSOC;
            try {
                // A session result of 0 means prepared and 2 means read-only; anything else is
                // reported as a rollback.
                switch (this.session.prepare(xid)) {
                case 0:
                    newStatus = PREPARED;
                    return XAResource.XA_OK;
                case 2:
                    return XAResource.XA_RDONLY;
                default:
                    throw new XAException(XAException.XA_RBROLLBACK);
                }
            } catch (JMSException e) {
                throw this.checkRMException(e);
            } finally {
                // Runs on every path, so a failed or read-only prepare leaves the Xid unknown.
                this.setXStatus(xid, newStatus);
            }
        } else {
            throw new XAException(XAException.XAER_PROTO);
        }
    }

    /**
     * @see javax.transaction.xa.XAResource#commit(javax.transaction.xa.Xid, boolean)
     */
    public void commit(Xid xid, boolean onePhase) throws XAException {
        int status = getXStatus(xid);
        // One-phase commit skips prepare, so it is accepted straight from an ended state;
        // two-phase commit needs PREPARED.
        if (onePhase) {
            if (status != ENDSUCCESS && status != ENDFAILED) {
                // from either the ended state, or the failed ended state.
                throw new XAException(XAException.XAER_PROTO);
            }
        } else if (status != PREPARED) {
            throw new XAException(XAException.XAER_PROTO);
        }

        try {
            this.session.commit(xid, onePhase);
        } catch (JMSException e) {
            throw this.checkRMException(e);
        } finally {
            // The association is dropped even if commit throws, so a retry gets XAER_PROTO.
            this.setXStatus(xid, NOASSOC);
        }
    }

    /**
     * @see javax.transaction.xa.XAResource#rollback(javax.transaction.xa.Xid)
     */
    public void rollback(Xid xid) throws XAException {
        int status = getXStatus(xid);
        if (status == PREPARED || status == ENDSUCCESS || status == ENDFAILED) {
            try {
                this.session.rollback(xid);
            } catch (JMSException e) {
                throw this.checkRMException(e);
            } finally {
                // The association is dropped whether or not the rollback succeeds.
                this.setXStatus(xid, NOASSOC);
            }
        } else {
            // from the prepared or either ended state.
            throw new XAException(XAException.XAER_PROTO);
        }
    }
    
    /**
     * An XAException carried as the cause goes out unchanged so its error code is kept; anything
     * else becomes XAER_RMERR.
     */
    private static XAException checkRMException(JMSException e) {
        Throwable t = e.getCause();
        if (t instanceof XAException) {
            return (XAException)t;
        }
        
        XAException x = new XAException(XAException.XAER_RMERR);
        x.initCause(e);
        return x;
    }

    /**
     * @see javax.transaction.xa.XAResource#forget(javax.transaction.xa.Xid)
     */
    public void forget(Xid xid) throws XAException {
        // Only drops the local association.
        this.associations.remove(xid);
    }

    /**
     * @see javax.transaction.xa.XAResource#recover(int)
     */
    public Xid[] recover(int flag) throws XAException {
        // No transactions are reported for recovery.
        return new Xid[0];
    }

    /**
     * @see javax.transaction.xa.XAResource#getTransactionTimeout()
     */
    public int getTransactionTimeout() throws XAException {
        return this.timeout;
    }

    /**
     * @see javax.transaction.xa.XAResource#setTransactionTimeout(int)
     */
    public boolean setTransactionTimeout(int timeout) throws XAException {
        // The value is only stored and reported back; nothing here enforces it.
        this.timeout = timeout;
        return true;
    }

    /**
     * Only the same instance counts as the same resource manager.
     * 
     * @see javax.transaction.xa.XAResource#isSameRM(javax.transaction.xa.XAResource)
     */
    public boolean isSameRM(XAResource xaResource) throws XAException {
        return xaResource == this;
    }
}
