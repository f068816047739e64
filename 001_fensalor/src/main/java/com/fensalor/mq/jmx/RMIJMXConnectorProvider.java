package com.fensalor.mq.jmx;

import java.util.Hashtable;

public class RMIJMXConnectorProvider extends JMXConnectorProvider {

	public RMIJMXConnectorProvider(String host, int port) {
		this(host, port, null, null);
	}
	public RMIJMXConnectorProvider(String host, int port, String user,
			String passwd) {
		super(host, port, user, passwd);
		uri = String.format("service:jmx:rmi:///jndi/rmi://%s:%d/jmxrmi", host, port);
	}
	
	protected Hashtable<String, Object> getEnv() {
		return getBaseEnv();
	}

}
