/*
 * Carries a rollback request for one transaction branch, writing its Xid after the superclass
 * request fields. The reply format is inherited unchanged from SessionOperation.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

import javax.transaction.xa.Xid;

/*
 * A SessionRollback operation can be used to rollback a prepared
 * transaction.
 */
public class SessionRollback extends SessionOperation {
    private Xid xid;

    SessionRollback() {}

    public SessionRollback(int opid, Xid xid) {
	super(opid);
	this.xid = xid;
    }

    public int getType() {
	return 86;
    }

    public Xid getXid() { return xid; }

    protected void writeRequest(DataByteArrayOutputStream out) throws IOException {
	super.writeRequest(out);
	out.writeXid(xid);
    }

    /**
     * Reads in the order writeRequest writes: superclass fields first, then the Xid.
     */
    protected void readRequest(DataByteArrayInputStream in) throws IOException {
	super.readRequest(in);
	xid = in.readXid();
    }
}
