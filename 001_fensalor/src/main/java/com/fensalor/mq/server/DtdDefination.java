/*
 * Supplies the tag names for the root element, each item, and each item's attributes and
 * arguments.
 */
package com.fensalor.mq.server;

public interface DtdDefination {
	public String getRootTagName();

	public String getItemTagName();

	public String getItemAttrTagName();

	public String getItemArgTagName();

}
