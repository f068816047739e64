/*
 * Routing operation that also carries an XA transaction id, appended to the wire form after the
 * routing fields that the superclass writes.
 */
package com.fensalor.mq.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

import javax.transaction.xa.Xid;

@Deprecated
abstract public class RemoteTransactionalOperation extends RoutingOperation {
    // remote transaction id.
    private Xid rtid;

    protected RemoteTransactionalOperation() {
    }

    protected RemoteTransactionalOperation(String id, Xid XRID) {
        super(id);
        rtid = XRID;
    }

    protected RemoteTransactionalOperation(RemoteTransactionalOperation op) {
        super(op);
        rtid = op.rtid;
    }

    public Xid getRTID() {
        return rtid;
    }

    @Override
    protected void writeRequest(DataByteArrayOutputStream stream) throws IOException {
        // The superclass fields go first and the Xid after them, and readRequest reads them back
        // in the same order.
        super.writeRequest(stream);
        stream.writeXid(rtid);

    }

    @Override
    protected void readRequest(DataByteArrayInputStream stream) throws IOException {
        super.readRequest(stream);
        rtid = stream.readXid();
    }
}
