package com.fensalor.mq.jmx;

import java.util.Hashtable;

public class RPCJMXConnectorProvider extends JMXConnectorProvider {
	
	public RPCJMXConnectorProvider(String host, int port, String user,
			String passwd) {
		super(host, port, user, passwd);
		uri = "service:jmx:amqrpc://"+host+":"+port;
	}
	
	protected Hashtable<String, Object> getEnv() {
		Hashtable<String, Object> env = getBaseEnv();
		// Points the connector factory at the package holding the amqrpc protocol provider, so the
		// amqrpc scheme in uri resolves.
		env.put("jmx.remote.protocol.provider.pkgs", "com.fensalor.mq.remote.jmx");
		return env;
	}

	public static void main(String[] args) throws Exception {
		RPCJMXConnectorProvider client = new RPCJMXConnectorProvider(
				"localhost", 4888, "admin", "admin");
		client.connect();
	}

}
