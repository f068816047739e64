/*
 * Connector provider that creates a ClientConnector for the given URL and environment, with no
 * connection made at creation time.
 */
package com.fensalor.mq.remote.jmx.amqrpc;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

public class ClientProvider implements JMXConnectorProvider
{
	@Override
	public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> env) throws IOException
	{
		return new ClientConnector(url, env);
	}
}
