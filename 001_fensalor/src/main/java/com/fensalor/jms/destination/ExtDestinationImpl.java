/*
 * Destination qualified by a type, with extended name "type.uri" and address "AMQ.Ext.type.uri",
 * e.g. type "a" and uri "b" give "AMQ.Ext.a.b". parseType and parseName split such an address on
 * dots and take the third and fourth segments, which is how fromAddress rebuilds the object.
 */
package com.fensalor.jms.destination;

/**
 * Represents an extended destination.
 */
public class ExtDestinationImpl extends DestinationImpl implements ExtDestination {
	private static final long serialVersionUID = 8585381455822338804L;

	public static final String PREFIX = "AMQ.Ext.";

	protected final String type;
	protected final String address;
	protected final String extName;

	public ExtDestinationImpl(String uri, String type) {
		this(uri, type, false);
	}

	public ExtDestinationImpl(String uri, String type, boolean isTemporary) {
		super(uri);
		this.isTemporary = isTemporary;
		this.type = type;
		// Uses the uri as given, before the superclass trimmed its own copy.
		this.extName = type + "." + uri;
		// Stored because getAddress is overridden; the inherited form, prefix plus uri, would
		// leave out the type.
		this.address = PREFIX + extName;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	public String type() {
		return type;
	}

	public static final String parseType(String address) {
		String[] parts = address.split("\\.");
		if (parts.length < 4) {
			throw new IllegalArgumentException("Bad format of address.");
		}
		return parts[2];
	}

	public static final String parseName(String address) {
		String[] parts = address.split("\\.");
		if (parts.length < 4) {
			throw new IllegalArgumentException("Bad format of address.");
		}
		// Segments after the fourth are ignored.
		return parts[3];
	}

	public String getExtName() {
		return extName;
	}

	public String getAddress() {
		return address;
	}

	public static final ExtDestinationImpl createDestination(String extName) {
		// The first segment is passed as the type and the second as the uri.
		String[] parts = extName.split("\\.");
		// "a.b" yields type "a" and uri "b", so passing getExtName() back in rebuilds an object
		// whose uri has no dot.
		if (parts.length < 2) {
			throw new IllegalArgumentException("Bad format of extName.");
		}
		return new ExtDestinationImpl(parts[1], parts[0]);
	}

	public static final ExtDestinationImpl createDestination(String uri, String type) {
		return new ExtDestinationImpl(uri, type);
	}
}
