package com.fensalor.jms.transport;

import javax.jms.JMSException;

/**
 * Thrown to indicate that the connection to the peer has been lost.
 */
public class ConnectionLostException extends JMSException {

    private static final long serialVersionUID = -25054198149389450L;

    public ConnectionLostException(String message) {
        super(message);
    }

    /**
     * The cause is set through initCause, so getCause returns it. The linked exception stays
     * unset.
     */
    public ConnectionLostException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }

    public ConnectionLostException(String message, String errorCode) {
        super(message, errorCode);
    }
}
