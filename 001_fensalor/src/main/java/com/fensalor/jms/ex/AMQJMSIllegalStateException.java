/*
 * Specialises the JMS IllegalStateException with four constructors: error code with message,
 * message alone, message with cause, or cause alone.
 */
package com.fensalor.jms.ex;

public class AMQJMSIllegalStateException extends javax.jms.IllegalStateException {

    private static final long serialVersionUID = -8721974109933824241L;

    public AMQJMSIllegalStateException(String errCode, String msg) {
        super(msg, errCode);
    }
    
    public AMQJMSIllegalStateException(String msg) {
        super(msg);
    }
    
    public AMQJMSIllegalStateException(String msg, Throwable cause) {
        super(msg);
        initCause(cause);
    }

    /**
     * The cause must be non-null, because its message is read before initCause attaches it.
     */
    public AMQJMSIllegalStateException(Throwable cause) {
        super(cause.getMessage());
        initCause(cause);
    }
}
