package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

import javax.transaction.xa.Xid;

/*
 * A SessionXARecover operation asks the server for the Xids of the
 * transaction branches it holds prepared.
 */
public class SessionXARecover extends SessionOperation {
    private Xid[] xids;

    SessionXARecover() {}

    public SessionXARecover(int opid) {
	super(opid);
    }

    public int getType() {
	return 94;
    }

    public Xid[] getXids() { return xids; }
    public void setXids(Xid[] xids) { this.xids = xids; }

    protected void writeReply(DataByteArrayOutputStream out) throws IOException {
	super.writeReply(out);
	out.writeInt(xids.length);
	for (Xid xid : xids)
	    out.writeXid(xid);
    }

    protected void readReply(DataByteArrayInputStream in) throws IOException {
	super.readReply(in);
	xids = new Xid[in.readInt()];
	for (int i = 0; i < xids.length; i++)
	    xids[i] = in.readXid();
    }
}
