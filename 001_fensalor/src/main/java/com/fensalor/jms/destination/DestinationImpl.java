/*
 * Base for queue, topic, temporary and extended destinations, built from a uri string such as
 * "name?key=value". The constructor parses it once into a path, kept as name, and a query turned
 * into an options map that the typed getters read, with or without defaults. Subclasses supply
 * getPrefix, which getAddress puts in front of the uri; fromAddress reverses this, choosing the
 * subclass by prefix and passing the rest of the string to its constructor.
 */
package com.fensalor.jms.destination;

import com.fensalor.mq.util.DestinationUtils;
import com.fensalor.mq.util.StringUtils;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;

/**
 * Represents an abstract destination.
 */
public abstract class DestinationImpl implements Destination, Serializable {
	private static final long serialVersionUID = 8388754639071176214L;

	public static final String TEMPLATENAME = "template";

	/** Flag indicating if this is a temporary destination; otherwise false. */
	protected boolean isTemporary = false;

	/** The original uri */
	protected String uri;

	/** The destination name of this destination. */
	protected String name;

	/** The destination options of this destination */
	private final Map<String, String> options;

	protected DestinationImpl(String uri) {
		// A null uri fails here with NullPointerException, outside the try, so it is not wrapped
		// in IllegalArgumentException.
		this.uri = uri.trim();
		try {
			// Space, vertical bar and caret are percent-escaped because java.net.URI rejects them;
			// getPath and getQuery decode them again, so name keeps the original characters.
			URI parsed = new URI(this.uri.replace(" ", "%20").replace("|", "%7c").replace("^", "%5E"));
			name = parsed.getPath();
			// getPath is null for an opaque uri such as "a:b", which is then reported as a bad
			// format.
			if (name == null) {
				throw new Exception();
			}
			options = StringUtils.parseUri(parsed.getQuery());
		} catch (Exception e) {
			throw new IllegalArgumentException("Bad format of uri.", e);
		}
	}

	public static String createUri(String name, String routerName) {
		// Inserts "@routerName" before any query, e.g. ("orders?x=1", "r1") gives "orders@r1?x=1"
		// and ("orders", "r1") gives "orders@r1".
		int index = name.indexOf("?");
		if (index != -1) {
			String before = name.substring(0, index);
			String after = name.substring(index);
			return before + "@" + routerName + after;
		} else {
			return name + "@" + routerName;
		}
	}

	public String getOption(String key, String def) {
		String value = options.get(key);
		if (value == null) {
			return def;
		} else {
			return value;
		}
	}

	/**
	 * The default is used only when the key is absent; a present but non-numeric value still
	 * throws NumberFormatException.
	 */
	public int getOptionIntValue(String key, int def) {
		String value = options.get(key);
		if (value == null) {
			return def;
		} else {
			return Integer.parseInt(value);
		}
	}

	public boolean getOptionBooleanValue(String key, boolean def) {
		String value = options.get(key);
		if (value == null) {
			return def;
		} else {
			return Boolean.valueOf(value);
		}
	}

	public float getOptionFloatValue(String key, float def) {
		String value = options.get(key);
		if (value == null) {
			return def;
		} else {
			return Float.parseFloat(value);
		}
	}

	public String getOption(String key) {
		return options.get(key);
	}

	/**
	 * Without a default an absent key reaches the parser as null: this int getter throws
	 * NumberFormatException, the boolean one returns false and the float one throws
	 * NullPointerException.
	 */
	public int getOptionIntValue(String key) {
		return Integer.parseInt(options.get(key));
	}

	public boolean getOptionBooleanValue(String key) {
		return Boolean.valueOf(options.get(key));
	}

	public float getOptionFloatValue(String key) {
		return Float.parseFloat(options.get(key));
	}

	public Map<String, String> getOptions() {
		// A copy, so callers cannot change this destination's options through it.
		return new HashMap<String, String>(options);
	}

	public boolean isTemporary() {
		return isTemporary;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		// Only uri changes; name and options keep the values parsed at construction, so getAddress
		// and getAddressNoOptions can then disagree.
		this.uri = uri;
	}

	public String getLocalName() {
		return DestinationUtils.getLocalName(name);
	}

	public String getRouterName() {
		return DestinationUtils.getRouterName(name);
	}

	/**
	 * @return Returns the name of this DestinationImpl.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Return a hash code for this DestinationImpl. The hash code can be used in hashtable. This function does not return the original hashCode.
	 */

	@Override
	public int hashCode() {
		return uri.hashCode() ^ (uri == null ? 0xffffffff : uri.hashCode());
	}

	@Override
	public String toString() {
		return name;
	}

	public String getTemplateName() {
		return getOption(TEMPLATENAME);
	}

	public abstract String getPrefix();

	public String getAddress() {
		// Includes any query, e.g. a queue with uri "orders?x=1" gives "AMQ.Queue.orders?x=1".
		return getPrefix() + uri;
	}

	public String getAddressNoOptions() {
		return getPrefix() + name;
	}

	public static final DestinationImpl fromAddress(String address) {
		// Null comes back for an empty address or one with none of the five prefixes; no prefix
		// starts another, so the order of the tests does not change the result.
		if (StringUtils.isEmpty(address)) {
			return null;
		} else if (address.startsWith(QueueImpl.PREFIX)) {
			return new QueueImpl(address.substring(QueueImpl.PREFIX.length()));
		} else if (address.startsWith(TopicImpl.PREFIX)) {
			return new TopicImpl(address.substring(TopicImpl.PREFIX.length()));
		} else if (address.startsWith(TemporaryQueueImpl.PREFIX)) {
			return new TemporaryQueueImpl(address.substring(TemporaryQueueImpl.PREFIX.length()));
		} else if (address.startsWith(TemporaryTopicImpl.PREFIX)) {
			return new TemporaryTopicImpl(address.substring(TemporaryTopicImpl.PREFIX.length()));
		} else if (address.startsWith(ExtDestinationImpl.PREFIX)) {
			return new ExtDestinationImpl(ExtDestinationImpl.parseName(address), ExtDestinationImpl.parseType(address));
		} else {
			return null;
		}
	}
}
