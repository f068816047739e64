/*
 * Connects over IIOP, reusing the base environment but building its own service URL from host,
 * port and a JNDI path to the RMI connector server.
 */
package com.fensalor.mq.jmx;

import java.util.Hashtable;

import javax.management.remote.JMXServiceURL;

public class IIOPJMXConnectorProvider extends JMXConnectorProvider {

	public IIOPJMXConnectorProvider(String host, int port, String user,
			String passwd) {
		super(host, port, user, passwd);
		// Serves only as the naming provider URL in getBaseEnv; the service URL below is built
		// separately.
		uri = "iiop://"+host+":"+port;
	}
	
	protected Hashtable<String, Object> getEnv() {
		return getBaseEnv();
	}
	public javax.management.remote.JMXServiceURL getJMXServiceURL() throws Exception {
		return new JMXServiceURL("iiop", host, port, 
				"/jndi/corbaname::1.2@" + host + ":" + port 
				+ "#jmx/rmi/RMIConnectorServer");
	}

}
