/*
 * Checked exception for registry failures, offering the four usual Exception constructors, each
 * delegating to the superclass.
 */
package com.fensalor.mq.server;

public class MQRegistryException extends Exception{
    public MQRegistryException(){
        super();
    }
    public MQRegistryException(String message, Throwable cause){
        super(message, cause);
    }
    public MQRegistryException(String message){
        super(message);
    }
    public MQRegistryException(Throwable cause){
        super(cause);
    }
}
