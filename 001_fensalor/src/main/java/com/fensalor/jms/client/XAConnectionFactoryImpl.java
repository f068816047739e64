/*
 * Connection factory for the XA domain: each create method asks the inherited createConnectionImpl
 * for one connection class, XAConnectionImpl, XAQueueConnectionImpl or XATopicConnectionImpl. The
 * no-argument variants pass null user name and password. The constructors forward the address
 * settings to ConnectionFactoryImpl unchanged.
 */
package com.fensalor.jms.client;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

public class XAConnectionFactoryImpl extends ConnectionFactoryImpl
    implements XAConnectionFactory, XAQueueConnectionFactory, XATopicConnectionFactory
{
    /**
     * A fixed serialVersionUID keeps serialized factory instances compatible when the class
     * changes.
     */
    private static final long serialVersionUID = -8611276353583281481L;

    /**
     * Relies on the superclass defaults for address and port.
     */
    public XAConnectionFactoryImpl() {
    }

    public XAConnectionFactoryImpl(InetAddress addr, int port) {
        super(addr, port);
    }

    /**
     * Resolving the host name can fail with UnknownHostException, raised by the superclass
     * constructor.
     */
    public XAConnectionFactoryImpl(String host, int port)
        throws UnknownHostException
    {
        super(host, port);
    }

    public XAConnection createXAConnection() throws JMSException {
        // How null credentials are handled is up to createConnectionImpl.
        return createConnectionImpl(XAConnectionImpl.class, null, null);
    }

    public XAConnection createXAConnection(String userName, String password)
        throws JMSException
    {
        return createConnectionImpl(XAConnectionImpl.class, userName, password);
    }

    public XAQueueConnection createXAQueueConnection() throws JMSException {
        return createConnectionImpl(XAQueueConnectionImpl.class, null, null);
    }

    public XAQueueConnection createXAQueueConnection(String userName,
                                                     String password)
        throws JMSException
    {
        return createConnectionImpl(XAQueueConnectionImpl.class, userName, password);
    }

    public XATopicConnection createXATopicConnection() throws JMSException {
        return createConnectionImpl(XATopicConnectionImpl.class, null, null);
    }

    public XATopicConnection createXATopicConnection(String userName,
                                                     String password)
        throws JMSException
    {
        return createConnectionImpl(XATopicConnectionImpl.class, userName, password);
    }
}
