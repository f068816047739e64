/*
 * Hands out JMS connection handles of unified, queue or topic kind, each built from a managed
 * connection factory and a connection manager. Those two come either from the second constructor
 * or, when a JMSResource was given, from that resource on every call. A resource whose state is
 * not 1 therefore makes each create call fail with JMSException. The no-argument create methods
 * pass a null user name and password through to the adapters.
 */
package com.fensalor.jms.adapter;

import com.fensalor.jms.server.JMSResource;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

public class JmsConnectionFactory implements ConnectionFactory,
QueueConnectionFactory, TopicConnectionFactory, Serializable {

    private static final long serialVersionUID = -4243255065133877597L;

    /**
     * When non-null, this takes priority over mcf and cm. Both mcf() and cm() read from it, and it
     * is left out of serialization.
     */
    private transient JMSResource resource;

    private ManagedConnectionFactory mcf;
	private ConnectionManager cm;

    /**
     * Leaves mcf and cm null, so every connection is built from what the resource returns at call
     * time.
     */
    public JmsConnectionFactory(JMSResource resource) {
        this.resource = resource;
    }

    public JmsConnectionFactory(ManagedConnectionFactory mcf, ConnectionManager cm) {
		this.mcf = mcf;
    
		this.cm = cm;
	}

	/**
	 * Picks the managed connection factory from the resource if there is one, otherwise from the
	 * field. The availability check runs each time, so a resource that becomes unavailable after
	 * this factory was built is caught at the next create call.
	 */
	private ManagedConnectionFactory mcf() throws JMSException {
		if (resource != null) {
			// state 1: resource is available
			if (resource.getState() != 1)
				throw new JMSException("JMS resource is not available");
			return resource.getManagedConnectionFactory();
		} else {
			return mcf;
		}
	}

	/**
	 * Repeats the same check independently of mcf(), because each create call asks for both
	 * values.
	 */
	private ConnectionManager cm() throws JMSException {
		if (resource != null) {
			if (resource.getState() != 1)
				throw new JMSException("JMS resource is not available");
			return resource.getConnectionManager();
		} else {
			return cm;
		}
	}

    public Connection createConnection () throws JMSException {
        return createConnection (null,null);
    }

    public Connection createConnection (String userName, String password) 
    throws JMSException {
        // mcf() is evaluated before cm(), so an unavailable resource throws from mcf() and cm() is
        // never reached.
        return new ConnectionAdapter(mcf(), cm(), userName, password);
    }

    public QueueConnection createQueueConnection () throws JMSException {
        return createQueueConnection (null,null);
    }

    public QueueConnection createQueueConnection (String userName, String password)
    throws JMSException {
        return new QueueConnectionAdapter(mcf(), cm(), userName, password);
    }

    public TopicConnection createTopicConnection () throws JMSException {
        return createTopicConnection (null,null);
    }

    public TopicConnection createTopicConnection (String userName, String password)
    throws JMSException {
        return new TopicConnectionAdapter(mcf(), cm(), userName, password);
    }

    /**
     * Reads only the resource given to the first constructor and never consults mcf.
     */
    public ConnectionFactory getClientConnectionFactory() {
        return resource.getClientConnectionFactory();
    }

    private Object writeReplace() {
        // Serialized form is the resource's client connection factory
        return resource.getClientConnectionFactory();
    }
}
