/*
 * Checked exception raised when a module class cannot be loaded, created or configured, or when an
 * activator fails during startup.
 */
package com.fensalor.mq.module;

/**
 *  EXCEPTION
 *
 */
public class MQModuleException extends Exception {

    private static final long serialVersionUID = -595016907702806940L;

    public MQModuleException() {
        super();
    }

    public MQModuleException(String message, Throwable cause) {
        super(message, cause);
    }

    public MQModuleException(String message) {
        super(message);
    }

    public MQModuleException(Throwable cause) {
        super(cause);
    }
    
}
