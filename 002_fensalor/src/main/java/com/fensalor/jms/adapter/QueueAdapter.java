/*
 * Stands in for a QueueImpl while reading every delegated value from an inner QueueImpl built from
 * the queue name. The superclass only receives the name given to super. setName replaces the inner
 * queue without touching the superclass, so the delegated getters report the newest name.
 */
package com.fensalor.jms.adapter;

import com.fensalor.jms.destination.QueueImpl;

import java.util.Map;

/**
 * Delegates almost every call to impl, which the name constructor or setName creates; the
 * placeholder name of the no-argument constructor is not used by these methods.
 */
public class QueueAdapter extends QueueImpl {

	private static final long serialVersionUID = -480035997661522799L;

	public static final String PREFIX = "AMQ.Queue.";
	/**
	 * This field is null after the no-argument constructor until setName runs.
	 */
	private QueueImpl impl;

	/**
	 * Both equals and hashCode come from impl, so the two stay consistent with each other.
	 */
	@Override
	public boolean equals(Object obj) {
		// Throws NullPointerException if neither the name constructor nor setName has run.
		return impl.equals(obj);
	}

	/**
	 * Leaves impl null. Calling any delegated method before setName throws NullPointerException.
	 */
	public QueueAdapter() {
		super("not_initiated");
	}

	public QueueAdapter(String name) {
		super(name);
		impl = new QueueImpl(name);
	}

	/**
	 * Each call builds a new inner queue, so a URI set earlier through setUri on the previous impl
	 * is discarded.
	 */
	public void setName(String name) {
		impl = new QueueImpl(name);
	}

	@Override
	public String getQueueName() {
		return impl.getQueueName();
	}

	@Override
	public String getOption(String name, String defaultValue) {
		return impl.getOption(name, defaultValue);
	}

	@Override
	public int getOptionIntValue(String name, int defaultValue) {
		return impl.getOptionIntValue(name, defaultValue);
	}

	@Override
	public boolean getOptionBooleanValue(String name, boolean defaultValue) {
		return impl.getOptionBooleanValue(name, defaultValue);
	}

	@Override
	public float getOptionFloatValue(String name, float defaultValue) {
		return impl.getOptionFloatValue(name, defaultValue);
	}

	@Override
	public String getOption(String name) {
		return impl.getOption(name);
	}

	@Override
	public int getOptionIntValue(String name) {
		return impl.getOptionIntValue(name);
	}

	@Override
	public boolean getOptionBooleanValue(String name) {
		return impl.getOptionBooleanValue(name);
	}

	@Override
	public float getOptionFloatValue(String name) {
		return impl.getOptionFloatValue(name);
	}

	@Override
	public Map<String, String> getOptions() {
		return impl.getOptions();
	}

	@Override
	public boolean isTemporary() {
		return impl.isTemporary();
	}

	@Override
	public String getUri() {
		return impl.getUri();
	}

	@Override
	public void setUri(String uri) {
		// Changes only the inner queue, which is what getUri and the other delegated getters read.
		impl.setUri(uri);
	}

	@Override
	public String getLocalName() {
		return impl.getLocalName();
	}

	@Override
	public String getRouterName() {
		return impl.getRouterName();
	}

	@Override
	public String getName() {
		return impl.getName();
	}

	@Override
	public int hashCode() {
		return impl.hashCode();
	}

	@Override
	public String toString() {
		return impl.toString();
	}

	@Override
	public String getTemplateName() {
		return impl.getTemplateName();
	}

	@Override
	public String getPrefix() {
		return impl.getPrefix();
	}

	@Override
	public String getAddress() {
		return impl.getAddress();
	}

}
