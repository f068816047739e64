/*
 * Session operation that closes a browser. The superclass writes the session part first and the
 * browser id follows as an int. readRequest reads in the same order, so both overrides must call
 * super first.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public class CloseBrowser extends SessionOperation {

    private int browserId;

    /**
     * browserId stays zero until readRequest sets it.
     */
    CloseBrowser() {
    }

    public CloseBrowser(int sessionId, int browserId) {
        super(sessionId);
        this.browserId = browserId;
    }

    public int getType() {
        return 82;
    }

    public int getBrowserId() {
        return browserId;
    }

    protected void writeRequest(DataByteArrayOutputStream out)
            throws IOException {
        super.writeRequest(out);
        out.writeInt(browserId);
    }

    protected void readRequest(DataByteArrayInputStream in)
            throws IOException {
        super.readRequest(in);
        browserId = in.readInt();
    }
}
