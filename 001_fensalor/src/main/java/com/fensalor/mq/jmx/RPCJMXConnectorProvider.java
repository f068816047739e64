/*
 * Connector provider for the amqrpc protocol, which adds the package searched for its client
 * provider to the base environment; main connects and prints every MBean name.
 */
package com.fensalor.mq.jmx;

import java.util.Hashtable;

import javax.management.remote.JMXConnector;

public class RPCJMXConnectorProvider extends JMXConnectorProvider {
	
	public RPCJMXConnectorProvider(String host, int port, String user,
			String passwd) {
		super(host, port, user, passwd);
		uri = "service:jmx:amqrpc://"+host+":"+port;
	}
	
	protected Hashtable<String, Object> getEnv() {
		Hashtable<String, Object> env = getBaseEnv();
		env.put("jmx.remote.protocol.provider.pkgs", "com.fensalor.mq.remote.jmx");
		return env;
	}

	public static void main(String[] args) throws Exception {
		// The broker's port is the launcher's setting fensalor.port.
		RPCJMXConnectorProvider client = new RPCJMXConnectorProvider(
				"localhost", Integer.getInteger("fensalor.port", 6888), "admin", "admin");
		// connect wraps any failure in an Exception, which main lets propagate.
		JMXConnector conn = client.connect();
		try {
			// The connector reaches the broker on the first getMBeanServerConnection.
			for (Object name : conn.getMBeanServerConnection().queryNames(null, null))
				System.out.println(name);
		} finally {
			// Closed in finally so the connector is released even if the query fails.
			conn.close();
		}
	}

}
