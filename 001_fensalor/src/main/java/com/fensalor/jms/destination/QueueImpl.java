package com.fensalor.jms.destination;

import javax.jms.Queue;

public class QueueImpl extends DestinationImpl implements Queue {
	private static final long serialVersionUID = -480035997661593799L;

	public static final String PREFIX = "AMQ.Queue.";

	public QueueImpl(String uri) {
		super(uri);
	}

	/**
	 * The host is put into the uri as the router name, ahead of any options.
	 */
	public QueueImpl(String name, String host) {
		super(createUri(name, host));
	}

	/**
	 * From <code>Queue</code> interface
	 */
	public String getQueueName() {
		return name;
	}

	/**
	 * Compares this <code>Destination</code> to another for equality. The uris of the destinations are compared to determine equality.
	 * 
	 * @return true if the DestinationImpl are equal; otherwise false
	 */
	@Override
	public boolean equals(Object obj) {
		// The uri strings must be equal for this to return true.
		if (obj instanceof QueueImpl && ((QueueImpl) obj).uri.equals(uri)) {
			return true;
		} else {
			return false;
		}
	}


	@Override
	public String getPrefix() {
		return PREFIX;
	}

}
