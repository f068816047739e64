package com.fensalor.jms.destination;

import javax.jms.Topic;

/** Represents an AMQ Topic destination */
public class TopicImpl extends DestinationImpl implements Topic {
	private static final long serialVersionUID = -3338747138804009068L;

	public static final String PREFIX = "AMQ.Topic.";

	public TopicImpl(String uri) {
		super(uri);
	}

	/**
	 * The host is put into the uri as the router name, ahead of any options.
	 */
	public TopicImpl(String name, String host) {
		super(createUri(name, host));
	}

	/**
	 * From <code>Topic</code> interface
	 */
	public String getTopicName() {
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
		if (obj instanceof TopicImpl && ((TopicImpl) obj).uri.equals(uri)) {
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
