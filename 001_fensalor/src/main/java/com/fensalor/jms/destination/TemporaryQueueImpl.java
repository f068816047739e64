/*
 * Temporary queue whose creating connection's id is parsed from its name at construction. Only an
 * instance built with a Requestor can delete itself, by sending a DeleteTemporaryQueue request
 * that carries its address; one made from a bare name, as DestinationImpl.fromAddress does, has
 * none.
 */
package com.fensalor.jms.destination;

import com.fensalor.jms.transport.DeleteTemporaryQueue;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.mq.AlreadyClosedException;
import com.fensalor.mq.transport.Requestor;
import com.fensalor.mq.util.DestinationUtils;
import com.fensalor.util.Uuid;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

/**
 * The class implements the TemporaryQueue interface. The connection id of the creating connection is parsed from the destination name.
 */
public class TemporaryQueueImpl extends QueueImpl implements TemporaryQueue {
	private static final long serialVersionUID = 7639109656370394812L;

	public static final String PREFIX = "AMQ.TempQ.";

	/**
	 * Transient, so after deserialization requestor and connectionId are null and delete always
	 * throws.
	 */
	private transient Requestor requestor;
	private transient Uuid connectionId;

	/**
	 * Create TemporaryQueue with a specific name.
	 */
	public TemporaryQueueImpl(String name) {
		this(name, null);
	}

	public TemporaryQueueImpl(String name, Requestor requestor) {
		super(name);
		this.isTemporary = true;
		// Parsed from the name argument as passed, not the trimmed uri held by the superclass.
		this.connectionId = Uuid.fromString(DestinationUtils.parseConnecionId(name));
		this.requestor = requestor;
	}

	public Requestor getRequestor() {
		return requestor;
	}

	/**
	 * From <code>TemporaryQueue</code> interface method
	 */
	public void delete() throws JMSException {
		if (requestor == null) {
			throw new JMSException("Not the creator of temporary queue");
		}
		try {
			DeleteTemporaryQueue req = new DeleteTemporaryQueue(getAddress());
			// A connection that is already closed makes delete return quietly; any other failure
			// becomes a JMSException naming the queue.
			requestor.request(req);
		} catch (AlreadyClosedException e) {
			// Connection already closed
		} catch (Exception e) {
			throw JMSExceptionConverter.createJMSExecption("Error occured when delete TemporaryQueue:" + name, e);
		}
	}

	public Uuid getConnectionId() {
		return connectionId;
	}
}
