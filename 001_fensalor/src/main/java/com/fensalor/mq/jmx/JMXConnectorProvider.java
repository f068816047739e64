/*
 * Base for the protocol-specific JMX client providers: each subclass sets uri in its constructor
 * and supplies getEnv, and connect passes getJMXServiceURL and getEnv to JMXConnectorFactory to
 * open a connector. getBaseEnv gives subclasses a shared environment with the credentials and the
 * provider URL, so uri must be set before it runs.
 */
package com.fensalor.mq.jmx;

import java.net.MalformedURLException;
import java.util.Hashtable;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public abstract class JMXConnectorProvider {

	protected final String host;
	protected final int port;
	protected final String user;
	protected final String passwd;
	/**
	 * Not final because subclasses assign it after calling super; it stays null if a subclass does
	 * not.
	 */
	protected String uri;
	
	protected JMXConnectorProvider(String host, int port) {
		this(host, port, null, null);
	}
	
	protected JMXConnectorProvider(String host, int port, String user, String passwd) {
		super();
		this.host = host;
		this.port = port;
		this.user = user;
		this.passwd = passwd;
	}

	public JMXConnector connect() throws Exception {
		
        JMXConnector conn = null;
        // Every failure, Errors included, is rethrown as a plain Exception with the cause
        // attached; a malformed URL gets its own message.
        try {
            conn = JMXConnectorFactory.connect(getJMXServiceURL(), getEnv());
        } catch (MalformedURLException e) {
        	throw new Exception("connection to connector server fail,"
    				+ "either no legal protocol could be found in a specification string"
    				+ " or the string could not be parsed", e);
        } catch (Throwable e) {
        	throw new Exception("connection to connector server fail", e);
        }
        return conn;
		
	}
	
	protected abstract Hashtable<String, Object> getEnv();

	public String getUri() {
		return uri;
	}

	public JMXServiceURL getJMXServiceURL() throws Exception {
		return new JMXServiceURL(getUri());
	}
	
	protected Hashtable<String, Object> getBaseEnv() {
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		if (user != null) {
			// Credentials go as a two-element user and password array under the standard JMX key;
			// with no user, the environment holds only the provider URL.
			String[] credentials = new String[] { user, passwd };
			env.put("jmx.remote.credentials", credentials);

			env.put(Context.AUTHORITATIVE, user);
			if (passwd != null) {
				env.put(Context.SECURITY_CREDENTIALS, passwd);
			}
		}
		env.put(Context.PROVIDER_URL, getUri());
		return env;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPasswd() {
		return passwd;
	}

}
