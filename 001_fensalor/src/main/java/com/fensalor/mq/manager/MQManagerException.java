/*
 * Unchecked exception for manager failures; it adds nothing to RuntimeException, and its
 * constructors pass message and cause straight through.
 */
package com.fensalor.mq.manager;

public class MQManagerException extends RuntimeException {

    private static final long serialVersionUID = 6010245506437710104L;

    public MQManagerException() {
        super();
    }

    public MQManagerException(String message, Throwable cause) {
        super(message, cause);
    }

    public MQManagerException(String message) {
        super(message);
    }

    public MQManagerException(Throwable cause) {
        super(cause);
    }

}
