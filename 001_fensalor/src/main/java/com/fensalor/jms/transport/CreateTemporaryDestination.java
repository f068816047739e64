/*
 * Common base for temporary queue and topic requests, exposing each one's name through getAddress.
 */
package com.fensalor.jms.transport;

public abstract class CreateTemporaryDestination extends JMSProtocolUnit {

    abstract public String getAddress();
}
