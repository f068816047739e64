/*
 * Restricts a ConnectionAdapter to the queue domain. Queue sessions come from createSessionAdapter
 * with the type argument 1 and are cast to QueueSession. Connection consumers are not supported,
 * and toString describes the connection by its client ID and metadata.
 */
package com.fensalor.jms.adapter;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

public class QueueConnectionAdapter extends ConnectionAdapter implements QueueConnection {

	public QueueConnectionAdapter(ManagedConnectionFactory factory, ConnectionManager connmgr, String userName,
			String password) {
		super(factory, connmgr, userName, password);
	}

	// --------------------------------------------------------------------------
	// Implementation of method createQueueSession
	// --------------------------------------------------------------------------
	public QueueSession createQueueSession(boolean transacted, int ack) throws JMSException {
		// The cast relies on createSessionAdapter returning a QueueSession when given 1.
		return (QueueSession) createSessionAdapter(1, transacted, ack);
	}

	// --------------------------------------------------------------------------
	// Override method createConnectionConsumer
	// --------------------------------------------------------------------------
	public ConnectionConsumer createConnectionConsumer(Queue destination, String messageSelect,
			ServerSessionPool pool, int maxMessages) throws JMSException {
		// Throws an unchecked exception rather than a JMSException, so callers that catch only
		// JMSException will not handle it.
		throw new UnsupportedOperationException("createConnectionConsumer");
	}

	/**
	 * A failure reading the client ID or metadata is printed and replaced by a fallback text, so
	 * toString never propagates JMSException.
	 */
	public String toString() {
		String info = null;
		try {
			info = "[A QueueConnectionAdapter with clientID: " + getClientID() + " and MetaData:" + getMetaData()
					+ "]";
		} catch (JMSException e) {
			e.printStackTrace();
			info = "[A QueueConnectionAdapter,failed to get clientID or metaData]";
		}
		return info;
	}

}
