/*
 * Builds a JMXMP environment that authenticates with SASL PLAIN using the stored user and
 * password, and hands the connector a prepared message connection to host and port.
 */
package com.fensalor.mq.jmx;

import com.fensalor.jmx.remote.jmxmp.auth.plain.client.SaslClientSecurityProvider;
import com.fensalor.jmx.remote.jmxmp.mux.client.MuxSocketClientMessageConnection;
import com.fensalor.jmx.remote.jmxmp.mux.client.SaslUserPasswordCallbackHandler;

import java.io.IOException;
import java.util.Hashtable;

import javax.management.remote.JMXConnectorFactory;

public class JMXMPConnectorProvider extends JMXConnectorProvider {

	public JMXMPConnectorProvider(String host, int port, String user,
			String passwd) {
		super(host, port, user, passwd);
		uri = "service:jmx:jmxmp://"+host+":"+port;
	}

	protected Hashtable<String, Object> getEnv() {
		try {
			
			Hashtable<String, Object> env = new Hashtable<String, Object>();
			env.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
					"com.sun.jmx.remote.protocol.jmxmp");
			env.put("jmx.remote.profiles","SASL/PLAIN");
			
			env.put("jmx.remote.sasl.callback.handler",
					new SaslUserPasswordCallbackHandler(user,passwd));
			//创建连接器
			MuxSocketClientMessageConnection conn = new MuxSocketClientMessageConnection(
					host, port);
			// Created on every getEnv call, so each connect gets a fresh connection.
			env.put("jmx.remote.message.connection",
					conn);
			
			// Installed before the environment is returned, so it is in place when
			// JMXConnectorFactory authenticates.
			SaslClientSecurityProvider.install();
			
			return env;
		} catch (IOException e) {
			// Wrapped unchecked because getEnv declares no checked exception; connect then rewraps
			// it as an Exception.
			throw new RuntimeException(e);
		}
	}
	
}
