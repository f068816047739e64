/*
 * A JMS consumer that reads from one local file pool unit for one client id. Fetching and
 * listening both delegate to the unit with that id, and FileTransportException is wrapped in a
 * JMSException that keeps the cause as its linked exception. The self-activation and wait hooks
 * all throw UnsupportedOperationException.
 */
package com.fensalor.mq.file.server;

import com.fensalor.jms.server.JMSConsumer;
import com.fensalor.jms.server.JMSSession;
import com.fensalor.jms.server.destination.JMSDestination;
import com.fensalor.mq.file.server.pool.unit.LocalFilePoolUnit;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.ListenerHandle;
import com.fensalor.mq.queue.MessageQueueListener;

import javax.jms.JMSException;
import javax.transaction.xa.Xid;

/*
 * JMS Consumer subclass.
 */
public class JMSFileConsumer extends JMSConsumer {

	private String clientId;

	private LocalFilePoolUnit queue;

	public JMSFileConsumer(JMSSession session, int consumerId, LocalFilePoolUnit queue,
			String clientId, JMSDestination dest) {

		super(session, consumerId, dest);

		this.clientId = clientId;

		this.queue = queue;

	}

	/**
	 * The xid is not used; the unit hands out messages per client id.
	 */
	protected WireMessage getMessageNoWait(Xid xid) throws JMSException {

		try {

			return queue.getMessageNoWait(clientId);

		} catch (FileTransportException e) {

			JMSException je = new JMSException(
					"Error occured when getting message from file pool.");

			je.setLinkedException(e);

			throw je;

		}

	}

	protected ListenerHandle listenMessage(MessageQueueListener listener,
			Xid xid, long timeout, long maxMsgs) throws JMSException {

		try {

			return queue.listenMessage(listener, clientId, timeout, maxMsgs);

		} catch (FileTransportException e) {

			JMSException je = new JMSException(
					"Error occured when listening message from file pool.");

			je.setLinkedException(e);

			throw je;

		}

	}

	/**
	 * Unsupported: any base-class path that calls one of these four hooks gets
	 * UnsupportedOperationException.
	 */
	protected void initSelfActivation() {

		throw new UnsupportedOperationException();

	}

	protected void releaseSelfActivation() {

		throw new UnsupportedOperationException();

	}

	protected boolean waitReadable(long msecs) throws Exception {

		throw new UnsupportedOperationException();

	}

	protected void notifyWaitable() {

		throw new UnsupportedOperationException();

	}

	/**
	 * Joins the pool and file names with a colon; for example, pool "p1" and file "a.txt" give
	 * "p1:a.txt".
	 */
	protected String getDestinationName() {

		return queue.getPoolName() + ":" + queue.getFileName();

	}

}
