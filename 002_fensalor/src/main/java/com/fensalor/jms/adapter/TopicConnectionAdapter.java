/*
 * A topic-domain connection handle that builds topic sessions through the shared ConnectionAdapter
 * logic and offers no connection consumers.
 */
package com.fensalor.jms.adapter;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

public class TopicConnectionAdapter extends ConnectionAdapter implements TopicConnection {
    public TopicConnectionAdapter(ManagedConnectionFactory mcf, ConnectionManager cm, String user,
                    String pwd) {
    	super(mcf, cm, user, pwd);

    }

    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
        // Passes the constant 2 with the flags and casts the result, so it depends on
        // createSessionAdapter returning a TopicSession for that value.
        return (TopicSession) createSessionAdapter(2, transacted, acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector,
                    ServerSessionPool pool, int i) throws JMSException {
        throw new UnsupportedOperationException("createConnectionConsumer");
    }

	@Override
	public String toString() {
		// If reading the client ID or metadata throws, the trace is printed and the fixed fallback
		// text is returned.
		try {
			return "[" + "A TopicConnectionAdapter with clientID: " + getClientID() + " and MetaData:" + getMetaData() + "]";
		} catch (JMSException e) {
			e.printStackTrace();
		}
		return "[A TopicConnectionAdapter,failed to get clientID or metaData]";
	}

}
