package com.fensalor.jms.adapter;

import com.fensalor.jms.destination.TopicImpl;

import java.util.Map;

/**
 * The class <code>TopicAdapter</code> is a quick topic identifier for resource
 * adapter to use that only need to input a string-formatted topic name.
 * <p>
 * All methods delegate to the {@link TopicImpl} created by
 * {@link #setName(String)}.
 * </p>
 */
public class TopicAdapter extends TopicImpl {
	private static final long serialVersionUID = -333874713880499668L;
	public final static String PREFIX = "AMQ.Topic."; //For resource adapter

	/**
	 * Every override delegates to this field, so each one throws NullPointerException until
	 * the name constructor or setName has filled it. The superclass state from the constructor is not used by them.
	 */
	private TopicImpl impl;

	public TopicAdapter(String name) {
		super(name);
		impl = new TopicImpl(name);
	}

	public TopicAdapter() {
		// Bean-style constructor: the real name arrives later through setName.
		super("not_intiated");
	}

	/**
	 * Replaces the delegate, so the name given to the constructor no longer plays a part in the
	 * delegated methods.
	 */
	public void setName(String name) {
		impl = new TopicImpl(name);
	}

	@Override
	public boolean equals(Object another) {
		// Equality and hashing both come from the delegate, so two adapters with the same name
		// compare equal.
		return impl.equals(another);
	}

	@Override
	public String getPrefix() {
		return impl.getPrefix();
	}

	@Override
	public String getTopicName() {
		return impl.getTopicName();
	}

	@Override
	public String getAddress() {
		return impl.getAddress();
	}

	@Override
	public String getLocalName() {
		return impl.getLocalName();
	}

	@Override
	public String getName() {
		return impl.getName();
	}

	@Override
	public String getOption(String name, String defaultValue) {
		return impl.getOption(name, defaultValue);
	}

	@Override
	public String getOption(String name) {
		return impl.getOption(name);
	}

	@Override
	public boolean getOptionBooleanValue(String name, boolean defaultValue) {
		return impl.getOptionBooleanValue(name, defaultValue);
	}

	@Override
	public boolean getOptionBooleanValue(String name) {
		return impl.getOptionBooleanValue(name);
	}

	@Override
	public float getOptionFloatValue(String name, float defaultValue) {
		return impl.getOptionFloatValue(name, defaultValue);
	}

	@Override
	public float getOptionFloatValue(String name) {
		return impl.getOptionFloatValue(name);
	}

	@Override
	public int getOptionIntValue(String name, int defaultValue) {
		return impl.getOptionIntValue(name, defaultValue);
	}

	@Override
	public int getOptionIntValue(String name) {
		return impl.getOptionIntValue(name);
	}

	@Override
	public Map<String, String> getOptions() {
		return impl.getOptions();
	}

	@Override
	public String getRouterName() {
		return impl.getRouterName();
	}

	@Override
	public String getTemplateName() {
		return impl.getTemplateName();
	}

	@Override
	public String getUri() {
		return impl.getUri();
	}

	@Override
	public int hashCode() {
		return impl.hashCode();
	}

	@Override
	public boolean isTemporary() {
		return impl.isTemporary();
	}

	@Override
	public void setUri(String uri) {
		impl.setUri(uri);
	}

	@Override
	public String toString() {
		return impl.toString();
	}

}
