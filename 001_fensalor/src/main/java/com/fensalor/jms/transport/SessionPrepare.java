/*
 * Carries a prepare request for one transaction branch, named by its Xid, and a reply holding an
 * integer vote. Each side writes or reads the superclass fields first and then its own field.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

import javax.transaction.xa.Xid;

/*
 * A SessionPrepare operation can be used to instruct a session to prepare
 * a transaction for commit.
 */
public class SessionPrepare extends SessionOperation {
    private Xid xid;
    private int vote;

    /**
     * The no-argument constructor leaves xid null and vote 0 until readRequest or readReply fills
     * them from the stream.
     */
    SessionPrepare() {}

    public SessionPrepare(int opid, Xid xid) {
	super(opid);
	this.xid = xid;
    }

    public int getType() {
	return 84;
    }

    public Xid getXid() { return xid; }
    public int getVote() { return vote; }
    public void setVote(int vote) { this.vote = vote; }

    protected void writeRequest(DataByteArrayOutputStream out) throws IOException {
	// Superclass fields must come first, because readRequest consumes them in the same order
	// before reading the Xid.
	super.writeRequest(out);
	out.writeXid(xid);
    }

    protected void readRequest(DataByteArrayInputStream in) throws IOException {
	super.readRequest(in);
	xid = in.readXid();
    }

    protected void writeReply(DataByteArrayOutputStream out) throws IOException {
	super.writeReply(out);
	out.writeShort(vote);
    }

    protected void readReply(DataByteArrayInputStream in) throws IOException {
	super.readReply(in);
	vote = in.readUnsignedShort();
    }
}
