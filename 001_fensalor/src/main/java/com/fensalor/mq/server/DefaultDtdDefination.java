/*
 * Partial tag-name definition that fixes the argument and attribute tag names and leaves the root
 * and item tag names to subclasses.
 */
package com.fensalor.mq.server;

public abstract class DefaultDtdDefination implements DtdDefination {

	@Override
	public String getItemArgTagName() {
		return "arg";
	}

	@Override
	public String getItemAttrTagName() {
		return "attribute";
	}

	@Override
	public abstract String getItemTagName();

	@Override
	public abstract String getRootTagName();

}
