/*
 * Base for request objects: keeps a map from property name to value that callers fill through add
 * and remove, and reports by default that a reply is required. Both add and remove check the name
 * first, and add accepts only String and the boxed boolean and numeric types. The getter hands out
 * the live map, so changes made through it skip those checks.
 */
package com.fensalor.jms.client.transport.request;

import com.fensalor.jms.client.transport.Request;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract request object. All requests should extend this class.
 */
public abstract class AbstractRequest implements Request, Serializable {
	private static final long serialVersionUID = -791914405507259827L;
	private final Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * Default constructor
	 */
	protected AbstractRequest() {
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isReplyRequired() {
		// Subclasses that need no reply override this.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<String, Object> getLoadRequestMessageProperties() {
		return properties;
	}

	private void checkPropertyName(String propName) {
		// Rejects null, empty and whitespace-only names, e.g. "  " trims to "" and throws; an
		// accepted name is stored untrimmed.
		if (propName != null && "".equals(propName.trim()) == false) {
			return;
		}
		throw new IllegalArgumentException("Property name can not be null or empty string.");
	}

	/**
	 * {@inheritDoc}
	 */
	public void addLoadRequestMessageProperty(String propName, Object object) {
		checkPropertyName(propName);
		// A null value matches no branch and throws; a name already present has its value
		// replaced.
		if (object instanceof String) {
			properties.put(propName, object);
		} else if (object instanceof Boolean) {
			properties.put(propName, object);
		} else if (object instanceof Byte) {
			properties.put(propName, object);
		} else if (object instanceof Short) {
			properties.put(propName, object);
		} else if (object instanceof Integer) {
			properties.put(propName, object);
		} else if (object instanceof Long) {
			properties.put(propName, object);
		} else if (object instanceof Float) {
			properties.put(propName, object);
		} else if (object instanceof Double) {
			properties.put(propName, object);
		} else {
			throw new IllegalArgumentException("Unsupported property type.");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeLoadRequestMessageProperty(String propName) {
		checkPropertyName(propName);
		// Removing a name that is absent leaves the map unchanged.
		properties.remove(propName);
	}

}
