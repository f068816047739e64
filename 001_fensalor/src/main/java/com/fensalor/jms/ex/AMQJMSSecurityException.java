/*
 * Specialises JMSSecurityException with four constructors: error code with message, message alone,
 * message with cause, or cause alone. The cause-taking forms attach the cause through initCause.
 */
package com.fensalor.jms.ex;

import javax.jms.JMSSecurityException;

public class AMQJMSSecurityException extends JMSSecurityException {

    private static final long serialVersionUID = -4000587961591879150L;

    public AMQJMSSecurityException(String errCode, String msg) {
        super(msg, errCode);
    }
    
    public AMQJMSSecurityException(String msg) {
        super(msg);
    }
    
    public AMQJMSSecurityException(String msg, Throwable cause) {
        super(msg);
        initCause(cause);
    }

    /**
     * A null cause throws NullPointerException here, because getMessage is called on it first.
     */
    public AMQJMSSecurityException(Throwable cause) {
        super(cause.getMessage());
        initCause(cause);
    }
}
