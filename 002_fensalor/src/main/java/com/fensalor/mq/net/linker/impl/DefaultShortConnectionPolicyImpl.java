/*
 * Decides whether a short connection is worth opening for a link activator. It asks the server's
 * transfer queue manager for the message sources bound to the activator's name, and answers true
 * as soon as one of them has readable messages.
 */
package com.fensalor.mq.net.linker.impl;

import com.fensalor.mq.net.linker.LinkActivator;
import com.fensalor.mq.net.linker.ShortConnectionPolicy;
import com.fensalor.mq.net.transfer.MQMessageSource;
import com.fensalor.mq.net.transfer.TransferQueueManager;
import com.fensalor.mq.server.MQServer;

public class DefaultShortConnectionPolicyImpl implements ShortConnectionPolicy {
	private final LinkActivator linker;
	private final MQServer server;
	private final TransferQueueManager transferMgr;

	public DefaultShortConnectionPolicyImpl(LinkActivator linker) {
		this.linker = linker;
		server = MQServer.getInstance();
		transferMgr = server.getTransferQueueManager();
	}

	@Override
	public boolean createShortConnectionable() {
		String linkerName = linker.getName();
		// The loop stops at the first readable source, and an empty list of bound sources gives
		// false.
		for (MQMessageSource source : transferMgr.findMQMessageSourceBindingTo(linkerName)) {
			if (source.isReadable()) {
				return true;
			}
		}
		return false;
	}
}
