package com.fensalor.jms.transport;

/*
 * A SessionRecover operation can be used to ask a session to recover
 * all consumed messages that have not yet been acknowledged. This causes 
 * unacknowledged messages to be redelivered.
 */
public class SessionRecover extends SessionOperation {
    SessionRecover() {}

    /**
     * This operation carries only the operation id and adds no request or reply fields.
     */
    public SessionRecover(int opid) {
	super(opid);
    }

    public int getType() {
	return 88;
    }
}
