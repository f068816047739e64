/*
 * Module activator for the JMS server package whose startup and shutdown hooks both do nothing.
 */
package com.fensalor.jms.server;

import com.fensalor.mq.module.MQModuleActivator;
import com.fensalor.mq.module.MQModuleException;

public class JMSActivator implements MQModuleActivator {
	@Override
	public void shutdown() {
	}

	@Override
	public void startup() throws MQModuleException {
	}
}
